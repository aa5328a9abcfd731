package xin.dwy520ryj.bagdesign.assembly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.Theme

// Confirm strip for a ghost preview: label, state tag, supporting summary, snap tags and
// the cancel-preview and commit buttons.
@Composable
private fun ConfirmBar(ghost: AssemblyPanelState.Ghost, model: AssemblyTreeModel, modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            if (ghost.label.isNotEmpty()) {
                Text(ghost.label, color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // The tag is marked true only for "valid" and "requires-supporting-component"; every
            // other state gets false.
            AssemblyTag(
                AssemblyCopy.ghostState(ghost.state),
                ghost.state == "valid" || ghost.state == "requires-supporting-component",
            )
        }
        // Shown only when a supporting entry exists and its summary is non-empty.
        ghost.supporting?.summary?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = Color.Gray, fontSize = 13.sp)
        }
        if (ghost.snaps.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                ghost.snaps.forEach { AssemblyTag(AssemblyCopy.snap(it)) }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // Action keys are the ghost's channel plus a suffix, so channel "door" checks
            // "door.cancelPreview".
            if (model.allows("${ghost.channel}.cancelPreview")) {
                ActionButton("取消", { model.cancelPreview() })
            }
            // The weighted spacer keeps commit at the right end even when cancel is hidden.
            Spacer(Modifier.weight(1f))
            // The commit button needs both the ghost's own canCommit and the channel's commit
            // action being allowed; if either is false, only cancel can appear.
            if (ghost.canCommit && model.allows("${ghost.channel}.commit")) {
                PrimaryButton(AssemblyCopy.confirm(ghost.flow), { model.commitGhost() })
            }
        }
    }
}
