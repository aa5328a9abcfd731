/*
 * Chooses the row actions for the pattern PDF from the make-mode model's state. With no model, or
 * when rendering is not allowed, it offers a button that asks the session to open the project for
 * sharing. While an export runs it shows a small spinner. Otherwise it offers sharing for an
 * already exported PDF next to an export or re-export button.
 */
package xin.dwy520ryj.bagdesign.share

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.make.MakeModeModel
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.Theme

@Composable
internal fun RowScope.ShareCenterPatternActions(
    make: MakeModeModel?,
    canRender: Boolean,
    context: Context,
    session: EngineSession,
    projectId: String,
    isReady: Boolean,
) {
    // A missing model and a false canRender lead to the same button, and that button stays
    // disabled until isReady is true.
    if (make == null || !canRender) {
        CompactButton(
            "去生成",
            primary = false,
            enabled = isReady,
            modifier = Modifier.testTag("shareCenter.pattern.open"),
            onClick = { session.openForSharing(projectId) },
        )
    } else if (make.exporting) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Theme.accent)
    } else {
        // A null anywhere along state, home or patternPdf counts as no exported PDF.
        val patternPath = make.state?.home?.patternPdf?.filePath
        if (patternPath != null) {
            CompactButton(
                "分享",
                onClick = {
                    shareFile(context, File(patternPath), "application/pdf", "分享纸样")
                },
                modifier = Modifier.testTag("shareCenter.pattern.share"),
                primary = false,
            )
        }
        // The export button shows even when a PDF exists. It drops to secondary styling once the
        // file is there, and the model's allows check for make.exportPattern gates it.
        CompactButton(
            text = if (patternPath == null) "导出" else "重新导出",
            primary = patternPath == null,
            enabled = make.allows("make.exportPattern"),
            modifier = Modifier.testTag("shareCenter.pattern.export"),
            onClick = { make.exportPattern() },
        )
    }
}
