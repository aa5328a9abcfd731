/*
 * Serializable record of a signed-in account's tokens and profile; the ID uses UuidSerializer, and
 * display name and avatar hash can change after creation.
 */
package xin.dwy520ryj.bagdesign.account

import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer

@Serializable
data class AccountSession(
    @Serializable(with = UuidSerializer::class)  val accountId: UUID,
    val email: String? = null,
    val appleBound: Boolean = false,
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAt: String,
    val accountCreated: Boolean? = null,
    var displayName: String? = null,
    var avatarSha256: String? = null
) {
    /**
     * Trimmed display name; null or blank gives null, and "  Ann " gives "Ann".
     */
    val profileName: String?
        get() = displayName?.trim()?.takeIf { it.isNotEmpty() }
}
