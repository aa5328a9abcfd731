/*
 * A serializable cloud file record with a path, a SHA-256 string and a size that defaults to null.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable

@Serializable
data class CloudAssetFile(
    val path: String,
    val sha256: String,
    val sizeBytes: Long? = null,
)
