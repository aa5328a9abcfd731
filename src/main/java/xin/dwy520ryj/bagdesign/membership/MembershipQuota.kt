/*
 * A serializable quota giving its limit and how much is already used.
 */
package xin.dwy520ryj.bagdesign.membership

import kotlinx.serialization.Serializable

@Serializable
data class MembershipQuota(val limit: Long, val used: Long)
