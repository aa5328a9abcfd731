/*
 * Draws the fixed terms-of-use label, callable only within a Row's scope.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.TermsOfUseText() {
    // Matching muted ink keeps the three labels visually uniform.
    Text("使用条款", color = Theme.ink.copy(alpha = .70f), fontSize = 15.sp)
}
