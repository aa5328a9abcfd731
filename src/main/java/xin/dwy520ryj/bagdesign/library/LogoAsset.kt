/*
 * Describes one serializable logo entry whose name, updatedAt, cloudRevision and dirty can change,
 * while its other fields cannot.
 */
package xin.dwy520ryj.bagdesign.library

import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be absent from the input when decoding.
 */
@Serializable
data class LogoAsset(
    val id: String,
    var name: String,
    val origin: String,
    val composition: LogoComposition? = null,
    val pngSha256: String,
    var updatedAt: String,
    var cloudRevision: Long? = null,
    var dirty: Boolean? = null,
    val publicationId: String? = null
)
