/*
 * Sealed set of purchase outcomes, so a when over them needs no else branch; only Purchased
 * carries data, a signed purchase.
 */
package xin.dwy520ryj.bagdesign.membership

sealed class PurchaseResult {
    data class Purchased(val purchase: SignedPurchase) : PurchaseResult()
    object Cancelled : PurchaseResult()
    object Pending : PurchaseResult()
}
