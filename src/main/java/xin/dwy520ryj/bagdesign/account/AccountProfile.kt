/*
 * Holds one account's profile as a kotlinx-serializable record, where accountId goes through
 * UuidSerializer and only accountId and status lack defaults.
 */
package xin.dwy520ryj.bagdesign.account

import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer

@Serializable
data class AccountProfile(
    @Serializable(with = UuidSerializer::class)
    val accountId: UUID,
    val email: String? = null,
    val appleBound: Boolean = false,
    val status: String,
    val deleteAfter: String? = null,
    val displayName: String? = null,
    val avatarSha256: String? = null,
)
