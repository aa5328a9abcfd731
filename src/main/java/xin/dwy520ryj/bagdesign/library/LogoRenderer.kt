/*
 * Rasterises a LogoComposition onto a square ARGB bitmap and can export it as PNG. image draws the
 * layers in list order, so later layers paint over earlier ones. For each layer, draw maps the 0–1
 * centre and size onto the edge and rotates, then hands off to drawText for text or to shapePath
 * for vector shapes. png optionally trims to the alphaBounds box plus padding before compressing.
 * Each layer's translate and rotate sit between save and restore so they never leak into the next
 * layer.
 */
package xin.dwy520ryj.bagdesign.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

import java.io.ByteArrayOutputStream

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** 用 Android Canvas/Bitmap 光栅化 LogoComposition。 */
object LogoRenderer {

    /** 方形图，layer.center/size 为 0~1 比例，y 向下。 */
    fun image(composition: LogoComposition, edge: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Layers share one canvas, so list order is paint order.
        for (layer in composition.layers) draw(layer, edge.toFloat(), canvas)
        return bitmap
    }

    /** PNG 字节。trim=true 裁到非透明包围盒 + 2% 留白；false 原样整张。 */
    fun png(composition: LogoComposition, edge: Int = 1024, trim: Boolean = true): ByteArray? {
        var bitmap = image(composition, edge)
        if (trim) {
            // Null bounds mean a fully transparent image, so trimming is skipped and the full
            // edge×edge bitmap is kept.
            alphaBounds(bitmap)?.let { b ->
                val pad = (edge * 0.02).roundToInt()
                val left = maxOf(0, b.left - pad)
                val top = maxOf(0, b.top - pad)
                // Example with edge 1024: pad is 20, and bounds of left 100 and right 900 crop
                // from 80 to 921 exclusive, a width of 841; the +1 turns alphaBounds' inclusive
                // edge into an exclusive one.
                val right = minOf(edge, b.right + pad + 1)
                val bottom = minOf(edge, b.bottom + pad + 1)
                // Guards against an empty crop before createBitmap.
                if (right > left && bottom > top) {
                    bitmap = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
                }
            }
        }
        val stream = ByteArrayOutputStream()
        // A failed compress yields null rather than an empty array.
        return if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) stream.toByteArray()
        else null
    }

    /** 非透明像素域（alpha>8），right/bottom 为包含端；全透明返回 null。 */
    fun alphaBounds(image: Bitmap): Rect? {
        val w = image.width
        val h = image.height
        val pixels = IntArray(w * h)
        image.getPixels(pixels, 0, w, 0, 0, w, h)
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Pixels with alpha 8 or less count as transparent.
                if (Color.alpha(pixels[y * w + x]) > 8) {
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                    if (y < minY) minY = y; if (y > maxY) maxY = y
                }
            }
        }
        if (maxX < minX) return null
        // right and bottom are inclusive here, unlike the usual Rect convention, so callers add 1
        // to get a width.
        return Rect(minX, minY, maxX, maxY)
    }

    /** 画一个 layer。canvas 已是 edge×edge、y 向下、px= 比例×edge。 */
    private fun draw(layer: LogoLayer, edge: Float, canvas: Canvas) {
        // A fill that does not parse skips the whole layer, stroke included.
        val fill = LogoComposition.parseHexColor(layer.fill) ?: return
        val w = (layer.size[0] * edge).toFloat()
        val h = (layer.size[1] * edge).toFloat()
        canvas.save()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // A missing opacity means fully opaque; opacity 0.5 gives 128, and values outside 0..1 are
        // clamped.
        val alpha = ((layer.opacity ?: 1.0) * 255).roundToInt().coerceIn(0, 255)
        paint.alpha = alpha
        // Translate comes before rotate, so the layer spins about its own centre and rect can be
        // centred on the origin.
        canvas.translate((layer.center[0] * edge).toFloat(), (layer.center[1] * edge).toFloat())
        canvas.rotate(layer.rotation.toFloat()) // y 向下：+ 角 = 顺时针
        val rect = RectF(-w / 2, -h / 2, w / 2, h / 2)

        // A text layer with null text falls through and is drawn as a shape.
        if (layer.kind == "text" && layer.text != null) {
            drawText(layer.text, layer, rect, edge, fill, canvas, paint)
            canvas.restore()
            return
        }
        // A missing shape defaults to circle; an unknown name yields null, and the layer draws
        // nothing.
        val path = shapePath(layer.shape ?: "circle", rect)
        if (path == null) { canvas.restore(); return }
        paint.style = Paint.Style.FILL
        paint.color = fill
        // Setting color also resets alpha, so the layer alpha is reapplied afterwards, multiplied
        // by the colour's own alpha; layer 128 with fill alpha 255 gives 128.
        paint.alpha = alpha * Color.alpha(fill) / 255
        // Only ring needs even-odd filling, so that its inner oval is cut out.
        if (layer.shape == "ring") path.fillType = Path.FillType.EVEN_ODD
        canvas.drawPath(path, paint)

        // The stroke is drawn after the fill on the same path, so it sits on top; its width is a
        // fraction of edge, so 0.01 at edge 1024 is about 10 px.
        if (layer.stroke != null && (layer.strokeWidth ?: 0.0) > 0) {
            LogoComposition.parseHexColor(layer.stroke)?.let { stroke ->
                paint.style = Paint.Style.STROKE
                paint.color = stroke
                paint.alpha = alpha * Color.alpha(stroke) / 255
                paint.strokeWidth = ((layer.strokeWidth ?: 0.0) * edge).toFloat()
                canvas.drawPath(path, paint)
            }
        }
        canvas.restore()
    }

    /** 形状取样为 Path（y 向下）；未知形状返回 null。 */
    private fun shapePath(shape: String, rect: RectF): Path? = when (shape) {
        "circle" -> Path().apply { addOval(rect, Path.Direction.CW) }
        "rectangle" -> Path().apply { addRect(rect, Path.Direction.CW) }
        "roundedRect" -> Path().apply {
            // The corner radius is 22% of the shorter side.
            val r = minOf(rect.width(), rect.height()) * 0.22f
            addRoundRect(rect, r, r, Path.Direction.CW)
        }
        "triangle" -> Path().apply {
            moveTo(rect.centerX(), rect.top)
            lineTo(rect.right, rect.bottom)
            lineTo(rect.left, rect.bottom)
            close()
        }
        "ring" -> Path().apply {
            addOval(rect, Path.Direction.CW)
            // A 28% inset on each side leaves an inner oval 44% of the outer size.
            val inset = RectF(
                rect.left + rect.width() * 0.28f, rect.top + rect.height() * 0.28f,
                rect.right - rect.width() * 0.28f, rect.bottom - rect.height() * 0.28f
            )
            addOval(inset, Path.Direction.CW) // EVEN_ODD → 中心镂空
        }
        "star" -> Path().apply { // 5 角星，12 点钟起始顺时针
            var vertex = 0
            while (vertex < 10) {
                // Steps of 36° start at -90°, the top; even vertices are outer points at full
                // radius and odd vertices are inner points at 0.42.
                val angle = -PI / 2 + vertex * PI / 5
                val radius = if (vertex % 2 == 0) 1.0 else 0.42
                val x = (rect.centerX() + cos(angle) * rect.width() / 2 * radius).toFloat()
                val y = (rect.centerY() + sin(angle) * rect.height() / 2 * radius).toFloat()
                if (vertex == 0) moveTo(x, y) else lineTo(x, y)
                vertex++
            }
            close()
        }
        "hexagon" -> Path().apply { // 尖顶六边形
            var vertex = 0
            while (vertex < 6) {
                // Steps of 60° start at the top, so one vertex points straight up.
                val angle = -PI / 2 + vertex * PI / 3
                val x = (rect.centerX() + cos(angle) * rect.width() / 2).toFloat()
                val y = (rect.centerY() + sin(angle) * rect.height() / 2).toFloat()
                if (vertex == 0) moveTo(x, y) else lineTo(x, y)
                vertex++
            }
            close()
        }
        "heart" -> Path().apply {
            var index = 0
            // Samples 0 to 60 inclusive give 61 points, so the last point lands back at angle 2π.
            while (index <= 60) {
                val angle = (index / 60.0) * PI * 2
                val x = 16 * sin(angle).pow(3)
                // x spans ±16, so dividing by 32 fits the width, and y is negated below because
                // canvas y points down.
                val y = 13 * cos(angle) - 5 * cos(2 * angle) - 2 * cos(3 * angle) - cos(4 * angle)
                val px = (rect.centerX() + x / 32 * rect.width()).toFloat()
                val py = (rect.centerY() - y / 32 * rect.height()).toFloat()
                if (index == 0) moveTo(px, py) else lineTo(px, py)
                index++
            }
            close()
        }
        else -> null
    }

    private fun drawText(text: String, layer: LogoLayer, rect: RectF, edge: Float,
        fill: Int, canvas: Canvas, paint: Paint) {
        paint.style = Paint.Style.FILL
        val alpha = paint.alpha
        paint.color = fill
        paint.alpha = alpha * Color.alpha(fill) / 255
        paint.typeface = typeface(layer.font ?: "sans", layer.bold == true)
        // edge/10 is only a reference size for measuring; the final size comes from the scale
        // below.
        paint.textSize = edge / 10
        paint.textAlign = Paint.Align.CENTER
        // 先测量，再一次性按盒缩放
        val measured = paint.measureText(text)
        // Returning here draws nothing, and draw still restores the canvas afterwards.
        if (measured <= 0f) return
        val measureMetrics = paint.fontMetrics
        val measuredHeight = measureMetrics.descent - measureMetrics.ascent
        if (measuredHeight <= 0f) return
        // Uses one uniform scale set by the tighter fit: text measuring 200×50 in a 300×100 box
        // gets min(1.5, 2) = 1.5.
        val scale = minOf(rect.width() / measured, rect.height() / measuredHeight)
        paint.textSize *= scale
        paint.measureText(text)
        // 居中基线（y 向下：基线 = 中心 − (ascent+descent)/2）
        val metrics = paint.fontMetrics
        val baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2
        canvas.drawText(text, rect.centerX(), baseline, paint)
    }

    /**
     * Only "serif" and "mono" are recognised; any other family name gets the default typeface.
     */
    private fun typeface(family: String, bold: Boolean): Typeface {
        val style = if (bold) Typeface.BOLD else Typeface.NORMAL
        return when (family) {
            "serif" -> Typeface.create(Typeface.SERIF, style)
            "mono" -> Typeface.create(Typeface.MONOSPACE, style)
            else -> Typeface.create(Typeface.DEFAULT, style)
        }
    }
}
