/*
 * Builds a handler that shifts the whole crop rectangle by each drag delta, keeping edges inside
 * the unit square with at least minCrop between opposite edges, and sends each result to
 * onPreview.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun cropDragHandler(
    box: Rect,
    minCrop: Float,
    onPreview: (List<Double>) -> Unit,
    rectState: MutableState<Rect>,
): PointerInputEventHandler = PointerInputEventHandler {
        detectDragGestures { change, drag ->
            change.consume()
            // Converts pixels to fractions: a 20 px drag on a 200 px wide box gives dx 0.1.
            val dx = drag.x / box.width
            val dy = drag.y / box.height
            rectState.value = rectState.value.let {
                Rect(
                    left = (it.left + dx).coerceIn(0f, it.right - minCrop),
                    top = (it.top + dy).coerceIn(0f, it.bottom - minCrop),
                    right = (it.right + dx).coerceIn(it.left + minCrop, 1f),
                    bottom = (it.bottom + dy).coerceIn(it.top + minCrop, 1f),
                )
            }
            onPreview(rectState.value.list())
        }
    }
