/*
 * Invoking the object from a coroutine suspends until the model's load call returns.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.content.OfficialContentModel

/** 官方模板库的加载动作。 */
class OfficialTemplateLibraryLoadSecond(
    private val model: OfficialContentModel
) {
    suspend operator fun invoke() {
        model.load()
    }
}
