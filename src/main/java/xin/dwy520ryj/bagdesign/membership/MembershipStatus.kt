/*
 * Serializable membership snapshot: plan, source, entitlements, quotas, offers, and check and
 * offline-expiry times kept as strings.
 */
package xin.dwy520ryj.bagdesign.membership

import kotlinx.serialization.Serializable

@Serializable
data class MembershipStatus(
    val plan: String,
    val source: String,
    val until: String? = null,
    val subscription: MembershipSubscription? = null,
    val entitlements: List<String>,
    val quotas: Map<String, MembershipQuota>,
    val products: List<MembershipOffer>,
    val checkedAt: String,
    val offlineUntil: String
) {
    /**
     * Paid status depends only on source differing from DEFAULT; plan and until are never
     * consulted.
     */
    val isPaid: Boolean get() = source != "DEFAULT"
}
