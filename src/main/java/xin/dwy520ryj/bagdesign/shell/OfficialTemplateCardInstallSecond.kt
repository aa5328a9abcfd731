/*
 * Holds a model and a summary; invoking the object from a coroutine (it suspends) installs that
 * summary.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.content.ContentSummary
import xin.dwy520ryj.bagdesign.content.OfficialContentModel

/** 官方模板卡片的安装动作。 */
class OfficialTemplateCardInstallSecond(
    private val model: OfficialContentModel,
    private val item: ContentSummary
) {
    suspend operator fun invoke() {
        model.install(item)
    }
}
