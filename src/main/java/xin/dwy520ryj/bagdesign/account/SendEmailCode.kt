/*
 * Requests an email code from the model without passing a purpose string.
 */
package xin.dwy520ryj.bagdesign.account

suspend fun sendEmailCode(model: AccountModel) {
    model.sendEmailCode()
}
