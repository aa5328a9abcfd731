/*
 * Suspends until the given model's restore returns, with no handling around it.
 */
package xin.dwy520ryj.bagdesign.membership

suspend fun paywallRestore(model: MembershipModel) {
    model.restore()
}
