/*
 * Logs out through the model, then calls the close callback.
 */
package xin.dwy520ryj.bagdesign.account

suspend fun logoutAccount(
    model: AccountModel,
    onClose: () -> Unit,
) {
    model.logout()
    // Not reached if logout throws.
    onClose()
}
