/*
 * Holds the decoded export reply: the project's name, revision id, JSON document and assets, with
 * cloudRevision null when absent.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue

@Serializable
data class ProjectSyncExportReply(
    val projectId: String,
    val name: String,
    val revisionId: String,
    val cloudRevision: Long? = null,
    val document: JSONValue,
    val assets: List<ProjectSyncAsset>
)
