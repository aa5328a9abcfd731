/*
 * Holds an installed-content entry and, when invoked, asks the model to remove it by its content
 * id.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.content.InstalledContent
import xin.dwy520ryj.bagdesign.content.OfficialContentModel

/** 官方模板库已安装内容的卸载动作。 */
class OfficialTemplateLibraryRemoveInstalled(
    private val model: OfficialContentModel,
    private val item: InstalledContent
) {
    suspend operator fun invoke() {
        model.remove(item.contentId)
    }
}
