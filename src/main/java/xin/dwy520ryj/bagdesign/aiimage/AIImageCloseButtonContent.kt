package xin.dwy520ryj.bagdesign.aiimage

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The sheet's close button. */
@Composable
private fun AIImageCloseButtonContent(onClose: () -> Unit) {
    // "关闭" is the icon's content description for accessibility; clicks only call onClose.
    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "关闭") }
}
