package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Row content that intentionally renders nothing.
@Composable
internal fun RowScope.ThemeRowContent340() {
}
