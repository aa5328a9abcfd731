/*
 * Serializable reply with a required status; the session and email flag default to null.
 */
package xin.dwy520ryj.bagdesign.account

import kotlinx.serialization.Serializable

@Serializable
internal data class AppleAuthorizationResponse(
    val status: String,
    val session: AccountSession? = null,
    val emailAvailable: Boolean? = null,
)
