/*
 * Carries one cloud project for kotlinx.serialization, with its design document kept as untyped
 * JSON through JSONValueSerializer.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * Only updatedAt has a default, so input may omit it, and it then decodes as null.
 */
@Serializable
data class CloudProjectDocument(
    val projectId: String,
    val name: String,
    val revision: Long,
    val updatedAt: String? = null,
    @Serializable(with = JSONValueSerializer::class) val document: JSONValue,
    val assets: List<CloudAssetFile>,
)
