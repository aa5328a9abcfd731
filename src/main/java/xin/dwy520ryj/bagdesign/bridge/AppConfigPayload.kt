/*
 * Serializable configuration record; build identity and capability profile default to null when
 * absent from input.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

@Serializable
data class AppConfigPayload(
    val environment: String,
    val apiBaseUrl: String,
    val logLevel: String,
    val buildIdentity: String? = null,
    val capabilityProfile: String? = null,
)
