/*
 * A private icon button whose only behaviour is calling onBack on click.
 */
package xin.dwy520ryj.bagdesign.share

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable private fun ShareLinkPageBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {}
}
