package xin.dwy520ryj.bagdesign.membership

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.Theme

/**
 * Same styling as PrivacyLabel: theme ink at 70% opacity, 14sp.
 */
val SupportLabel: @Composable RowScope.() -> Unit = {
    Text(
        "帮助与支持",
        color = Theme.ink.copy(alpha = .7f),
        fontSize = 14.sp,
    )
}
