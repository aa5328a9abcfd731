/*
 * Chooses the row actions for the turntable video from the presentation model. With no model, or
 * when rendering is not allowed, it offers a button that opens the project for sharing through the
 * session. During encoding it shows determinate progress, and during other busy work a spinner.
 * When idle it offers sharing for an existing movie alongside a generate or regenerate button. The
 * checks run in that order, so encoding progress wins over the busy flag.
 */
package xin.dwy520ryj.bagdesign.share

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.presentation.PresentationPresetModel
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.Theme

@Composable
internal fun RowScope.ShareCenterVideoActions(
    presentation: PresentationPresetModel?,
    canRender: Boolean,
    context: Context,
    session: EngineSession,
    projectId: String,
    isReady: Boolean,
) {
    if (presentation == null || !canRender) {
        CompactButton(
            "去生成",
            primary = false,
            enabled = isReady,
            modifier = Modifier.testTag("shareCenter.video.open"),
            onClick = { session.openForSharing(projectId) },
        )
    } else {
        // The let block returns Unit, which is never null, so the elvis branch runs only when
        // videoEncoding is null. The fraction is passed through toFloat as the bar's progress.
        presentation.videoEncoding?.let { fraction ->
            LinearProgressIndicator(
                progress = { fraction.toFloat() },
                color = Theme.accent,
                modifier = Modifier.width(64.dp),
            )
        } ?: if (presentation.videoBusy) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Theme.accent)
        } else {
            // The movie goes straight to shareFile, and null means no video has been produced yet.
            val movie = presentation.videoMovie
            if (movie != null) {
                CompactButton(
                    "分享",
                    onClick = { shareFile(context, movie, "video/*", "分享视频") },
                    modifier = Modifier.testTag("shareCenter.video.share"),
                    primary = false,
                )
            }
            // The generate button is always shown when idle and calls exportTurntable whether or
            // not a movie exists. It uses primary styling only while there is no movie.
            CompactButton(
                text = if (movie == null) "生成" else "重新生成",
                primary = movie == null,
                modifier = Modifier.testTag("shareCenter.video.generate"),
                onClick = { presentation.exportTurntable() },
            )
        }
    }
}
