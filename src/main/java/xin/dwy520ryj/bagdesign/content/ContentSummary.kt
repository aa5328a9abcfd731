/*
 * Holds one content item's metadata as a kotlinx-serializable record, with derived read-only
 * accessors that compute nothing beyond simple lookups.
 */
package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.Serializable

@Serializable
data class ContentSummary(
    val contentId: String,
    val type: String,
    val title: String,
    val summary: String,
    val category: String,
    val tags: List<String>,
    val entitlement: String,
    val recommendedRank: Int? = null,
    val version: String,
    val format: Int,
    val digest: String,
    val sizeBytes: Long,
    val thumbnailSha256: String? = null,
    val publishedAt: String? = null
) {
    val id: String get() = contentId
    /**
     * True only for the exact lowercase string "free"; "Free" or any other entitlement value
     * yields false.
     */
    val isFree: Boolean get() = entitlement == "free"
}
