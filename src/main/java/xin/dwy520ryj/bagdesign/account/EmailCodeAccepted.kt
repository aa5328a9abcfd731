/*
 * Holds a serializable record whose UUID request id is encoded by UuidSerializer, alongside a
 * status string and an integer resendAfterSeconds.
 */
package xin.dwy520ryj.bagdesign.account

import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer

@Serializable
data class EmailCodeAccepted(
    @Serializable(UuidSerializer::class)
    val requestId: UUID,
    val status: String,
    val resendAfterSeconds: Int,
)
