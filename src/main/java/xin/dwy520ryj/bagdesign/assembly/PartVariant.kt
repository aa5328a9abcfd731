/*
 * Describes one saved bag-part variant and checks its parameters against the recipe schema held by
 * PartLibrary. It also builds the closure-button outline in unit coordinates and draws a 160×160
 * preview that can be encoded as a JPEG. validate works on its own, while image relies on outline
 * for flap buttons, and jpeg wraps image. Any rule failure is raised as PartLibraryFailure with a
 * message meant for display.
 */
package xin.dwy520ryj.bagdesign.assembly

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * parameters holds the raw JSON values keyed by schema property name; key also serves as the
 * identity returned by getId.
 */
@Serializable
data class PartVariant(
    val key: String,
    val title: String,
    val part: String,
    val featureKey: String,
    val description: String,
    val parameters: Map<String, JSONValue>,
    val source: String? = null,
) {
    fun getId(): String = key
    /**
     * A flap button has no schema section of its own, so it reads its rules from the flap section.
     */
    val recipePart: String get() = if (part == "flap-button") "flap" else part

    /**
     * Walks the schema through properties → partParameters → properties → part → properties. For
     * flap-button only keys starting with "button" are kept. A missing step gives an empty map,
     * and then validate rejects every parameter.
     */
    val rules: Map<String, JSONValue> get() =
        PartLibrary.recipeSchema["properties"]
            ?.get("partParameters")?.get("properties")
            ?.get(recipePart)?.get("properties")
            ?.let { it as? JSONValue.Obj }?.value
            ?.let { if (part == "flap-button") it.filterKeys { key -> key.startsWith("button") } else it } ?: emptyMap()

    @Throws(PartLibraryFailure::class)
    fun validate() {
        val clean = title.trim()
        // The emptiness test uses the trimmed title, but the 40-character limit counts the
        // untrimmed title.
        if (clean.isEmpty() || title.length > 40 || title.contains("\n") || description.length > 200) {
            throw PartLibraryFailure("名称需为 1–40 个字，特征描述最多 200 个字")
        }
        for ((k, value) in parameters) {
            // Any parameter key without a schema rule is rejected rather than ignored.
            val rule = rules[k] ?: throw PartLibraryFailure("部件参数不支持：${label(k)}")
            // An enum rule wins over a type rule: the value must equal one of the listed options,
            // and no range check follows.
            val options = (rule["enum"] as? JSONValue.Arr)?.value
            if (options != null) {
                if (value !in options) throw PartLibraryFailure("${label(k)}选项无效")
                continue
            }
            if (rule["type"]?.stringValue == "number") {
                val n = value.doubleValue
                // A missing bound leaves that side open. A null, NaN or infinite value always
                // fails.
                val min = rule["minimum"]?.doubleValue ?: Double.NEGATIVE_INFINITY
                val max = rule["maximum"]?.doubleValue ?: Double.POSITIVE_INFINITY
                if (n == null || !n.isFinite() || n < min || n > max) throw PartLibraryFailure("${label(k)}超出可做范围")
            } else if (value.stringValue == null) throw PartLibraryFailure("部件参数格式无效")
        }
        // A missing button value is null, which is not in the list, so a flap button without snap
        // or magnet fails.
        if (part == "flap-button" && parameters["button"]?.stringValue !in listOf("snap", "magnet")) {
            throw PartLibraryFailure("请选择按扣或磁吸扣")
        }
        val min = parameters["strapMinLength"]?.doubleValue
        val max = parameters["strapMaxLength"]?.doubleValue
        // The lengths are only compared when both are present.
        if (min != null && max != null && min > max) throw PartLibraryFailure("最短带长不能大于最长带长")

        parameters["buttonOutline"]?.stringValue?.takeIf { it.isNotEmpty() }?.let { raw ->
            val points = runCatching { BridgeCoding.json.decodeFromString<List<List<Double>>>(raw) }.getOrNull()
                ?: throw PartLibraryFailure("扣子轮廓数据无效")
            validateOutline(points)
            // A non-empty drawn outline ends validation here, so the custom-shape check below only
            // runs when no outline was supplied.
            return
        }
        if (parameters["buttonShape"]?.stringValue == "custom") throw PartLibraryFailure("请绘制扣子轮廓")
    }

    // Button outline in unit coordinates (-0.5..0.5): the custom drawing if valid, otherwise a generated shape.
    val outline: List<List<Double>> get() {
        val shape = parameters["buttonShape"]?.stringValue ?: "round"
        // If the custom outline fails to decode, or is absent, the shape falls through to the
        // 40-point circle.
        if (shape == "custom") parameters["buttonOutline"]?.stringValue?.let { raw ->
            runCatching { BridgeCoding.json.decodeFromString<List<List<Double>>>(raw) }.getOrNull()?.let { return it }
        }
        if (shape == "rectangle") return listOf(listOf(-.5, -.5), listOf(.5, -.5), listOf(.5, .5), listOf(-.5, .5))
        // The star uses 10 points and every other shape uses 40. Each starts at the top (angle +
        // π/2); for example, star index 0 is (0, .5).
        return List(if (shape == "star") 10 else 40) { index ->
            val angle = Math.PI * 2 * index / (if (shape == "star") 10 else 40)
            when (shape) {
                "heart" -> listOf(sin(angle).pow(3) / 2, (13 * cos(angle) - 5 * cos(2 * angle) - 2 * cos(3 * angle) - cos(4 * angle) + 2.5) / 29)
                "star" -> (angle + Math.PI / 2).let { listOf((if (index and 1 == 0) .5 else .22) * cos(it), (if (index and 1 == 0) .5 else .22) * sin(it)) }
                else -> listOf(.5 * cos(angle + Math.PI / 2), .5 * sin(angle + Math.PI / 2))
            }
        }
    }

    fun image(): Bitmap {
        val bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.DKGRAY }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.DKGRAY }
        if (part == "flap-button") {
            val w = parameters["buttonWidth"]?.doubleValue ?: 14.0
            val h = parameters["buttonHeight"]?.doubleValue ?: 14.0
            // Fits the longer side into 116 px around centre 80. For example, with w=20 and h=10
            // the scale is 5.8, so x spans ±58 px.
            val scale = 116 / max(w, h)
            val path = Path()
            outline.forEachIndexed { i, p ->
                val x = (80 + p[0] * w * scale).toFloat(); val y = (80 - p[1] * h * scale).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close(); canvas.drawPath(path, fill); return bitmap
        }
        if (part in listOf("top-handles", "single-handle", "wrist-strap", "backpack-straps")) {
            val count = if (part in listOf("top-handles", "backpack-straps")) 2 else 1
            repeat(count) { index ->
                val x = index * 24.0 - (count - 1) * 12
                val drop = parameters["handleDrop"]?.doubleValue ?: 120.0
                val width = parameters["handleWidth"]?.doubleValue ?: 20.0
                // A lower drop draws a wider loop. With the default 120 mm drop, 12 000/120 = 100
                // px, the upper clamp.
                val diameter = max(24.0, min(100.0, 12_000 / drop))
                // With defaults, 20·116/120 ≈ 19.3, which is clamped to 16 px.
                stroke.strokeWidth = max(4.0, min(16.0, width * 116 / drop)).toFloat()
                canvas.drawOval(RectF((80 - diameter / 2 + x).toFloat(), 22f, (80 + diameter / 2 + x).toFloat(), 138f), stroke)
            }
            return bitmap
        }
        if (part in listOf("shoulder-strap", "waist-strap", "top-zipper", "drawstring")) {
            // Takes the first length present, in the order strapMaxLength, strapLength, length.
            // Defaults give 25·156/1100 ≈ 3.5 px of stroke.
            val length = parameters["strapMaxLength"]?.doubleValue ?: parameters["strapLength"]?.doubleValue ?: parameters["length"]?.doubleValue ?: 1100.0
            val width = parameters["strapWidth"]?.doubleValue ?: 25.0
            stroke.strokeWidth = max(3.0, min(15.0, width * 156 / length)).toFloat()
            canvas.drawLine(25f, 25f, 135f, 135f, stroke)
            return bitmap
        }
        val width = parameters["width"]?.doubleValue ?: 180.0
        val height = parameters["height"]?.doubleValue ?: (if (part == "flap") 130.0 else 100.0)
        // With defaults of 180×100, the scale is 116/180 ≈ 0.644, so the half-sizes are 58 and ≈32
        // px.
        val scale = 116 / max(width, height)
        val w = width * scale / 2; val h = height * scale / 2
        canvas.drawRoundRect(RectF((80 - w).toFloat(), (80 - h).toFloat(), (80 + w).toFloat(), (80 + h).toFloat()), if (part == "logo") 0f else 12f, if (part == "logo") 0f else 12f, fill)
        return bitmap
    }

    /**
     * quality is passed straight to Bitmap.compress, which accepts 0–100.
     */
    fun jpeg(quality: Int = 75): ByteArray = ByteArrayOutputStream().use { out ->
        image().compress(Bitmap.CompressFormat.JPEG, quality, out)
        out.toByteArray()
    }

    companion object {
        /**
         * Covers both parameter keys and enum option values, so the same lookup names fields and
         * options.
         */
        fun label(key: String): String = when (key) {
            "button" -> "闭合方式"; "buttonShape" -> "扣子造型"; "buttonWidth" -> "扣子宽度"; "buttonHeight" -> "扣子高度"
            "buttonThickness" -> "扣子厚度"; "buttonOutline" -> "扣子轮廓"; "coverage" -> "翻盖长度比例"; "widthRatio" -> "宽度比例"
            "roundness" -> "圆角比例"; "handleDrop" -> "提手垂高"; "handleWidth" -> "提手宽度"; "handleSpacingRatio" -> "提手间距比例"
            "strapWidth" -> "带宽"; "length" -> "带长"; "width" -> "宽度"; "height" -> "高度"; "topOffset" -> "距顶部"
            "horizontalOffset" -> "水平偏移"; "alignment" -> "对齐"; "anchor" -> "位置"; "left" -> "左侧"; "right" -> "右侧"
            "center" -> "居中"; "free" -> "自由"; "top-center" -> "顶部居中"; "bottom-center" -> "底部居中"; "snap" -> "按扣"
            "magnet" -> "磁吸扣"; "none" -> "无扣子"; "round" -> "圆形"; "heart" -> "爱心"; "star" -> "星形"; "oval" -> "椭圆"; "rectangle" -> "矩形"; "custom" -> "自定义"
            // The strap lengths (strapMinLength, strapMaxLength) take the parts panel's copy.
            else -> DisplayName.label(AssemblyCopy.item(key))
        }

        // Checks point count and bounds, then rejects coincident neighbours, self-intersecting edges and near-zero area.
        @Throws(PartLibraryFailure::class)
        fun validateOutline(points: List<List<Double>>) {
            // The !(… <= .50001) form also rejects NaN coordinates. The small tolerance admits
            // rounding at the ±0.5 edge.
            if (points.size !in 3..64 || points.any { it.size != 2 || !(abs(it[0]) <= .50001) || !(abs(it[1]) <= .50001) }) throw PartLibraryFailure("轮廓需有 3–64 个点，坐标不能超出边界")
            // This is the z component of (b−a)×(c−a). Its sign tells which side of line ab point c
            // lies on.
            fun cross(a: List<Double>, b: List<Double>, c: List<Double>) = (b[0]-a[0])*(c[1]-a[1]) - (b[1]-a[1])*(c[0]-a[0])
            var area = 0.0
            for (i in points.indices) {
                val a = points[i]; val b = points[(i + 1) % points.size]
                // The modulo wraps the last point back to the first, so the closing edge is
                // checked too.
                if (abs(a[0]-b[0]) + abs(a[1]-b[1]) < .0001) throw PartLibraryFailure("轮廓有重合点")
                // This is the shoelace sum, equal to twice the signed area. A full unit square
                // sums to 2.
                area += a[0] * b[1] - b[0] * a[1]
                // Only non-adjacent edges are tested for crossing.
                for (j in i + 2 until points.size) {
                    // Edge 0 and the last edge share point 0, so they count as adjacent.
                    if (i == 0 && j == points.size - 1) continue
                    val c = points[j]; val d = points[(j + 1) % points.size]
                    val c1 = cross(a, b, c); val c2 = cross(a, b, d); val c3 = cross(c, d, a); val c4 = cross(c, d, b)
                    // Bounding boxes must overlap and each edge must straddle the other's line.
                    // Because the test uses <= 0, touching or collinear contact also counts as
                    // crossing.
                    if (max(a[0], b[0]) >= min(c[0], d[0]) && max(c[0], d[0]) >= min(a[0], b[0]) &&
                        max(a[1], b[1]) >= min(c[1], d[1]) && max(c[1], d[1]) >= min(a[1], b[1]) && c1 * c2 <= 0 && c3 * c4 <= 0) throw PartLibraryFailure("轮廓不能交叉")
                }
            }
            // The threshold on the doubled sum means the real area must reach 0.0001 of the unit
            // square.
            if (abs(area) < .0002) throw PartLibraryFailure("轮廓面积过小")
        }
    }
}
