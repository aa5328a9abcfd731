/*
 * Backend stand-in (stubs/), not part of the app: the picture work of the AI stand-in, done on the pixels with
 * javax.imageio and java.awt. It finds the object against the photo's background and measures its outline and
 * colours (Look), samples a repeating pattern, names colours, and renders the AI images from the references sent.
 */
package stubs

import java.awt.BasicStroke
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject

fun decodeImage(data: ByteArray?): BufferedImage? = data?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }

/** Base64 text, with or without a `data:…;base64,` prefix. */
fun base64(text: String?): ByteArray? = text?.substringAfter("base64,")?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }

/** Named colours: the names the text reader knows, the hex it writes, and the name given to a measured colour. */
val COLOURS: List<Pair<List<String>, Int>> = listOf(
    listOf("黑色", "黑", "black") to 0x1A1A1A, listOf("白色", "纯白", "white") to 0xF5F5F0, listOf("米白", "奶白", "米色", "ivory", "cream") to 0xEFE6D2,
    listOf("深灰", "炭灰", "charcoal") to 0x4A4A4A, listOf("浅灰", "silver") to 0xC0C0C0, listOf("灰色", "灰", "grey", "gray") to 0x8C8C8C, listOf("焦糖", "caramel") to 0xA0642C,
    listOf("驼色", "camel") to 0xC19A6B, listOf("卡其", "khaki") to 0xC3B091, listOf("咖啡", "棕色", "棕", "褐", "brown") to 0x6B4226,
    listOf("酒红", "勃艮第", "burgundy") to 0x6D1A2A, listOf("红色", "红", "red") to 0xB3262E, listOf("粉色", "粉", "pink") to 0xE8A0B0,
    listOf("橙色", "橙", "orange") to 0xD9742B, listOf("黄色", "黄", "yellow") to 0xE3C04A, listOf("墨绿", "深绿", "forest") to 0x27402E,
    listOf("绿色", "绿", "green") to 0x3E6B48, listOf("藏青", "海军蓝", "navy") to 0x1F2A44, listOf("天蓝", "浅蓝", "sky") to 0x8DB8DA,
    listOf("蓝色", "蓝", "blue") to 0x2F5D8C, listOf("紫色", "紫", "purple") to 0x6A4C8C,
)

fun hex(rgb: Int) = "#%06X".format(rgb and 0xFFFFFF)
fun rgbOf(hex: String?): Int? = hex?.trim()?.removePrefix("#")?.takeIf { it.length == 6 }?.toIntOrNull(16)
fun distance(a: Int, b: Int): Double {
    val dr = (a shr 16 and 255) - (b shr 16 and 255); val dg = (a shr 8 and 255) - (b shr 8 and 255); val db = (a and 255) - (b and 255)
    return sqrt((dr * dr + dg * dg + db * db).toDouble())
}
fun luminance(rgb: Int) = 0.299 * (rgb shr 16 and 255) + 0.587 * (rgb shr 8 and 255) + 0.114 * (rgb and 255)
/** The nearest named colour; a grey (little difference between its channels) is named among the neutrals only. */
fun colourName(rgb: Int): String {
    val channels = listOf(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255)
    val grey = channels.max() - channels.min() < 24
    return COLOURS.filter { !grey || it.first[0] in NEUTRALS }.minBy { distance(it.second, rgb) }.first[0]
}
private val NEUTRALS = setOf("黑色", "深灰", "灰色", "浅灰", "白色")
fun mix(a: Int, b: Int, t: Double): Int {
    fun ch(s: Int) = ((a shr s and 255) * (1 - t) + (b shr s and 255) * t).roundToInt().coerceIn(0, 255)
    return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}

/** The object in a photo, measured on a copy scaled to at most 200 px. */
class Look(val img: BufferedImage, val px: IntArray, val mask: BooleanArray, val box: Rectangle, val bodyTop: Int, val background: Int,
           val colours: List<Pair<Int, Double>>, val contrast: Double) {
    val w = img.width
    val h = img.height
    val bodyHeight: Int get() = box.y + box.height - bodyTop
    /** Body height per width. */
    val aspect: Double get() = bodyHeight.toDouble() / box.width
    /** Share of the object's height taken by thin parts above the body (handles, a strap). */
    val above: Double get() = (bodyTop - box.y).toDouble() / box.height
    fun fg(x: Int, y: Int) = x in 0 until w && y in 0 until h && mask[y * w + x]

    /** The first row of a column below which the column is mostly object (thin handles are skipped). */
    private fun topEdge(x: Int): Int {
        val bottom = box.y + box.height
        var count = 0
        var edge = bottom
        for (y in bottom - 1 downTo box.y) { if (fg(x, y)) count++; if (count >= 0.9 * (bottom - y)) edge = y }
        return edge
    }
    /** The median top edge over a band of columns (from..to per cent of the width), so thin handles do not count. */
    private fun edge(from: Int, to: Int) = (box.x + box.width * from / 100..box.x + box.width * to / 100).map(::topEdge).sorted().let { it[it.size / 2] }
    /** How far the top edge dips in the middle, per body height (positive = dipped, as a hobo or crescent). */
    val dip: Double get() = (edge(40, 60) - (edge(5, 25) + edge(75, 95)) / 2.0) / max(1, bodyHeight)
    private fun rowWidth(y: Int) = (box.x until box.x + box.width).count { fg(it, y) }
    /** Width near the top of the body per width near its bottom (below 1 = narrower at the top). */
    val taper: Double get() = rowWidth(bodyTop + bodyHeight / 10).toDouble() / max(1, rowWidth(bodyTop + bodyHeight * 9 / 10))
    val main: Int get() = colours.firstOrNull()?.first ?: background

    /** A 4×4×4 colour histogram of the object, for comparing two photos. */
    fun histogram(): DoubleArray {
        val hist = DoubleArray(64)
        var n = 0
        for (i in px.indices) if (mask[i]) { val c = px[i]; hist[(c shr 22 and 3) * 16 + (c shr 14 and 3) * 4 + (c shr 6 and 3)]++; n++ }
        return hist.map { it / max(1, n) }.toDoubleArray()
    }
}

fun similarity(a: Look, b: Look): Double = a.histogram().zip(b.histogram().toList()).sumOf { (x, y) -> min(x, y) }

fun look(source: BufferedImage): Look {
    val f = max(1.0, max(source.width, source.height) / 200.0)
    val w = max(1, (source.width / f).roundToInt()); val h = max(1, (source.height / f).roundToInt())
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        color = Color.WHITE; fillRect(0, 0, w, h); drawImage(source, 0, 0, w, h, null); dispose()
    }
    val px = img.getRGB(0, 0, w, h, null, 0, w).map { it and 0xFFFFFF }.toIntArray()
    val border = (0 until w).flatMap { listOf(px[it], px[(h - 1) * w + it]) } + (0 until h).flatMap { listOf(px[it * w], px[it * w + w - 1]) }
    fun median(shift: Int) = border.map { it shr shift and 255 }.sorted()[border.size / 2]
    val background = (median(16) shl 16) or (median(8) shl 8) or median(0)
    var mask = BooleanArray(w * h) { distance(px[it], background) > 48 }
    var share = mask.count { it }.toDouble() / mask.size
    if (share < 0.01 || share > 0.97) { mask = BooleanArray(w * h) { true }; share = 1.0 }
    val rows = (0 until h).filter { y -> (0 until w).count { mask[y * w + it] } >= max(1, w / 50) }
    val cols = (0 until w).filter { x -> (0 until h).count { mask[it * w + x] } >= max(1, h / 50) }
    val box = if (rows.isEmpty() || cols.isEmpty()) Rectangle(0, 0, w, h) else Rectangle(cols.first(), rows.first(), cols.last() - cols.first() + 1, rows.last() - rows.first() + 1)
    val bodyTop = (box.y until box.y + box.height).firstOrNull { y -> (box.x until box.x + box.width).count { mask[y * w + it] } >= 0.55 * box.width } ?: box.y
    val buckets = HashMap<Int, LongArray>()
    var total = 0
    var far = 0.0
    for (y in box.y until box.y + box.height) for (x in box.x until box.x + box.width) {
        val i = y * w + x
        if (!mask[i]) continue
        val c = px[i]
        val b = buckets.getOrPut((c shr 20 and 15) shl 8 or (c shr 12 and 15 shl 4) or (c shr 4 and 15)) { LongArray(4) }
        b[0]++; b[1] += (c shr 16 and 255).toLong(); b[2] += (c shr 8 and 255).toLong(); b[3] += (c and 255).toLong()
        total++; far += distance(c, background)
    }
    val colours = mutableListOf<Pair<Int, Double>>()
    for (b in buckets.values.sortedByDescending { it[0] }) {
        val rgb = ((b[1] / b[0]).toInt() shl 16) or ((b[2] / b[0]).toInt() shl 8) or (b[3] / b[0]).toInt()
        val near = colours.indexOfFirst { distance(it.first, rgb) < 40 }
        if (near >= 0) colours[near] = colours[near].first to colours[near].second + b[0].toDouble() / total
        else if (colours.size < 4) colours += rgb to b[0].toDouble() / total
    }
    val contrast = if (share >= 1.0) 0.0 else far / max(1, total) / 441.0
    return Look(img, px, mask, box, bodyTop, background, colours.sortedByDescending { it.second }, contrast)
}

/**
 * A repeating pattern inside the body: the autocorrelation of the luminance along rows of the central crop. Null for
 * a plain surface. `widthMm` scales the repeat from pixels to millimetres.
 */
fun textureSample(l: Look, index: Int, widthMm: Double): JsonObject? {
    val cw = l.box.width * 2 / 5; val ch = l.bodyHeight * 2 / 5
    if (cw < 16 || ch < 12) return null
    val cx = l.box.x + (l.box.width - cw) / 2; val cy = l.bodyTop + (l.bodyHeight - ch) / 2
    val lum = Array(ch) { y -> DoubleArray(cw) { x -> luminance(l.px[(cy + y) * l.w + cx + x]) } }
    val mean = lum.sumOf { it.sum() } / (cw * ch)
    val variance = lum.sumOf { row -> row.sumOf { (it - mean) * (it - mean) } } / (cw * ch)
    if (sqrt(variance) < 10) return null
    fun corr(lag: Int) = lum.sumOf { row -> (0 until cw - lag).sumOf { (row[it] - mean) * (row[it + lag] - mean) } } / ((cw - lag) * ch * variance)
    val lags = (2..cw / 2).map { it to corr(it) }
    val firstLow = lags.indexOfFirst { it.second < 0.2 }.takeIf { it >= 0 } ?: return null
    val (period, peak) = lags.drop(firstLow).maxBy { it.second }
    if (peak < 0.3) return null
    return obj("imageIndex" to index, "crop" to listOf(cx.toDouble() / l.w, cy.toDouble() / l.h, cw.toDouble() / l.w, ch.toDouble() / l.h),
        "repeatMm" to (period.toDouble() / l.box.width * widthMm).roundToInt().coerceAtLeast(1).toDouble(), "confidence" to (peak.coerceIn(0.0, 1.0) * 100).roundToInt() / 100.0)
}

class Rendered(val jpeg: ByteArray, val placed: Rectangle, val look: Look)

/** An AI image made from a reference: the object cut from the reference's background, set into a scene of [kind]. */
fun renderScene(reference: ByteArray, kind: String, note: String?, index: Int): Rendered {
    val source = decodeImage(reference) ?: throw JobFailure("REFERENCE_UNREADABLE", "参考图无法读取")
    val l = look(source)
    val size = 768
    val out = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    val main = l.main
    val accent = mix(0xFFFFFF - main, 0x808080, 0.35)
    // A warmer or cooler scene when the note asks for it.
    val warm = note?.let { n -> listOf("暖", "温馨", "秋", "warm").any { it in n } } == true
    val cool = note?.let { n -> listOf("冷", "清爽", "夏", "cool").any { it in n } } == true
    val wall = when { warm -> 0xEAD9C2; cool -> 0xDCE6EC; else -> 0xECE6DC }
    fun paint(top: Int, bottom: Int, y0: Int, y1: Int) { g.paint = GradientPaint(0f, y0.toFloat(), Color(top), 0f, y1.toFloat(), Color(bottom)); g.fillRect(0, y0, size, y1 - y0) }
    val scale: Double
    val anchorX: Int
    val floorY: Int
    when (kind) {
        "marketing" -> {
            g.paint = GradientPaint(0f, 0f, Color(mix(main, 0xFFFFFF, 0.75)), size.toFloat(), size.toFloat(), Color(mix(accent, 0xFFFFFF, 0.3)))
            g.fillRect(0, 0, size, size)
            g.color = Color(accent); g.fill(Ellipse2D.Double(size * 0.55, size * 0.08, size * 0.38, size * 0.38))
            scale = 0.56; anchorX = size * 2 / 5; floorY = size * 85 / 100
        }
        "lifestyle" -> {
            paint(wall, mix(wall, 0x000000, 0.12), 0, size * 64 / 100)
            g.color = Color(mix(wall, 0xFFFFFF, 0.6)); g.fillRect(size * 60 / 100, size * 8 / 100, size * 28 / 100, size * 40 / 100)
            paint(0xA0764F, 0x7A5638, size * 64 / 100, size)
            g.color = Color(0x6E4C31); g.stroke = BasicStroke(2f)
            for (k in 1..5) g.drawLine(0, size * 64 / 100 + k * 45, size, size * 64 / 100 + k * 45 - 12)
            scale = 0.5; anchorX = size * 2 / 5; floorY = size * 80 / 100
        }
        "model" -> {
            paint(wall, mix(wall, 0x000000, 0.2), 0, size)
            val cloth = if (luminance(main) > 128) 0x2B2B2B else 0xE8E2D6
            g.color = Color(0xD9B08C); g.fill(Ellipse2D.Double(size * 0.42, size * 0.06, size * 0.16, size * 0.2))
            g.color = Color(cloth); g.fill(RoundRectangle2D.Double(size * 0.33, size * 0.25, size * 0.34, size * 0.75, 90.0, 90.0))
            scale = 0.36; anchorX = size * 62 / 100; floorY = size * 78 / 100
        }
        else -> {
            g.color = Color(0xF5F5F3); g.fillRect(0, 0, size, size)
            scale = 0.62; anchorX = size / 2; floorY = size * 84 / 100
        }
    }
    val grow = scale * (1 - 0.12 * index)
    val f = grow * size / max(l.box.width, l.box.height)
    val pw = (l.box.width * f).roundToInt(); val ph = (l.box.height * f).roundToInt()
    val placed = Rectangle(anchorX - pw / 2 + index * size / 12, floorY - ph, pw, ph)
    g.color = Color(0, 0, 0, 46); g.fill(Ellipse2D.Double(placed.x + pw * 0.05, floorY - ph * 0.04, pw * 0.9, ph * 0.1))
    g.dispose()
    for (y in 0 until ph) for (x in 0 until pw) {
        val sx = l.box.x + (x / f).toInt(); val sy = l.box.y + (y / f).toInt()
        if (!l.fg(sx, sy)) continue
        val tx = placed.x + x; val ty = placed.y + y
        if (tx in 0 until size && ty in 0 until size) {
            // Sample the full-size reference for detail.
            val ox = ((sx + 0.5) * source.width / l.w).toInt().coerceIn(0, source.width - 1)
            val oy = ((sy + 0.5) * source.height / l.h).toInt().coerceIn(0, source.height - 1)
            out.setRGB(tx, ty, source.getRGB(ox, oy))
        }
    }
    return Rendered(jpeg(out), placed, l)
}

fun jpeg(img: BufferedImage, quality: Float = 0.9f): ByteArray {
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    val bytes = ByteArrayOutputStream()
    ImageIO.createImageOutputStream(bytes).use { stream ->
        writer.output = stream
        val param = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = quality }
        writer.write(null, IIOImage(img, null, null), param)
        writer.dispose()
    }
    return bytes.toByteArray()
}

/** Checks the rendered image against its reference: the object's main colour and its proportions, re-measured. */
fun fidelity(reference: ByteArray, r: Rendered): JsonObject {
    val out = decodeImage(r.jpeg)!!
    val l = r.look
    var sum = LongArray(3); var n = 0
    for (y in 0 until r.placed.height) for (x in 0 until r.placed.width) {
        val sx = l.box.x + x * l.box.width / max(1, r.placed.width); val sy = l.box.y + y * l.box.height / max(1, r.placed.height)
        val tx = r.placed.x + x; val ty = r.placed.y + y
        if (!l.fg(sx, sy) || tx !in 0 until out.width || ty !in 0 until out.height || distance(l.px[sy * l.w + sx], l.main) > 40) continue
        val c = out.getRGB(tx, ty); sum[0] += (c shr 16 and 255).toLong(); sum[1] += (c shr 8 and 255).toLong(); sum[2] += (c and 255).toLong(); n++
    }
    val seen = if (n == 0) null else ((sum[0] / n).toInt() shl 16) or ((sum[1] / n).toInt() shl 8) or (sum[2] / n).toInt()
    val colourOk = seen != null && distance(seen, l.main) < 30
    val ratio = r.placed.height.toDouble() / max(1, r.placed.width)
    val shapeOk = abs(ratio / (l.box.height.toDouble() / l.box.width) - 1) < 0.05 && decodeImage(reference) != null
    val aspects = listOf(
        obj("aspect" to "color", "label" to "主色", "status" to if (colourOk) "match" else "mismatch", "observed" to (seen?.let { "${colourName(it)} ${hex(it)}" } ?: "看不到包身")),
        obj("aspect" to "silhouette", "label" to "轮廓比例", "status" to if (shapeOk) "match" else "mismatch", "observed" to "高宽比 %.2f".format(ratio)),
    )
    return obj("verdict" to if (colourOk && shapeOk) "pass" else "fail", "aspects" to aspects)
}
