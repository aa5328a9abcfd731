/*
 * Serializable record of whether recovery happened, with optional source and detail strings, both
 * null by default.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import kotlinx.serialization.Serializable

@Serializable
data class ProjectLifecycleRecovery(
    val recovered: Boolean,
    val source: String? = null,
    val detailCode: String? = null,
)
