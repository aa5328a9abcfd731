/*
 * Suspending wrapper that only forwards to the model's email sign-in completion.
 */
package xin.dwy520ryj.bagdesign.account

suspend fun completeEmailSignIn(model: AccountModel) {
    model.completeEmailSignIn()
}
