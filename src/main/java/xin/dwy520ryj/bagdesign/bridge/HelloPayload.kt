/*
 * Serializable record carrying the supported protocol versions (only 1 by default), plus platform
 * and app version strings.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

@Serializable
data class HelloPayload(
    val protocolVersions: List<Int> = listOf(1),
    val platform: String,
    val appVersion: String,
)
