/*
 * Draws the animated launch screen and hands control back once the intro ends. LaunchIntroView
 * runs one frame-clock loop that counts seconds from the first frame and records the first moment
 * the engine status is Ready. On every tick it asks LaunchIntro for a frame of progress values,
 * which set the alpha, offset and drawing of the background, bloom, logo, stitch outline and text.
 * LogoImage reveals the logo bitmap through an offscreen mask with a moving glint, and
 * StitchCanvas traces the bag outline from logoPath up to a progress value. When
 * LaunchIntro.isFinished returns true the loop stops and onFinished runs; a Failed status shows
 * its message and a retry button instead.
 */
package xin.dwy520ryj.bagdesign.shell

import android.graphics.Path
import android.graphics.PathMeasure
import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import xin.dwy520ryj.bagdesign.R
import xin.dwy520ryj.bagdesign.app.EngineSession

/**
 * Side length of the square that holds both the logo bitmap and the stitch canvas, so the outline
 * lines up with the image.
 */
private val LogoSize = 280.dp

@Composable
fun LaunchIntroView(
    status: EngineSession.Status,
    onRetry: () -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val reduceMotion = remember {
        // 系统「关闭动画」= 动画时长缩放 0，退化为静态展示
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
    // rememberUpdatedState 让 withFrameNanos 循环里读到的始终是最新的 status
    val currentStatus by rememberUpdatedState(status)

    // Latest frame computed in the loop; it stays null until the first frame callback runs.
    var frame by remember { mutableStateOf<LaunchIntroFrame?>(null) }
    // Seconds since the first frame, kept in state so the slow-start hint below can recompose from
    // it.
    var elapsed by remember { mutableStateOf(0.0) }
    // Time of the first Ready status, or null while the engine is not ready yet.
    var readyAt by remember { mutableStateOf<Double?>(null) }

    // One frame-clock loop drives every animation.
    LaunchedEffect(Unit) {
        // The first frame's timestamp becomes time zero, so t starts at 0.0 on the first frame the
        // loop sees.
        var start: Long? = null
        // Once set, this never changes, so a later status change cannot move the Ready moment the
        // timeline depends on.
        var frozenReadyAt: Double? = null
        while (true) {
            // The lambda returns whether the intro is done, so the loop can stop outside the frame
            // callback.
            val finished = withFrameNanos { nanos ->
                val origin = start ?: nanos.also { start = it }
                // Nanoseconds to seconds: a gap of 1.5e9 ns gives t = 1.5.
                val t = (nanos - origin) / 1.0e9
                // This reads currentStatus rather than status because the effect is keyed on Unit
                // and never restarts, so a captured parameter would stay stale.
                if (frozenReadyAt == null && currentStatus is EngineSession.Status.Ready) {
                    frozenReadyAt = t
                }
                // Every state write happens inside the frame callback, so each draw sees elapsed,
                // readyAt and frame from the same tick.
                elapsed = t
                readyAt = frozenReadyAt
                frame = LaunchIntro.frame(t, frozenReadyAt, reduceMotion)
                LaunchIntro.isFinished(t, frozenReadyAt)
            }
            if (finished) break
        }
        // This runs only after the loop breaks on isFinished. A Failed status never sets
        // frozenReadyAt, so in that case finishing depends on LaunchIntro.
        onFinished()
    }

    // Before the first tick there is no frame yet, so a time-zero frame fills in and the first
    // composition already has valid values.
    val f = frame ?: LaunchIntro.frame(0.0, null, reduceMotion)

    // The curtain value fades the whole screen out. At curtain 1 the alpha is 0 and nothing shows.
    Box(
        modifier = modifier
            .fillMaxSize()
            .alpha(1f - f.curtain.toFloat()),
    ) {
        // ── 底幕 ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.launch_background)),
        )

        // ── 缝线高光 bloom：透明度随缝线进度 ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(f.stitch.toFloat())
                .drawBehind {
                    // A white radial glow centred on the screen. Its strength follows stitch
                    // progress through the alpha above.
                    drawRect(
                        Brush.radialGradient(
                            listOf(Color.White.copy(alpha = 0.45f), Color.Transparent),
                            center = center,
                            radius = 360.dp.toPx(),
                        ),
                    )
                },
        )

        // A negative lift moves the logo, brand and slogan block up by lift dp.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-f.lift).dp)
                .alpha(f.logoOpacity.toFloat()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── logo：图内揭示 + 缝线描边 ──
            Box(modifier = Modifier.size(LogoSize)) {
                LogoImage(reveal = f.reveal, glint = f.glint)
                // The outline fades as the bitmap is revealed. At reveal 1 its alpha is 0 and only
                // the image is left.
                StitchCanvas(
                    progress = f.stitch,
                    modifier = Modifier.alpha(1f - f.reveal.toFloat()),
                )
            }

            Spacer(Modifier.height(22.dp))

            Text(
                text = "包匠",
                modifier = Modifier.alpha(f.brand.toFloat()),
                color = Theme.ink,
                fontSize = 40.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "把灵感做成真正的包",
                modifier = Modifier.alpha(f.slogan.toFloat()),
                color = Theme.accent.copy(alpha = 0.8f),
                fontSize = 17.sp,
                letterSpacing = 3.sp,
            )

            // 状态区：慢启动提示 / 失败兜底
            Box(
                modifier = Modifier
                    .height(120.dp)
                    .padding(top = 16.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // This reads the status parameter, not the loop's copy, so the failure UI follows
                // each recomposition directly.
                if (status is EngineSession.Status.Failed) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "启动失败",
                            color = Theme.ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            status.message,
                            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                            color = Theme.danger,
                            fontSize = 14.sp,
                        )
                        // The test tag lets UI tests find the retry button.
                        CompactButton(
                            text = "重试",
                            onClick = onRetry,
                            modifier = Modifier.testTag("launch.retry"),
                        )
                    }
                } else {
                    // The hint fades in and out over time instead of appearing at once.
                    val slow by animateFloatAsState(
                        targetValue = if (LaunchIntro.showsSlowHint(elapsed, readyAt)) 1f else 0f,
                        label = "slowHint",
                    )
                    Text(
                        "正在为你准备灵感…",
                        modifier = Modifier.alpha(slow),
                        color = Theme.ink.copy(alpha = 0.6f),
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

/** 图内揭示：从底向上揭示 logo，扫光掠过，底沿羽化。 */
@Composable
private fun LogoImage(reveal: Double, glint: Double) {
    Image(
        painter = painterResource(R.drawable.launch_logo),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                // 扫光：20° 斜向渐变，按 glint 进度横向掠过 logo 宽度
                if (glint > 0f && glint < 1f) {
                    val angle = Math.toRadians(20.0)
                    // Half the glint band width, set to 16% of the logo width. The 20° angle
                    // splits it into x and y offsets. With width 280 this gives half 44.8, dx ≈
                    // 42.1 and dy ≈ 15.3.
                    val half = size.width * 0.16f
                    val dx = (cos(angle) * half).toFloat()
                    val dy = (sin(angle) * half).toFloat()
                    // The centre moves from -0.4·width at glint 0 to 1.4·width at glint 1, so the
                    // band starts and ends fully off the image. Glint 0.5 puts it at the middle.
                    val cx = size.width * (-0.4f + glint.toFloat() * 1.8f)
                    val cy = size.height / 2f
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.55f),
                                Color.Transparent,
                            ),
                            start = Offset(cx - dx, cy - dy),
                            end = Offset(cx + dx, cy + dy),
                        ),
                        blendMode = BlendMode.SrcAtop,
                    )
                }
                // 从底向上揭示，边沿羽化（透明度蒙版 = dstIn）
                val feather = size.height * 1.2f
                // Rows above edge get a transparent mask and rows below it an opaque one. At
                // reveal 0, edge = height and the image is hidden. At reveal 1, edge = -0.2·height
                // and the feather ends at -0.02·height, so every row is visible. The 1.2 factor is
                // what lets the 0.18·height feather clear the top.
                val edge = size.height - reveal.toFloat() * feather
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black),
                        startY = edge,
                        endY = edge + feather * 0.15f,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
    )
}

/** 缝线：用 PathMeasure 取各段弧长，按 progress 裁切并以虚线描边，进行中在针脚处画点。 */
@Composable
private fun StitchCanvas(progress: Double, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // The path is laid out in 0–100 units, and sx = width / 100 maps it to pixels.
        val path = logoPath(size.width / 100f, size.height / 100f)
        // One length per contour. logoPath has two, the body and then the handle.
        val lengths = buildList {
            val measure = PathMeasure(path, false)
            do add(measure.length) while (measure.nextContour())
        }
        // The stitched length is spread over the contours in order. With lengths 300 and 100 and
        // progress 0.9, remaining is 360: the body draws all 300 and the handle draws 60.
        var remaining = lengths.sum() * progress.toFloat()
        val trimmed = Path()
        val walker = PathMeasure(path, false)
        var seam = Offset.Unspecified
        val pos = FloatArray(2)
        lengths.forEach { len ->
            val draw = remaining.coerceIn(0f, len)
            // Appending each segment with a moveTo keeps the trimmed contours separate, so the end
            // of the body is not joined to the start of the handle.
            if (draw > 0f) walker.getSegment(0f, draw, trimmed, true)
            // The needle point sits on the first contour that the remaining length does not pass.
            // In the 360 example that is the handle at 60. At progress 0.5 (remaining 200) it is
            // the body at 200.
            if (seam == Offset.Unspecified && remaining <= len) {
                walker.getPosTan(draw, pos, null)
                seam = Offset(pos[0], pos[1])
            }
            remaining -= len
            // The contours are walked in step with the lengths list, so the walker and the index
            // stay matched.
            walker.nextContour()
        }
        val dash = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 5.dp.toPx()), 0f)
        // A wide faint stroke goes down first and the narrow solid one goes on top, using the same
        // dash so they line up.
        drawPath(
            path = trimmed.asComposePath(),
            color = Theme.accent.copy(alpha = 0.35f),
            style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round, pathEffect = dash),
        )
        drawPath(
            path = trimmed.asComposePath(),
            color = Theme.accent,
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, pathEffect = dash),
        )
        // The needle dot shows only while stitching is in progress, not at 0 or when done.
        if (progress > 0.0 && progress < 1.0 && seam.isSpecified) {
            drawCircle(color = Theme.accent, radius = 3.dp.toPx(), center = seam)
        }
    }
}

/** 包轮廓路径（百分比坐标，按 sx/sy 缩放到当前画布）：包体 + 把手。 */
private fun logoPath(sx: Float, sy: Float): Path {
    // Scales a percentage point to pixels. On a 280 px square, sx = 2.8, so (5.5, 34) becomes
    // (15.4, 95.2).
    fun f(x: Float, y: Float): Pair<Float, Float> = x * sx to y * sy
    return Path().apply {
        // 包体：左上角起，沿左侧下行、底沿、右侧上行，回到起点闭合
        var (px, py) = f(5.5f, 34f); moveTo(px, py)
        var (c1x, c1y) = f(7f, 45f); var (c2x, c2y) = f(11f, 57f); var (ex, ey) = f(11.2f, 66f)
        cubicTo(c1x, c1y, c2x, c2y, ex, ey)
        var (d1x, d1y) = f(11.4f, 73f); var (d2x, d2y) = f(8f, 78f); var (fx, fy) = f(8f, 86f)
        cubicTo(d1x, d1y, d2x, d2y, fx, fy)
        var (g1x, g1y) = f(8f, 95f); var (g2x, g2y) = f(14f, 99.5f); var (hx, hy) = f(22f, 99.5f)
        cubicTo(g1x, g1y, g2x, g2y, hx, hy)
        lineTo(f(78f, 99.5f).first, f(78f, 99.5f).second)
        var (i1x, i1y) = f(86f, 99.5f); var (i2x, i2y) = f(92f, 95f); var (jx, jy) = f(92.2f, 86f)
        cubicTo(i1x, i1y, i2x, i2y, jx, jy)
        var (k1x, k1y) = f(92f, 78f); var (k2x, k2y) = f(88.6f, 73f); var (lx, ly) = f(88.6f, 66f)
        cubicTo(k1x, k1y, k2x, k2y, lx, ly)
        var (m1x, m1y) = f(89f, 57f); var (m2x, m2y) = f(93f, 45f); var (nx, ny) = f(94.5f, 34f)
        cubicTo(m1x, m1y, m2x, m2y, nx, ny)
        // The body closes with a line back to its start instead of close(), so the top edge counts
        // toward the measured length.
        lineTo(f(5.5f, 34f).first, f(5.5f, 34f).second)

        // 把手：左脚起，拱到顶点，落到右脚
        var (hA1, hA2) = f(24.5f, 33f)
        // The moveTo starts a second contour, which is how StitchCanvas tells the handle apart
        // from the body.
        moveTo(hA1, hA2)
        var (hC1x, hC1y) = f(25.5f, 14f); var (hC2x, hC2y) = f(37f, 0.5f); var (hEx, hEy) = f(50f, 0.5f)
        cubicTo(hC1x, hC1y, hC2x, hC2y, hEx, hEy)
        var (iC1x, iC1y) = f(63f, 0.5f); var (iC2x, iC2y) = f(74.5f, 14f); var (iEx, iEy) = f(75.5f, 33f)
        // The handle stays open, from (24.5, 33) over (50, 0.5) down to (75.5, 33).
        cubicTo(iC1x, iC1y, iC2x, iC2y, iEx, iEy)
    }
}
