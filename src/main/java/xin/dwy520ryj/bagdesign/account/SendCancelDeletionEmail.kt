/*
 * Requests an email code from the model for the cancel-deletion purpose.
 */
package xin.dwy520ryj.bagdesign.account

suspend fun sendCancelDeletionEmail(model: AccountModel) {
    model.sendEmailCode("CANCEL_DELETION")
}
