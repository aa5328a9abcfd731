/*
 * Maps each badge tone to colors from Theme. NEUTRAL pairs 70% ink with the field color, and every
 * other tone shows its own color over a 12% tint of it.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.ui.graphics.Color

/** A badge's tone, mapping to a foreground/background color from [Theme]. */
enum class BadgeTone {
    NEUTRAL, ACCENT, SUCCESS, WARNING, DANGER, PRO;

    val foreground: Color get() = when (this) {
        NEUTRAL -> Theme.ink.copy(alpha = 0.7f)
        ACCENT -> Theme.accent
        SUCCESS -> Theme.success
        WARNING -> Theme.warning
        DANGER -> Theme.danger
        PRO -> Theme.pro
    }

    /**
     * Non-neutral backgrounds are derived from foreground, so a theme color change moves both
     * together.
     */
    val background: Color get() = when (this) {
        NEUTRAL -> Theme.field
        else -> foreground.copy(alpha = 0.12f)
    }
}
