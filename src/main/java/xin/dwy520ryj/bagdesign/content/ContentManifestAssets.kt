/*
 * A serializable record of one content id and version with its asset list.
 */
package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.Serializable

@Serializable
data class ContentManifestAssets(
    val contentId: String,
    val version: String,
    val assets: List<Asset>
) {
    /**
     * Each asset pairs a path with its SHA-256 hash and byte size.
     */
    @Serializable
    data class Asset(
        val path: String,
        val sha256: String,
        val sizeBytes: Long
    )
}
