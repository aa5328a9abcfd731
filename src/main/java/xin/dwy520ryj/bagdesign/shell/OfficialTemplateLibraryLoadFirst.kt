/*
 * Wraps the model's load call so the action can be invoked like a function.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.content.OfficialContentModel

/** 官方模板库的加载动作。 */
class OfficialTemplateLibraryLoadFirst(
    private val model: OfficialContentModel
) {
    suspend operator fun invoke() {
        model.load()
    }
}
