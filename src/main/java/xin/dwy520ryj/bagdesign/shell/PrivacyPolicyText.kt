/*
 * Draws the fixed privacy-policy label, callable only within a Row's scope.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PrivacyPolicyText() {
    // Same muted 70% ink and 15sp size as its sibling labels.
    Text("隐私政策", color = Theme.ink.copy(alpha = .70f), fontSize = 15.sp)
}
