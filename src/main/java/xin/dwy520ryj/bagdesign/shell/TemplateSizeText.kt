/*
 * Formats a size map as width × height × depth in millimetres. Missing values fall back to width,
 * top width or 0, and top and bottom widths that differ print as top/bottom.
 */
package xin.dwy520ryj.bagdesign.shell

import kotlin.math.abs
import kotlin.math.round

object TemplateSizeText {
    fun text(sizes: Map<String, Double>): String {
        val top = sizes["topWidth"] ?: sizes["width"] ?: 0.0
        val bottom = sizes["bottomWidth"] ?: sizes["width"] ?: top
        val width = if (abs(top - bottom) < 0.01) mm(top) else "${mm(top)}/${mm(bottom)}"
        val height = mm(sizes["height"] ?: 0.0)
        val depth = mm(sizes["depth"] ?: 0.0)
        return "$width × $height × $depth mm"
    }

    fun mm(value: Double): String {
        val rounded = round(value)
        // Values within 0.01 of a whole number print as integers, e.g. 120.004 gives 120. Others
        // keep one decimal in the default locale.
        return if (abs(value - rounded) < 0.01) rounded.toInt().toString() else "%.1f".format(value)
    }
}
