/*
 * Holds one project share record as an immutable serializable value, encoding the UUID share id
 * through UuidSerializer.
 */
package xin.dwy520ryj.bagdesign.share

import xin.dwy520ryj.bagdesign.api.UuidSerializer
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Only updatedAt has a default, so only it may be missing from decoded input.
 */
@Serializable
data class ProjectShare(
    @Serializable(with = UuidSerializer::class) val shareId: UUID,
    val projectId: String,
    val name: String,
    val revision: Long,
    val token: String,
    val url: String,
    val revoked: Boolean,
    val coverCount: Int,
    val updatedAt: String? = null,
)
