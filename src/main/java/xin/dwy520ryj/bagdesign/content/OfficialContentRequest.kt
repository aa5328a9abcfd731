/*
 * Serializable request for content library verbs, and fields a verb does not use stay null.
 */
package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.Serializable

@Serializable
data class OfficialContentRequest(
    val verb: String,
    val manifest: String? = null,
    val digest: String? = null,
    val stagingPath: String? = null,
    val contentId: String? = null,
    val version: String? = null
)
