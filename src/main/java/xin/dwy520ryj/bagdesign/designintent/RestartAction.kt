/*
 * Shows "重新开始" only after a mode is chosen or a proposal appears, hides it while loading, and
 * calls `model.leave()` when pressed.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import xin.dwy520ryj.bagdesign.shell.CompactButton

@Composable
internal fun RowScope.RestartAction(model: NewDesignModel) {
    if (model.mode != null || model.phase is NewDesignModel.Phase.Proposal) {
        // A Proposal phase is never Loading, so this check only hides the button while a chosen
        // mode is loading.
        if (model.phase !is NewDesignModel.Phase.Loading) {
            CompactButton(
                "重新开始",
                { model.leave() },
                Modifier.testTag("newDesign.restart"),
                false,
                model.building == null,
            )
        }
    }
}
