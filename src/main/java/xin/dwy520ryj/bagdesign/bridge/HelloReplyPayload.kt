/*
 * Serializable record holding a single protocol version number, plus engine name and engine
 * version strings.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

@Serializable
data class HelloReplyPayload(
    val protocolVersion: Int,
    val engine: String,
    val engineVersion: String,
)
