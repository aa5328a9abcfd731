/*
 * Serializable record of a scheduled account deletion: request UUID, two timestamps kept as
 * strings, which sign-ins are bound, and an optional email.
 */
package xin.dwy520ryj.bagdesign.account

import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer

@Serializable
data class AccountDeletionSchedule(
    @Serializable(with = UuidSerializer::class)
    val requestId: UUID,
    val requestedAt: String,
    val deleteAfter: String,
    val emailBound: Boolean,
    val appleBound: Boolean,
    val email: String? = null,
)
