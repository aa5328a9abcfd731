@file:JvmName("ColorSwatchCatalogKt")

package xin.dwy520ryj.bagdesign.materials

import androidx.compose.ui.graphics.Color

fun colorFromHex(hex: String): Color {
    val s = hex.removePrefix("#")
    // Unparsable input falls back to gray; bits above the low 24 are dropped.
    val v = s.toLongOrNull(16) ?: 0x888888L
    return Color(
        red = ((v shr 16) and 0xFF) / 255f,
        green = ((v shr 8) and 0xFF) / 255f,
        blue = (v and 0xFF) / 255f,
    )
}
