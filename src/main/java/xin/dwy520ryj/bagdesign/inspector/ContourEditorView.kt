/*
 * Draws a shape outline and its editable handles on a canvas, and turns a handle drag into
 * coordinate updates reported through the callbacks. When no drag is running, a ContourFrame is
 * fitted to the state and the box size. At drag start that frame is stored in `frozen`, so every
 * later projection and inverse projection uses the same mapping even if the outline changes. A
 * completed drag calls onBegin, then onMove for each movement, then onEnd. A cancelled drag only
 * clears the local state and does not call onEnd.
 */
package xin.dwy520ryj.bagdesign.inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import xin.dwy520ryj.bagdesign.shell.Theme

/** The Contour pane keeps its view frame frozen through a whole drag.
 * Every live preview is projected from that same frame. */
@Composable
fun ContourEditorView(
    state: ShapePanelState,
    onBegin: (String) -> Unit,
    onMove: (String, Double, Double) -> Unit,
    onEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds a frame only from drag start until the drag ends or is cancelled. While it is null,
    // the frame is recomputed from the state on each composition.
    var frozen by remember { mutableStateOf<ContourFrame?>(null) }
    // The control point captured at drag start. Its x and y stay fixed as the origin of the drag,
    // whatever the state later reports for that handle.
    var active by remember { mutableStateOf<ShapePanelState.ControlPoint?>(null) }
    // Last constrained position of the dragged handle, in the units ContourFrame.millimetres
    // returns. The active handle is drawn here instead of at its state position.
    var finger by remember { mutableStateOf<ShapePanelState.Point?>(null) }

    BoxWithConstraints(
        modifier
            .aspectRatio(1.15f)
            .testTag("contour.canvas")
    ) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        // A frozen frame takes precedence, so refitting to an outline that changes mid-drag cannot
        // shift the mapping under the finger.
        val frame = frozen ?: ContourFrame.fit(state, width, height)

        Canvas(Modifier.fillMaxSize()) {
            // With an empty outline nothing is drawn on the canvas, but the handles below are
            // still laid out.
            val first = state.outline.firstOrNull() ?: return@Canvas
            val path = Path().apply {
                val origin = frame.view(first.x, first.y)
                moveTo(origin.x, origin.y)
                state.outline.drop(1).forEach { point ->
                    val projected = frame.view(point.x, point.y)
                    lineTo(projected.x, projected.y)
                }
                // Joins the last outline point back to the first, so the fill covers the enclosed
                // area.
                close()
            }
            drawPath(path, Theme.accent.copy(alpha = 0.08f))
            drawPath(path, Theme.ink.copy(alpha = 0.8f), style = Stroke(1.5f))
        }

        // Handles moving along "xy" or "x" are drawn last, on top of the others.
        state.controlPoints
            .filter(ShapePanelState.ControlPoint::editable)
            .sortedBy { if (it.axis == "xy" || it.axis == "x") 1 else 0 }
            .forEach { point ->
                val basePoint = if (active?.handle == point.handle)
                    // Before the first onDrag, finger is still null, so the active handle falls
                    // back to its own coordinates.
                    finger ?: ShapePanelState.Point(point.x, point.y)
                else ShapePanelState.Point(point.x, point.y)
                // Uses the same frame the drag math uses, so a clamped finger position maps back
                // to the spot the constraint allows.
                val position = frame.view(basePoint.x, basePoint.y)
                val radius = if (point.axis == "xy" || point.axis == "x") 20.dp else 16.dp
                val radiusPx = with(LocalDensity.current) { radius.toPx() }
                // Lets the gesture coroutine, which is keyed only on handle and frame, read the
                // newest point without restarting detection.
                val currentPoint by rememberUpdatedState(point)

                Box(
                    modifier = Modifier
                        .offset {
                            // Centres the touch box on the projected point. The box is 16dp plus
                            // the radius wide, so half of that is subtracted. At radius 20dp and
                            // density 2, this is (40 + 32) / 2 = 36px up and left of the point.
                            IntOffset(
                                (position.x - (radiusPx + 16.dp.toPx()) / 2).toInt(),
                                (position.y - (radiusPx + 16.dp.toPx()) / 2).toInt()
                            )
                        }
                        .size(16.dp + radius)
                        .testTag("contour.${point.handle}"),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        Modifier
                            .size(radius)
                            .background(
                                if (active?.handle == point.handle) Theme.accent else Color.White,
                                CircleShape
                            )
                            .border(2.dp, Theme.accent, CircleShape)
                            .pointerInput(point.handle, frame) {
                                // Accumulates every drag delta since start. Each move is therefore
                                // computed from the captured start point plus the total offset,
                                // not from the last reported position.
                                var translation = Offset.Zero
                                // onMove receives values rounded to one decimal by rint(v * 10) /
                                // 10. For example, 12.347 gives 123.47, which rounds to 123,
                                // giving 12.3. finger keeps the unrounded clamped value.
                                detectDragGestures(
                                    onDragStart = {
                                        translation = Offset.Zero
                                        frozen = frame
                                        active = currentPoint
                                        onBegin(currentPoint.handle)
                                    },
                                    onDragEnd = {
                                        if (active != null) {
                                            // Runs only while a handle is active. Clearing frozen
                                            // afterwards makes the next composition fit the frame
                                            // from the state again.
                                            onEnd()
                                            active = null
                                            finger = null
                                            frozen = null
                                        }
                                    },
                                    onDragCancel = {
                                        active = null
                                        finger = null
                                        frozen = null
                                    },
                                    onDrag = { change, amount ->
                                        change.consume()
                                        val captured = active ?: return@detectDragGestures
                                        val captureFrame = frozen ?: return@detectDragGestures
                                        translation += amount
                                        val source = captureFrame.view(captured.x, captured.y)
                                        val raw = captureFrame.millimetres(
                                            Offset(
                                                source.x + translation.x,
                                                source.y + translation.y
                                            )
                                        )
                                        val clamped = ContourFrame.constrain(raw, captured)
                                        finger = clamped
                                        onMove(
                                            captured.handle,
                                            Math.rint(clamped.x * 10.0) / 10.0,
                                            Math.rint(clamped.y * 10.0) / 10.0
                                        )
                                    }
                                )
                            }
                    )
                }
            }
    }
}
