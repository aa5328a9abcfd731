/*
 * Draws bag sketches and build progress on Compose canvases. BagSketchView parses the outline
 * paths once per bag kind and builds the part strokes. It then paints the side, the filled body,
 * the outline, the rim and the strokes inside sketchSpace, which fits a 200-unit square into the
 * canvas. WireframeView uses the same mapping without stretching. BuildProgressView ticks its
 * steps on a timer, calls onBuilt after applied and onDone after finished, and lays an overlay
 * over the screen.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/** 路径数据共用的坐标盒边长。 */
private const val SKETCH_BOX = 200f

/** 按草图画包：[BagOutline] 的轮廓、侧面与包口，按宽高比例拉伸，填颜色或照片印花，再叠上各部件的笔迹。 */
@Composable
fun BagSketchView(sketch: BagSketch, modifier: Modifier = Modifier) {
    val outline = remember(sketch.kind) { BagOutline.of(sketch.kind) }
    // Paths are parsed only when the outline changes; a null result from parsing skips that shape
    // when drawing instead of failing.
    val body = remember(outline) { SvgPath.toPath(outline.body)?.asComposePath() }
    val side = remember(outline) { outline.side?.let { SvgPath.toPath(it)?.asComposePath() } }
    val rim = remember(outline) { SvgPath.toPath(outline.rim)?.asComposePath() }
    val strokes = remember(outline, sketch.parts) { sketch.parts.mapNotNull { PartStroke.make(it, outline) } }
    // The photo is decoded only when the texture bytes change. Bytes that cannot be decoded give
    // null, and the body then falls back to the solid colour.
    val texture = remember(sketch.texture) {
        sketch.texture?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
    }
    // A texture repeats in both directions to fill the body. Without one, the body uses the sketch
    // colour, or Theme.field when no colour is set.
    val fill: Brush = texture?.let { ShaderBrush(ImageShader(it, TileMode.Repeated, TileMode.Repeated)) }
        ?: SolidColor(sketch.color?.let { Color(it) } ?: Theme.field)
    val stretch = outline.stretch(sketch)
    Canvas(modifier.testTag("bagSketch")) {
        sketchSpace(stretch) {
            // The side is drawn first so that the body fill covers the part where they overlap.
            side?.let { drawPath(it, Theme.ink.copy(alpha = 0.12f)) }
            body?.let {
                drawPath(it, fill)
                // The outline is stroked after the fill so the fill does not cover it.
                drawPath(it, Theme.ink, style = Stroke(2f))
            }
            rim?.let { drawPath(it, Theme.ink, style = Stroke(2.5f)) }
            strokes.forEach { stroke ->
                stroke.paths.forEach { path ->
                    drawPath(
                        path.asComposePath(),
                        Theme.ink,
                        style = if (stroke.filled) androidx.compose.ui.graphics.drawscope.Fill else Stroke(
                            stroke.width,
                            pathEffect = if (stroke.dashed) PathEffect.dashPathEffect(floatArrayOf(4f, 3f)) else null,
                        ),
                    )
                }
                // The dot radius of 2.5 is in sketch units, so dots grow with the canvas scale and
                // stretch.
                stroke.dots.forEach { drawCircle(Theme.ink, 2.5f, Offset(it.x, it.y)) }
            }
        }
    }
}

/** 生成前的线框：[WireframeBagDesign] 的几笔虚线。 */
@Composable
fun WireframeView(modifier: Modifier = Modifier) {
    // Parsed once for the composable's lifetime, because the wireframe data has no key that could
    // change.
    val paths = remember { WireframeBagDesign.mapNotNull { SvgPath.toPath(it)?.asComposePath() } }
    Canvas(modifier) {
        // A stretch of 1 keeps the 200-unit square undistorted.
        sketchSpace(1f) {
            paths.forEach { drawPath(it, Theme.accent.copy(alpha = 0.6f), style = Stroke(2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f)))) }
        }
    }
}

/** 把 200×200 的路径坐标放进画布中央，竖向按 [stretch] 拉伸。 */
private fun DrawScope.sketchSpace(stretch: Float, draw: DrawScope.() -> Unit) {
    // Example: on a 400×300 canvas the scale is 300/200 = 1.5, so the box is 300 px wide and is
    // shifted (400−300)/2 = 50 px to the right.
    val scale = size.minDimension / SKETCH_BOX
    translate((size.width - SKETCH_BOX * scale) / 2, (size.height - SKETCH_BOX * scale) / 2) {
        withTransform({
            scale(scale, scale * stretch, Offset.Zero)
            // This runs in scaled units and keeps the vertical centre in place. With stretch 2 the
            // shift is 100·(1−2)/2 = −50, so y = 100 lands at (100−50)·2·scale = 100·scale, the
            // centre of the box.
            translate(0f, SKETCH_BOX / 2 * (1 - stretch) / stretch)
        }) { draw() }
    }
}

/**
 * 应用提案时的构建进度卡：前几步逐个打勾，最后一步"载入 3D 画布"等引擎回报已应用后再勾上（[onBuilt]），
 * 全部完成稍候收起（[onDone]）。
 */
@Composable
fun BuildProgressView(progress: BuildProgress, onBuilt: () -> Unit, onDone: () -> Unit) {
    // Resets to zero whenever a new list of steps arrives.
    var ticked by remember(progress.steps) { mutableIntStateOf(0) }
    LaunchedEffect(progress.steps) {
        // Ticks stop at size − 1, so the final step stays unchecked until finished is true.
        while (ticked < progress.steps.size - 1) { delay(350); ticked++ }
    }
    LaunchedEffect(progress.applied, progress.finished) {
        // A key change restarts this effect and cancels a pending delay, so onBuilt is not called
        // if finished arrives within 300 ms.
        if (progress.applied && !progress.finished) { delay(300); onBuilt() }
        if (progress.finished) { delay(600); onDone() }
    }
    // finished checks every step, including the last one, which the timer never reaches.
    val done = if (progress.finished) progress.steps.size else ticked
    // The empty pointerInput makes the overlay take part in hit testing, so touches land on it
    // rather than on the screen beneath while a build runs.
    Box(Modifier.fillMaxSize().background(Theme.canvas.copy(alpha = 0.92f)).pointerInput(Unit) {}, contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(Theme.pagePadding).widthIn(max = 420.dp).fillMaxWidth().panelCard().testTag("newDesign.building"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(if (progress.finished) "已生成" else "正在生成 3D 包", color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            progress.sketch?.let { BagSketchView(it, Modifier.fillMaxWidth().height(160.dp)) }
            progress.steps.forEachIndexed { index, step ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A step counts as done when its index is below done; for example, with ticked
                    // 2, steps 0 and 1 show filled checkmarks.
                    AppIcon(
                        if (index < done) "checkmark.circle.fill" else "checkmark.circle",
                        Modifier.size(16.dp),
                        if (index < done) Theme.success else Theme.ink.copy(alpha = 0.25f),
                    )
                    Text(step, color = Theme.ink.copy(alpha = if (index < done) 1f else 0.5f), fontSize = 14.sp)
                }
            }
        }
    }
}
