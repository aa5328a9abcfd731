/*
 * Holds one project sync request as a serializable record: a required verb, optional identity,
 * revision and naming fields, a JSON document, and an overwriteLocal flag.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * Only verb has no default, so it is the one field that decoded input must supply.
 */
@Serializable
data class ProjectSyncRequest(
    val verb: String,
    val accountId: String? = null,
    val projectId: String? = null,
    val cloudRevision: Long? = null,
    val revisionId: String? = null,
    val name: String? = null,
    val copyName: String? = null,
    @Serializable(with = JSONValueSerializer::class)
    val document: JSONValue? = null,
    val overwriteLocal: Boolean = false
)
