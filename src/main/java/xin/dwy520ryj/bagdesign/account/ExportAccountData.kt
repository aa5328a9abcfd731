/*
 * Suspending wrapper that only asks the model to export account data.
 */
package xin.dwy520ryj.bagdesign.account

suspend fun exportAccountData(model: AccountModel) {
    model.exportData()
}
