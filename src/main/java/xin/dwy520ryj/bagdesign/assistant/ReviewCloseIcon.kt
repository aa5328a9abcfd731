/*
 * Renders an icon button that runs the caller's onClose lambda on tap; what closing means is left
 * to the caller.
 */
package xin.dwy520ryj.bagdesign.assistant

import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** The Review sheet's close button. */
@Composable internal fun ReviewCloseIcon(onClose: () -> Unit) {
    // The review.close test tag lets UI tests find and tap this button.
    IconButton(onClick = onClose, modifier = Modifier.testTag("review.close")) {
        // The content description gives screen readers a spoken label for this icon-only button.
        Icon(androidx.compose.material.icons.Icons.Filled.Close, contentDescription = "关闭")
    }
}
