package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.Serializable

/**
 * No field has a default, so a reply missing any of them fails decoding.
 */
@Serializable
data class ContentCatalog(
    val format: Int,
    val categories: List<ContentCategory>,
    val items: List<ContentSummary>
)
