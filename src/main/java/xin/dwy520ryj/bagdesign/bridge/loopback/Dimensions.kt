/*
 * Holds one bag's mutable shape measurements with defaults, where the top and bottom widths can
 * override the base width.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

internal data class Dimensions(
    var width: Double = 380.0,
    var height: Double = 300.0,
    var depth: Double = 120.0,
    var roundness: Double = 0.15,
    var cornerRadius: Double = 0.0,
    var handleDrop: Double = 230.0,
    var sizePreset: String = "M",
    var presetStatus: String = "applied",
    var topWidth: Double? = null,
    var bottomWidth: Double? = null,
    var topTaper: Double = 0.0,
    var topCornerRadius: Double = 0.0,
    var topCurve: Double = 0.0,
    var bottomCurve: Double = 0.0,
    var sideCurve: Double = 0.0
) {
    val top: Double get() = topWidth ?: width
    /**
     * Bottom falls back to topWidth before width, so width 380 with only topWidth 300 gives top
     * 300 and bottom 300.
     */
    val bottom: Double get() = bottomWidth ?: topWidth ?: width
}
