/*
 * Passes only the category's key, not the category object, to the model's category selection when
 * invoked.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.content.ContentCategory
import xin.dwy520ryj.bagdesign.content.OfficialContentModel

/** 官方模板库选择分类筛选动作。 */
class OfficialTemplateLibrarySelectCategory(
    private val model: OfficialContentModel,
    private val category: ContentCategory
) {
    suspend operator fun invoke() {
        model.selectCategory(category.key)
    }
}
