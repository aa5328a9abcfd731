/*
 * Suspending wrapper that asks the model to send a deletion code.
 */
package xin.dwy520ryj.bagdesign.account

suspend fun sendDeletionCode(model: AccountModel) {
    model.sendDeletionCode()
}
