/*
 * Holds used and quota byte counts as a serializable value.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable

@Serializable
data class CloudUsage(
    val usedBytes: Long,
    val quotaBytes: Long,
)
