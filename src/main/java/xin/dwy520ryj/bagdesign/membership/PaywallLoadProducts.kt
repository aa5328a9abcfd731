/*
 * Suspends until the given model's loadProducts returns, adding no logic of its own.
 */
package xin.dwy520ryj.bagdesign.membership

suspend fun paywallLoadProducts(model: MembershipModel) {
    model.loadProducts()
}
