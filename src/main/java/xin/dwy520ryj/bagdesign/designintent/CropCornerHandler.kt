/*
 * Builds a handler that drags one crop corner: each pixel delta is scaled to a fraction of box and
 * passed to corner.moved, and the new rectangle is stored and sent to onPreview as a list.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun cropCornerHandler(
    rectState: MutableState<Rect>,
    corner: CropCorner,
    box: Rect,
    onPreview: (List<Double>) -> Unit,
): PointerInputEventHandler = PointerInputEventHandler {
    // This is the base for the next delta. It is refreshed at drag start and after every event,
    // because each dragAmount covers only the movement since the last event.
    var cropAtDragStart = rectState.value
    detectDragGestures(
        onDragStart = { cropAtDragStart = rectState.value },
        onDrag = { change, dragAmount ->
            change.consume()
            rectState.value = corner.moved(
                cropAtDragStart,
                Offset(
                    dragAmount.x / box.width,
                    dragAmount.y / box.height,
                ),
            )
            cropAtDragStart = rectState.value
            onPreview(rectState.value.list())
        },
    )
}
