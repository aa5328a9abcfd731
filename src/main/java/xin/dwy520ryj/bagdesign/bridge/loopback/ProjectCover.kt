/*
 * Serializable cover-image record nested in lifecycle project entries; revisionId may be omitted
 * and then decodes as null.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import kotlinx.serialization.Serializable

@Serializable
data class ProjectCover(
    val contentHash: String,
    val path: String,
    val revisionId: String? = null,
    val width: Int,
    val height: Int,
    val stale: Boolean,
)
