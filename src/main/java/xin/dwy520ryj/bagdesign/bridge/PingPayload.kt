/*
 * Serializable payload whose only field is a nonce string, for kotlinx.serialization.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

@Serializable
data class PingPayload(
    val nonce: String,
)
