/*
 * Serializable subscription record: product id and status are required, while expiry, grace,
 * auto-renew and environment default to null when absent.
 */
package xin.dwy520ryj.bagdesign.membership

import kotlinx.serialization.Serializable

@Serializable
data class MembershipSubscription(
    val productId: String,
    val status: String,
    val expiresAt: String? = null,
    val graceExpiresAt: String? = null,
    val willAutoRenew: Boolean? = null,
    val environment: String? = null,
)
