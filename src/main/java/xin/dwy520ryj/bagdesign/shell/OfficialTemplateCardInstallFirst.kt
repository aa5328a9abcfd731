/*
 * Holds a model and one content summary, so calling the object later installs exactly that
 * summary.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.content.ContentSummary
import xin.dwy520ryj.bagdesign.content.OfficialContentModel

/** 官方模板卡片的安装动作。 */
class OfficialTemplateCardInstallFirst(
    private val model: OfficialContentModel,
    private val item: ContentSummary
) {
    suspend operator fun invoke() {
        model.install(item)
    }
}
