/*
 * A serializable offer naming a product, its plan and optional quotas.
 */
package xin.dwy520ryj.bagdesign.membership

import kotlinx.serialization.Serializable

@Serializable
data class MembershipOffer(
    val productId: String,
    val plan: String,
    val quotas: Map<String, Long>? = null,
)
