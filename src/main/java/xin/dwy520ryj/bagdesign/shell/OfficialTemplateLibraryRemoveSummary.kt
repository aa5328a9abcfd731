/*
 * Removes the content named by the summary's id, through the same model call the installed-entry
 * removal uses.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.content.ContentSummary
import xin.dwy520ryj.bagdesign.content.OfficialContentModel

/** 官方模板库按摘要卸载内容的动作。 */
class OfficialTemplateLibraryRemoveSummary(
    private val model: OfficialContentModel,
    private val item: ContentSummary
) {
    suspend operator fun invoke() {
        model.remove(item.contentId)
    }
}
