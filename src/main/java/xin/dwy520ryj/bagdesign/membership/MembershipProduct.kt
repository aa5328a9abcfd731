/*
 * Holds one product's id with ready-made display name, price and period text.
 */
package xin.dwy520ryj.bagdesign.membership

data class MembershipProduct(
    val id: String,
    val displayName: String,
    val displayPrice: String,
    val periodLabel: String,
)
