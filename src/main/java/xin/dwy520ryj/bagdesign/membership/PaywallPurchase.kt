/*
 * Passes the product id unchanged to the model's purchase and suspends until it returns.
 */
package xin.dwy520ryj.bagdesign.membership

suspend fun paywallPurchase(model: MembershipModel, productId: String) {
    model.purchase(productId)
}
