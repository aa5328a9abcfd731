/*
 * Serializable project summary whose revisionId and cover are optional and decode as null when
 * missing from input.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import kotlinx.serialization.Serializable

@Serializable
data class ProjectLifecycleProject(
    val projectId: String,
    val name: String,
    val updatedAt: String,
    val saveStatus: String,
    val revisionId: String? = null,
    val cover: ProjectCover? = null,
) {
    /**
     * Computed alias for projectId; it has no backing field, so it is not serialized.
     */
    val id: String
        get() = projectId
}
