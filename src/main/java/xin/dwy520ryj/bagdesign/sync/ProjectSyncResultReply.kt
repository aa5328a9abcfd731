package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable

/** The outcome of a single project sync step. */
@Serializable
data class ProjectSyncResultReply(
    val projectId: String,
    val outcome: String,
    /** Optional; omitted when absent. */
    val revisionId: String? = null,
    /** Optional; the id of a second copy of the project, when one was made. */
    val copyProjectId: String? = null,
)
