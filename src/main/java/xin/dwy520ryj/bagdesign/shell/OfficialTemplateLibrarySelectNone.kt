/*
 * Invoking the object passes null to the model's category selection instead of a key.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.content.OfficialContentModel

/** 官方模板库清除分类筛选动作。 */
class OfficialTemplateLibrarySelectNone(
    private val model: OfficialContentModel
) {
    suspend operator fun invoke() {
        model.selectCategory(null)
    }
}
