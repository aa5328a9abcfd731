/*
 * Defines the shell's fixed colors and dimensions in one singleton object. Colors are built from
 * float RGB channels, and Space supplies a stepped size scale.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Design tokens for the whole shell.
 */
object Theme {
    // Color
    val accent: Color = Color(red = 0.55f, green = 0.31f, blue = 0.16f)
    val ink: Color = Color(red = 0.13f, green = 0.11f, blue = 0.10f)
    val canvas: Color = Color(red = 0.96f, green = 0.95f, blue = 0.93f)
    val card: Color = Color.White
    val field: Color = Color(red = 0.94f, green = 0.93f, blue = 0.91f)
    /**
     * This is black at 7% alpha, so a line drawn with it tints whatever surface lies beneath
     * rather than adding a fixed gray.
     */
    val hairline: Color = Color.Black.copy(alpha = 0.07f)
    val success: Color = Color(red = 0.18f, green = 0.52f, blue = 0.32f)
    val warning: Color = Color(red = 0.82f, green = 0.47f, blue = 0.08f)
    val danger: Color = Color(red = 0.78f, green = 0.20f, blue = 0.16f)
    val pro: Color = Color(red = 0.70f, green = 0.50f, blue = 0.16f)

    // Shape
    val cardRadius: Dp = 18.dp
    val controlRadius: Dp = 14.dp
    val coverRadius: Dp = 14.dp
    val buttonHeight: Dp = 50.dp

    /**
     * The steps run 4, 8, 12, 16, 24 and 32 dp. The gap value below reuses m instead of its own
     * number.
     */
    object Space {
        val xs: Dp = 4.dp
        val s: Dp = 8.dp
        val m: Dp = 12.dp
        val l: Dp = 16.dp
        val xl: Dp = 24.dp
        val xxl: Dp = 32.dp
    }

    // Spacing
    val pagePadding: Dp = 20.dp
    val sectionSpacing: Dp = 24.dp
    /**
     * The gap between stacked cards in a list, one Space.m step.
     */
    val gap: Dp = Space.m
}
