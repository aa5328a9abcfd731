package xin.dwy520ryj.bagdesign.library

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.asImageBitmap
import java.util.UUID
import kotlin.math.abs
import kotlin.math.min
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.Theme

@Composable
fun LogoComposerView(composition: LogoComposition, onChange: (LogoComposition) -> Unit) {
    var selected by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf<LogoLayer?>(null) }
    // This is the layer as it was when the drag started. gestureActive stays false when the drag
    // began outside every layer, so drags on empty space change nothing.
    var gestureBase by remember { mutableStateOf<LogoLayer?>(null) }
    var gestureActive by remember { mutableStateOf(false) }

    // Replaces the layer with the given id by its transformed version.
    fun updateLayer(id: String, transform: (LogoLayer) -> LogoLayer) {
        onChange(composition.copy(layers = composition.layers.map { layer -> if (layer.id == id) transform(layer) else layer }))
    }

    // The preview shows the draft in place of its stored layer, so a drag redraws every frame
    // without calling onChange until the gesture ends.
    val display = draft?.let { item ->
        composition.copy(layers = composition.layers.map { layer -> if (layer.id == item.id) item else layer })
    } ?: composition
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
        ) {
            // Layer centers and sizes are fractions of the canvas side. The aspect ratio of 1
            // makes width and height equal, so this one value scales both axes. For example, a
            // center of 0.5 on an 800 px canvas is 400 px.
            val pixels = constraints.maxWidth.toFloat()
            var lastTap by remember { mutableStateOf(Offset.Zero) }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(Theme.cardRadius))
                    .pointerInput(pixels) {
                        // Dragging moves the touched layer as a draft; the change is committed on release.
                        detectDragGestures(
                            onDragStart = { point ->
                                val hit = composition.layers.lastOrNull { item ->
                                    abs(point.x / pixels - item.center[0]) <= item.size[0] / 2 &&
                                        abs(point.y / pixels - item.center[1]) <= item.size[1] / 2
                                }
                                lastTap = point
                                selected = hit?.id
                                gestureBase = hit
                                gestureActive = hit != null
                            },
                            onDragEnd = {
                                draft?.let { item -> updateLayer(item.id) { item } }
                                draft = null
                                gestureBase = null
                                gestureActive = false
                            },
                            onDragCancel = {
                                draft = null
                                gestureBase = null
                                gestureActive = false
                            },
                            onDrag = { change, _ ->
                                val base = gestureBase
                                if (gestureActive && base != null) {
                                    // Consuming the change keeps parent gesture handlers from also
                                    // reacting to this drag.
                                    change.consume()
                                    // The shift is measured from the drag start point and added to
                                    // the layer as it was at that start, so small steps do not
                                    // pile up. For example, an 80 px drag on an 800 px canvas
                                    // moves the center by 0.1.
                                    val shift = change.position - lastTap
                                    draft = base.copy(
                                        center = listOf(
                                            base.center[0] + shift.x / pixels,
                                            base.center[1] + shift.y / pixels
                                        )
                                    )
                                }
                            }
                        )
                    }
            ) {
                // The checkerboard sits behind the rendered image so its transparent areas show
                // through.
                CheckerboardView(12.dp)
                // The composition is rendered at 512 px and scaled to fit the canvas.
                Image(
                    bitmap = LogoRenderer.image(display, 512).asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                // The draft comes first so the outline follows the layer while it is being
                // dragged.
                val selectedLayer = draft ?: composition.layers.firstOrNull { item -> item.id == selected }
                selectedLayer?.let { layer ->
                    val width = (layer.size[0] * pixels).toFloat()
                    val height = (layer.size[1] * pixels).toFloat()
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val center = Offset(
                            (layer.center[0] * size.width).toFloat(),
                            (layer.center[1] * size.height).toFloat()
                        )
                        // Translating to the layer center before rotating makes the outline turn
                        // about that center. Restoring afterwards keeps the rotation from reaching
                        // later drawing. Canvas.rotate takes degrees.
                        drawContext.canvas.save()
                        drawContext.canvas.translate(center.x, center.y)
                        drawContext.canvas.rotate(layer.rotation.toFloat())
                        // The rect is drawn centered on the origin, which is now the layer center.
                        drawRect(
                            color = Theme.accent,
                            topLeft = Offset(-width / 2f, -height / 2f),
                            size = Size(width, height),
                            style = Stroke(width = 1.5.dp.toPx())
                        )
                        drawContext.canvas.restore()
                    }
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            var shapes by remember { mutableStateOf(false) }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                CompactButton(
                    text = "图形",
                    onClick = { shapes = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("logoComposer.addShape")
                )
                DropdownMenu(
                    expanded = shapes,
                    onDismissRequest = { shapes = false }
                ) {
                    LogoComposition.shapes.forEach { shape ->
                        DropdownMenuItem(
                            text = { Text(shapeLabel(shape)) },
                            onClick = {
                                shapes = false
                                val layer = LogoLayer(
                                    id = UUID.randomUUID().toString(),
                                    kind = "shape",
                                    shape = shape,
                                    fillHex = "#8C5A2B",
                                    center = listOf(0.5, 0.5),
                                    size = listOf(0.4, 0.4),
                                    rotation = 0.0
                                )
                                onChange(composition.copy(layers = composition.layers + layer))
                                selected = layer.id
                            }
                        )
                    }
                }
            }
            CompactButton(
                text = "文字",
                onClick = {
                    if (composition.layers.size >= 20) return@CompactButton
                    val layer = LogoLayer(
                        id = UUID.randomUUID().toString(),
                        kind = "text",
                        text = "LOGO",
                        fontName = "rounded",
                        bold = true,
                        fillHex = "#2B2118",
                        center = listOf(0.5, 0.5),
                        size = listOf(0.5, 0.2),
                        rotation = 0.0
                    )
                    onChange(composition.copy(layers = composition.layers + layer))
                    selected = layer.id
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("logoComposer.addText")
            )
        }
        // The index is -1 when nothing is selected or the selected id is gone, and then no panel
        // is shown.
        val index = composition.layers.indexOfFirst { it.id == selected }
        if (index > -1) {
            val layer = composition.layers[index]
            // A duplicate is shifted by 0.04 on each axis, capped at 0.98, and inserted right
            // after its source. For example, a center of 0.96 becomes 0.98, not 1.0. Deleting
            // clears the selection because the old index no longer points at that layer.
            LogoLayerPanel(
                index = index,
                layer = layer,
                total = composition.layers.size,
                onChange = { next ->
                    updateLayer(next.id) { next }
                },
                onMove = { offset ->
                    val target = index + offset
                    if (target in composition.layers.indices) {
                        val layers = composition.layers.toMutableList()
                        // The target is a valid index of the original list, so it is also a valid
                        // insert position after the removal. For example, moving B in [A, B, C] by
                        // +1 removes it to give [A, C], then inserting at 2 gives [A, C, B].
                        layers.add(target, layers.removeAt(index))
                        onChange(composition.copy(layers = layers))
                    }
                },
                onDuplicate = {
                    if (composition.layers.size >= 20) return@LogoLayerPanel
                    val copy = composition.layers[index].copy(
                        id = UUID.randomUUID().toString(),
                        center = listOf(
                            min(0.98, composition.layers[index].center[0] + 0.04),
                            min(0.98, composition.layers[index].center[1] + 0.04)
                        )
                    )
                    val layers = composition.layers.toMutableList()
                    layers.add(index + 1, copy)
                    onChange(composition.copy(layers = layers))
                    selected = copy.id
                },
                onDelete = {
                    onChange(composition.copy(layers = composition.layers.filterIndexed { item, _ -> item != index }))
                    selected = null
                }
            )
        }
    }
}
