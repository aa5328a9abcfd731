/*
 * Converts between normalized crop lists [x,y,w,h] and Float edge coordinates.
 */
package xin.dwy520ryj.bagdesign.designintent

/** [x,y,w,h] ↔ left/top/right/bottom 的矩形；缺项时 x/y 取 0、w/h 取 1。 */
internal data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * For example, [0.25, 0.25, 0.5] has no h, so h defaults to 1, giving right 0.75 and bottom
     * 1.25.
     */
    constructor(list: List<Double>) : this(
        list.getOrElse(0) { 0.0 }.toFloat(), list.getOrElse(1) { 0.0 }.toFloat(),
        list.getOrElse(0) { 0.0 }.toFloat() + list.getOrElse(2) { 1.0 }.toFloat(),
        list.getOrElse(1) { 0.0 }.toFloat() + list.getOrElse(3) { 1.0 }.toFloat())

    val width: Float get() = right - left
    val height: Float get() = bottom - top
    /**
     * Rebuilds [x,y,w,h] from the Float edges, so a round trip may not give back the exact
     * original doubles.
     */
    fun list(): List<Double> = listOf(left.toDouble(), top.toDouble(), width.toDouble(), height.toDouble())
}
