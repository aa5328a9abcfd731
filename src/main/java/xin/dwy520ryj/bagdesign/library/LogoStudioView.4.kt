package xin.dwy520ryj.bagdesign.library

import androidx.compose.runtime.MutableState
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// Top-level helpers for the logo studio screen: state readers and writers for logo layers and
// flags, a layer update helper, a hit test that finds the topmost layer under a point, and a
// helper that removes a layer and clears the selected layer id.
private fun readStringState(state: MutableState<String>): String = state.value
private fun readLayerState(state: MutableState<LogoLayer>): LogoLayer = state.value
private fun readSelectedLayer(state: MutableState<LogoLayer>): LogoLayer = state.value
private fun readBoolState(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun updateLayer(
    onUpdate: (LogoComposition) -> Unit,
    composition: LogoComposition,
    id: String,
    update: (LogoLayer) -> LogoLayer,
) {
    // Layer order is kept, and every layer sharing the id is updated.
    onUpdate(composition.copy(layers = composition.layers.map { if (it.id == id) update(it) else it }))
}

// The offset packs x in the high 32 bits and y in the low 32 bits as float bits; size is the scale factor.
private fun hitLayer(composition: LogoComposition, offset: Long, size: Float): LogoLayer? {
    // Layers later in the list are drawn on top, so walking backwards returns the topmost hit.
    // Returns null when no layer contains the point.
    for (layer in composition.layers.asReversed()) {
        val x = (Float.fromBits((offset shr 32).toInt()) / size - layer.center[0].toDouble()).toFloat()
        val y = (Float.fromBits((offset and 0xffffffffL).toInt()) / size - layer.center[1].toDouble()).toFloat()
        // Rotating by the negative angle undoes the layer's rotation, so the box test runs in the
        // layer's own axes. For rotation 90 and a point (0, 10) from the center, rx = 10 and ry =
        // 0.
        val angle = -layer.rotation * PI / 180.0
        val rx = x * cos(angle) - y * sin(angle)
        val ry = x * sin(angle) + y * cos(angle)
        // Points exactly on an edge count as inside.
        if (abs(rx) <= layer.size[0].toDouble() / 2 && abs(ry) <= layer.size[1].toDouble() / 2) return layer
    }
    return null
}

private fun readBoolFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun removeLayerAt(
    onUpdate: (LogoComposition) -> Unit,
    composition: LogoComposition,
    index: Int,
    selected: MutableState<String>,
) {
    // An index outside the list throws before onUpdate is called.
    onUpdate(composition.copy(layers = composition.layers - composition.layers[index]))
    setStringState(selected, null)
}
