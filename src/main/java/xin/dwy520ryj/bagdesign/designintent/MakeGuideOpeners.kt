/*
 * Shows one chip for each entry in MakeGuideModel.openers. Tapping a chip launches a coroutine in
 * the given scope that sends that opener text to the guide.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import xin.dwy520ryj.bagdesign.shell.FilterChip

@Composable
fun MakeGuideOpeners(form: MakeFormModel, scope: CoroutineScope, guide: MakeGuideModel) {
    // Every chip is disabled while form.filling is true.
    MakeGuideModel.openers.forEach { opener ->
        FilterChip(
            label = opener,
            onClick = { scope.launch { guide.send(opener) } },
            enabled = !form.filling,
        )
    }
}
