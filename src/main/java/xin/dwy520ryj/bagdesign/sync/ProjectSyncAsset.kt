/*
 * Serializable asset record: when decoding, fields left out of the input take their defaults, null
 * or missing=false.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable

@Serializable
data class ProjectSyncAsset(
    val path: String,
    val sha256: String,
    val sizeBytes: Long,
    val source: String? = null,
    val missing: Boolean = false,
    val displayName: String? = null
)
