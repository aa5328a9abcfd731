/*
 * Draws a close icon button that calls the given callback when tapped.
 */
package xin.dwy520ryj.bagdesign.assistant

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * 助手面板的关闭按钮。
 */
@Composable
fun AssistantCloseButton(onClose: () -> Unit) {
    // The test tag lets UI tests find the button, and the content description is the label screen
    // readers speak.
    IconButton(onClick = onClose, modifier = Modifier.testTag("assistant.close")) {
        Icon(Icons.Default.Close, contentDescription = "关闭")
    }
}
