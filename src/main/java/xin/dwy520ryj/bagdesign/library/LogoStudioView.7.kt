package xin.dwy520ryj.bagdesign.library

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

// Small helpers that read or write Compose state for the studio, picker, crop and composer screens.

private fun isPickerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setStudioText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStudioComposition(state: MutableState<LogoComposition>, value: LogoComposition) {
    state.value = value
}

/**
 * Only the reference is swapped; the previous bitmap is not recycled here, so whoever still holds
 * it can keep drawing it.
 */
private fun setSourceBitmap(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

private fun setResultBitmap(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

private fun setPreviewBitmap(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

private fun setStudioLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCropText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The list is stored as given. Compose readers see a change only when a new list is assigned, not
 * when the old one is altered.
 */
private fun setCropValues(state: MutableState<List<Double>>, value: List<Double>) {
    state.value = value
}

internal fun setComposerText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setComposerLayer(state: MutableState<LogoLayer>, value: LogoLayer) {
    state.value = value
}

internal fun setActiveLayer(state: MutableState<LogoLayer>, value: LogoLayer) {
    state.value = value
}
