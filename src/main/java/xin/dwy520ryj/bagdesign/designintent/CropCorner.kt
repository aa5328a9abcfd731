/*
 * Describes the four corners of a normalized crop frame: pointIn locates a corner's handle, and
 * moved returns the frame after that corner is dragged from a base frame.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.ui.geometry.Offset

internal enum class CropCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    fun pointIn(frame: Rect): Offset = when (this) {
        TOP_LEFT -> Offset(frame.left, frame.top)
        TOP_RIGHT -> Offset(frame.right, frame.top)
        BOTTOM_LEFT -> Offset(frame.left, frame.bottom)
        BOTTOM_RIGHT -> Offset(frame.right, frame.bottom)
    }

    // Moves this corner by delta, then keeps the frame inside 0..1 with a minimum edge length.
    fun moved(base: Rect, delta: Offset): Rect {
        val minSize = 0.05f
        var left = base.left
        var top = base.top
        var right = base.right
        var bottom = base.bottom
        when (this) {
            TOP_LEFT -> {
                left += delta.x
                top += delta.y
            }
            TOP_RIGHT -> {
                right += delta.x
                top += delta.y
            }
            BOTTOM_LEFT -> {
                left += delta.x
                bottom += delta.y
            }
            BOTTOM_RIGHT -> {
                right += delta.x
                bottom += delta.y
            }
        }
        // Each bound comes from the base frame's opposite edge, so the dragged edge stops minSize
        // short of it; for example, base left 0.2, right 0.5 and a TOP_LEFT delta.x of 0.4 give
        // left 0.6, which is clamped to 0.45. coerceIn throws if base.right is below minSize or
        // base.left is above 1 minus minSize.
        return Rect(
            left = left.coerceIn(0f, base.right - minSize),
            top = top.coerceIn(0f, base.bottom - minSize),
            right = right.coerceIn(base.left + minSize, 1f),
            bottom = bottom.coerceIn(base.top + minSize, 1f),
        )
    }
}
