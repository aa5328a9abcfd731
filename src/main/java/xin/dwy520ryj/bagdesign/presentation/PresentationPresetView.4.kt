package xin.dwy520ryj.bagdesign.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.share.shareFiles
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.ActionSize
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

// Lays out the share actions and the list of shot results for an export.
@Composable
private fun ResultList(
    state: PresentationPanelState,
    export: PresentationPanelState.Export,
    model: PresentationPresetModel,
) {
    val context = LocalContext.current
    val files = export.writtenFiles
    Column(
        modifier = Modifier.fillMaxWidth().panelCard().testTag("presentation.result"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionHeader("视角组")
        // 分享按钮：分享全部已落盘的本次导出视角。
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Hidden when nothing was written, so sharing is never started with an empty file
            // list.
            if (files.isNotEmpty()) {
                ActionButton(
                    "分享", onClick = { shareFiles(context, files, "image/*", "分享视角组") },
                    modifier = Modifier.testTag("presentation.share"), icon = "square.and.arrow.up",
                    size = ActionSize.SMALL,
                )
            }
            if (model.canOpenShareCenter) {
                ActionButton(
                    "分享链接", onClick = { model.openShareCenter() },
                    modifier = Modifier.testTag("presentation.shareLink"), icon = "link",
                    size = ActionSize.SMALL,
                )
            }
            // The project id is copied to a local so the null check below can smart-cast it, and
            // the click handler uses that same checked value.
            val projectId = model.openProjectId
            // AI images need an open project and at least one written file. Without either, the
            // button is hidden.
            if (model.aiImage != null && projectId != null && files.isNotEmpty()) {
                ActionButton(
                    "AI 出图", onClick = { model.aiImage?.present(projectId, files) },
                    modifier = Modifier.testTag("presentation.aiImage"), icon = "wand.and.stars",
                    size = ActionSize.SMALL,
                )
            }
        }
        for (shot in export.shots) {
            Column(
                modifier = Modifier.testTag("presentation.shot.${shot.key}"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text(viewName(shot.view), modifier = Modifier.weight(1f), color = Theme.ink, fontSize = 15.sp)
                    Text(
                        statusName(shot.status),
                        color = if (shot.status == "failed") Theme.danger else Theme.ink,
                        fontSize = 14.sp,
                    )
                    // The size shows only for written shots with both sides above zero, so 0×0
                    // never appears.
                    if (shot.status == "written" && shot.width > 0 && shot.height > 0) {
                        Text("${shot.width}×${shot.height}", color = Theme.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                    }
                }
                val reason = shot.reason
                // A reason shows only for shots that were not written. A null or empty reason
                // shows nothing.
                if (!reason.isNullOrEmpty() && shot.status != "written") {
                    Text(reason, color = Theme.danger, fontSize = 13.sp)
                }
            }
        }
    }
}
