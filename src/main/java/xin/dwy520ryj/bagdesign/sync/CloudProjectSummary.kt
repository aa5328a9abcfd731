/*
 * Serializable record of one cloud project; its computed getters have no backing fields, so
 * serialization skips them.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable

@Serializable
data class CloudProjectSummary(
    val projectId: String,
    val name: String,
    val revision: Long,
    val updatedAt: String? = null,
    var deletedAt: String? = null,
    val sizeBytes: Long = 0,
) {
    val id: String get() = projectId
    /**
     * Any non-null deletedAt counts as deleted, and it is re-read on each access.
     */
    val isDeleted: Boolean get() = deletedAt != null
}
