/*
 * A composable object that draws an icon button labelled with a multiplication sign and runs the
 * given close callback when tapped.
 */
package xin.dwy520ryj.bagdesign.share

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ShareCenterCloseButton(
    private val onClose: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        IconButton(
            onClick = onClose,
            content = { Text("×") },
        )
    }
}
