/*
 * Serializable payload made of two string fields, engineVersion and scene, for
 * kotlinx.serialization.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

@Serializable
data class ReadyPayload(
    val engineVersion: String,
    val scene: String,
)
