/*
 * Serializable catalog: a format number plus mutable lists of categories and item summaries.
 */
package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.Serializable

@Serializable
data class ContentCatalog(
    val format: Int,
    val categories: MutableList<ContentCategory>,
    val items: MutableList<ContentSummary>
)
