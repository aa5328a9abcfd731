/*
 * Serializable exception carrying a protocol error code, message and optional details;
 * BridgeSerializer.deserialize returns it inside Result.failure.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

/**
 * 协议错误。
 */
@Serializable
data class BridgeError(
    val code: String,
    override val message: String,
    val details: JSONValue? = null,
) : Exception(message) {

    override fun toString(): String = "$code: $message"
}
