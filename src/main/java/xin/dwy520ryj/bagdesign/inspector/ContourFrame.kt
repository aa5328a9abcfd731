/*
 * Converts between millimetre shape coordinates and view pixels, with y flipped so that larger
 * millimetre y is drawn higher. fit picks a scale and origin that centre the outline and control
 * points in the view; view and millimetres are exact inverses under that frame.
 */
package xin.dwy520ryj.bagdesign.inspector

import androidx.compose.ui.geometry.Offset
import kotlin.math.max
import kotlin.math.min

data class ContourFrame(
    val scale: Double,
    val originX: Double,
    val originY: Double,
) {
    fun view(x: Double, y: Double): Offset =
        Offset(x = (originX + x * scale).toFloat(), y = (originY - y * scale).toFloat())

    fun millimetres(point: Offset): ShapePanelState.Point =
        ShapePanelState.Point(
            x = (point.x.toDouble() - originX) / scale,
            y = (originY - point.y.toDouble()) / scale,
        )

    companion object {
        // The scale is the smaller axis ratio, so both axes fit. For example, a 200×100 mm shape
        // in a 456×356 view with padding 28 gives min(400/200, 300/100) = 2.0. A zero-size view or
        // no points gives scale 1 at the view centre.
        fun fit(state: ShapePanelState, width: Float, height: Float, padding: Double = 28.0): ContourFrame {
            val xs = state.outline.map { it.x } + state.controlPoints.map { it.x }
            val ys = state.outline.map { it.y } + state.controlPoints.map { it.y }
            if (width <= 0f || height <= 0f) {
                return ContourFrame(scale = 1.0, originX = width / 2.0, originY = height / 2.0)
            }
            val minimumX = xs.minOrNull() ?: return ContourFrame(1.0, width / 2.0, height / 2.0)
            val maximumX = xs.maxOrNull() ?: return ContourFrame(1.0, width / 2.0, height / 2.0)
            val minimumY = ys.minOrNull() ?: return ContourFrame(1.0, width / 2.0, height / 2.0)
            val maximumY = ys.maxOrNull() ?: return ContourFrame(1.0, width / 2.0, height / 2.0)
            // Spans are at least 1 mm, so a single point or a flat line never divides by zero.
            val spanX = max(maximumX - minimumX, 1.0)
            val spanY = max(maximumY - minimumY, 1.0)
            val scale = min((width.toDouble() - 2.0 * padding) / spanX, (height.toDouble() - 2.0 * padding) / spanY)
            return ContourFrame(
                scale = scale,
                originX = width.toDouble() / 2.0 - (minimumX + maximumX) / 2.0 * scale,
                originY = height.toDouble() / 2.0 + (minimumY + maximumY) / 2.0 * scale,
            )
        }

        // For normal and bisector, the dot product is the signed distance along direction when
        // direction has unit length, so the target moves onto that line through start. With no
        // direction, or an unknown axis, target is returned unchanged.
        fun constrain(target: ShapePanelState.Point, start: ShapePanelState.ControlPoint): ShapePanelState.Point =
            when (start.axis) {
                "x" -> ShapePanelState.Point(target.x, start.y)
                "y" -> ShapePanelState.Point(start.x, target.y)
                "normal", "bisector" -> start.direction?.let { direction ->
                    val scale = (target.x - start.x) * direction.x + (target.y - start.y) * direction.y
                    ShapePanelState.Point(start.x + direction.x * scale, start.y + direction.y * scale)
                } ?: target
                else -> target
            }
    }
}
