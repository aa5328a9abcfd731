/*
 * Serializable record of a pending account deletion: its UUID request id goes through a custom
 * serializer, email may be absent, and deleteAfter stays a raw string.
 */
package xin.dwy520ryj.bagdesign.account

import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer

@Serializable
data class PendingAccountDeletion(
    @Serializable(with = UuidSerializer::class)
    val requestId: UUID,
    val deleteAfter: String,
    val email: String? = null,
    val emailBound: Boolean,
    val appleBound: Boolean
)
