/*
 * Draws the fixed help-and-support label, callable only within a Row's scope.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.HelpAndSupportText() {
    // Ink copied at 70% alpha mutes the label.
    Text("帮助与支持", color = Theme.ink.copy(alpha = .70f), fontSize = 15.sp)
}
