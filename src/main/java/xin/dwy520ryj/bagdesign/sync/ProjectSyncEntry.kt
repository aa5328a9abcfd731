/*
 * Serializable record of one project's sync state; the nullable revision, account and cloud fields
 * default to null.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable

/**
 * Every entry must carry both dirty and deleted when decoded, because neither has a default.
 */
@Serializable
data class ProjectSyncEntry(
    val projectId: String,
    val name: String,
    val updatedAt: String,
    val revisionId: String? = null,
    val accountId: String? = null,
    val cloudRevision: Long? = null,
    val dirty: Boolean,
    val deleted: Boolean,
)
