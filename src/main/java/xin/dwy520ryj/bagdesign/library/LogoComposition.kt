/*
 * Describes a logo as an ordered list of serializable layers and checks it against fixed limits.
 * validate walks the layers in order and throws LogoLibraryFailure at the first bad value. It
 * checks the layer count first, then each layer's kind-specific fields, colours, geometry and
 * opacity. The companion supplies the allowed ids, a two-layer starting logo, Chinese display
 * names and the hex parser that validation uses.
 */
package xin.dwy520ryj.bagdesign.library

import android.graphics.Color
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class LogoComposition(
    val layers: List<LogoLayer>,
) {
    // ----- 校验 -----
    @Throws(LogoLibraryFailure::class)
    fun validate() {
        // The count is checked before any layer, so 21 layers fail even if each is valid.
        if (layers.size > maxLayers) throw LogoLibraryFailure("图层最多 $maxLayers 个")

        for (layer in layers) {
            when (layer.kind) {
                "shape" -> {
                    // A null shape is rejected, like any id not among the eight in shapes.
                    if (layer.shape == null || layer.shape !in shapes)
                        throw LogoLibraryFailure("图形类型无效")
                }
                "text" -> {
                    val t = layer.text
                    // The length is counted in UTF-16 chars, so "LOGO" passes at 4, while empty
                    // text or 21 chars fails.
                    if (t == null || t.isEmpty() || t.length > 20)
                        throw LogoLibraryFailure("文字需为 1–20 个字")
                    val f = layer.font
                    // The font is optional: null passes, and only a non-null unknown name fails.
                    if (f != null && f !in fonts) throw LogoLibraryFailure("字体无效")
                }
                else -> throw LogoLibraryFailure("图层类型无效")
            }

            if (parseHexColor(layer.fill) == null) throw LogoLibraryFailure("颜色无效")
            layer.stroke?.let { if (parseHexColor(it) == null) throw LogoLibraryFailure("描边颜色无效") }
            layer.strokeWidth?.let {
                // The bounds are inclusive, so 0.0 and 0.1 pass and 0.11 fails.
                if (it < 0.0 || it > 0.1) throw LogoLibraryFailure("描边宽度无效")
            }

            // Center and size must each be two fractions; a center may sit on 0 or 1, but a size
            // must be above zero, and NaN fails the isFinite check.
            val centerOk = layer.center.size == 2 && layer.center.all { v -> v.isFinite() && v in 0.0..1.0 }
            val sizeOk = layer.size.size == 2 && layer.size.all { v -> v.isFinite() && v > 0.0 && v <= 1.0 }
            if (!centerOk || !sizeOk || !layer.rotation.isFinite())
                throw LogoLibraryFailure("图层位置无效")
            // Null opacity is skipped; otherwise 0.1 through 1.0 inclusive passes.
            layer.opacity?.let { if (it < 0.1 || it > 1.0) throw LogoLibraryFailure("不透明度无效") }
        }
    }

    companion object {
        const val maxLayers = 20
        val shapes = listOf("circle", "rectangle", "roundedRect", "triangle", "star", "heart", "hexagon", "ring")
        val fonts = listOf("sans", "serif", "rounded", "mono")

        // ----- 默认构图 -----
        fun default(): LogoComposition = LogoComposition(
            layers = listOf(
                LogoLayer(
                    id = UUID.randomUUID().toString(), kind = "shape", shape = "circle",
                    fill = "#8C5A2B", center = listOf(0.5, 0.5), size = listOf(0.72, 0.72),
                    rotation = 0.0,
                ),
                LogoLayer(
                    id = UUID.randomUUID().toString(), kind = "text", text = "LOGO",
                    font = "rounded", bold = true, fill = "#FFFFFF",
                    center = listOf(0.5, 0.5), size = listOf(0.5, 0.2),
                    rotation = 0.0,
                ),
            ),
        )

        // ----- 形状/字体中文短名 -----
        fun shapeName(shape: String): String = when (shape) {
            "circle" -> "圆形"
            "rectangle" -> "方形"
            "roundedRect" -> "圆角方形"
            "triangle" -> "三角形"
            "star" -> "星形"
            "heart" -> "爱心"
            "hexagon" -> "六边形"
            "ring" -> "圆环"
            else -> shape
        }

        /**
         * Unknown ids fall back to the id itself.
         */
        fun fontName(font: String): String = when (font) {
            "sans" -> "无衬线"
            "serif" -> "衬线"
            "rounded" -> "圆体"
            "mono" -> "等宽"
            else -> font
        }

        /**
         * Takes an optional '#' and exactly six hex digits, then masks out each byte. For example,
         * "#8C5A2B" gives r=140, g=90, b=43 as an opaque colour.
         */
        fun parseHexColor(hex: String): Int? {
            val s = if (hex.startsWith("#")) hex.substring(1) else hex
            if (s.length != 6) return null
            val rgb = s.toLongOrNull(16) ?: return null
            val r = ((rgb shr 16) and 0xFF).toInt()
            val g = ((rgb shr 8) and 0xFF).toInt()
            val b = (rgb and 0xFF).toInt()
            return Color.rgb(r, g, b)
        }
    }
}
