/*
 * Serializable payload holding a nonce string and two Long fields, receivedAt and frame.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

@Serializable
data class PongPayload(
    val nonce: String,
    val receivedAt: Long,
    val frame: Long,
)
