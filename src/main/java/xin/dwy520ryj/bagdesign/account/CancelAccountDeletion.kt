/*
 * Hands the cancel code currently in the Compose state to the model's deletion cancellation.
 */
package xin.dwy520ryj.bagdesign.account

import androidx.compose.runtime.MutableState

suspend fun cancelAccountDeletion(
    model: AccountModel,
    cancelCode: MutableState<String>,
) {
    model.cancelDeletion(cancelCode.value)
}
