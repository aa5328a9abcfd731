package xin.dwy520ryj.bagdesign.library

// Each function builds an updated copy of a logo layer and passes it to a change callback.
private fun updateLayerText(onChange: (LogoLayer) -> Unit, layer: LogoLayer, text: String) {
    // Longer text is cut to its first 20 characters rather than rejected.
    onChange(layer.copy(text = text.take(20)))
}

private fun updateLayerLocked(onChange: (LogoLayer) -> Unit, layer: LogoLayer, locked: Boolean) {
    onChange(layer.copy(locked = locked))
}

private fun updateFontFamily(onChange: (LogoLayer) -> Unit, layer: LogoLayer, fontFamily: String) {
    onChange(layer.copy(fontFamily = fontFamily))
}

/**
 * Enabling sets a fixed fill and adds a 0.02 stroke width only when none is set; disabling clears
 * the fill but keeps the existing width.
 */
private fun updateStrokeColor(onChange: (LogoLayer) -> Unit, layer: LogoLayer, enabled: Boolean) {
    onChange(
        layer.copy(
            fill = if (enabled) "#2B2118" else null,
            strokeWidth = if (enabled && layer.strokeWidth == null) 0.02 else layer.strokeWidth
        )
    )
}

private fun updateFill(onChange: (LogoLayer) -> Unit, layer: LogoLayer, fill: String) {
    onChange(layer.copy(fill = fill))
}

private fun updateStrokeWidth(onChange: (LogoLayer) -> Unit, layer: LogoLayer, value: Float) {
    onChange(layer.copy(strokeWidth = value.toDouble()))
}

/**
 * The value is not clamped here, so the caller sets the range.
 */
private fun updateOpacity(onChange: (LogoLayer) -> Unit, layer: LogoLayer, value: Float) {
    onChange(layer.copy(opacity = value.toDouble()))
}
