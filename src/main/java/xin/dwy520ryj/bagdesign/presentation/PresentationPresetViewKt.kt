package xin.dwy520ryj.bagdesign.presentation

import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import xin.dwy520ryj.bagdesign.share.shareFile
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.ActionSize
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

// Turntable video card: share button, rendering or encoding progress, failure text,
// or a looping preview of the finished movie.
@Composable
private fun VideoSection(state: PresentationPanelState, model: PresentationPresetModel) {
    val v = state.video
    // The card is hidden entirely unless something is rendering, encoding, has failed, or a
    // finished render summary exists.
    val idle = !v.rendering && model.videoEncoding == null && model.videoError == null
        && v.last == null
    if (idle) return
    val context = LocalContext.current
    // Branches are checked in priority order: rendering, then encoding, then a failed render, then
    // an encoding error with no movie, then the finished preview.
    Column(
        modifier = Modifier.fillMaxWidth().panelCard().testTag("presentation.video"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SectionHeader("转台视频")
            Spacer(Modifier.weight(1f))
            // Share is offered only when a movie exists and no render is running.
            model.videoMovie?.let { movie ->
                if (!v.rendering) {
                    ActionButton(
                        text = "分享",
                        icon = "square.and.arrow.up",
                        modifier = Modifier.testTag("presentation.video.share"),
                        size = ActionSize.SMALL,
                        onClick = remember(context, movie) { { shareFile(context, movie, "video/*", "分享视频") } },
                    )
                }
            }
        }
        val progress = v.progress
        // The total > 0 guard keeps the fraction from dividing by zero. Without a known total,
        // rendering falls to the spinner branch instead.
        if (v.rendering && progress != null && progress.total > 0) {
            LinearProgressIndicator(
                progress = { progress.done.toFloat() / progress.total },
                modifier = Modifier.fillMaxWidth().testTag("presentation.video.rendering"),
                color = Theme.accent,
            )
            Text(
                "渲染 ${progress.done}/${progress.total}", color = Theme.ink, fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
        } else if (v.rendering) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.testTag("presentation.video.rendering"),
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), color = Theme.accent, strokeWidth = 2.dp,
                )
                Text("渲染中", color = Theme.ink, fontSize = 15.sp)
            }
        } else if (model.videoEncoding != null) {
            // The fraction is expected in 0..1. The percentage truncates, so 0.999 shows "编码 99%".
            val pct = model.videoEncoding ?: 0.0
            LinearProgressIndicator(
                progress = { pct.toFloat() },
                modifier = Modifier.fillMaxWidth().testTag("presentation.video.encoding"),
                color = Theme.accent,
            )
            Text("编码 ${(pct * 100).toInt()}%", color = Theme.ink, fontSize = 14.sp,
                fontFamily = FontFamily.Monospace)
        } else if (v.last?.status == "failed") {
            // Falls back to a generic message when the failed summary has no reason.
            Text(
                state.video.last?.reason ?: "渲染失败", color = Theme.danger, fontSize = 14.sp,
            )
        } else if (model.videoError != null && model.videoMovie == null) {
            Text(model.videoError ?: "", color = Theme.danger, fontSize = 14.sp)
            // Retry is offered only when a render summary exists to encode from.
            if (v.last != null) {
                ActionButton(
                    "重新编码", modifier = Modifier.testTag("presentation.video.retry"),
                    onClick = remember(model) { { model.retryEncoding() } },
                )
            }
        } else if (model.videoMovie != null && v.last != null) {
            val summary = v.last!!
            val movie = model.videoMovie!!
            // A height of 0 falls back to a square. For example, 1920×1080 gives about 1.78. The
            // 0.5 floor keeps the view's height at most twice its width.
            val aspect = if (summary.height > 0) summary.width.toFloat() / summary.height
                else 1f
            AndroidView(
                factory = remember(movie) {
                    { ctx ->
                        VideoView(ctx).apply {
                            // getUriForFile throws unless a provider with this authority is
                            // declared and its paths cover the movie file.
                            setVideoURI(
                                FileProvider.getUriForFile(
                                    ctx, "${ctx.packageName}.fileprovider", movie
                                )
                            )
                            // Playback starts only once the player is prepared, and it loops until
                            // the view is discarded.
                            setOnPreparedListener { player ->
                                player.isLooping = true; start()
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().aspectRatio(aspect.coerceAtLeast(0.5f)),
            )
            Text(
                "${secondsText(summary.seconds)}  ${summary.width}×${summary.height}  " +
                    "${summary.fps} fps",
                color = Theme.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.testTag("presentation.video.info"),
            )
        }
    }
}
