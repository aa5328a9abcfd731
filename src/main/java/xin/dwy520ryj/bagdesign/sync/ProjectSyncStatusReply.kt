package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable

/** The reply to the status verb: the sync state of every project. */
@Serializable
data class ProjectSyncStatusReply(
    val projects: List<ProjectSyncEntry>,
)
