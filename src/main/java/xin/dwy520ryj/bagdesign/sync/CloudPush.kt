/*
 * Serializable body of a push to the cloud, carrying a base revision, a name, a JSON document
 * encoded by JSONValueSerializer, and its asset files.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * 上云请求体。
 */
@Serializable
data class CloudPush(
    val baseRevision: Long,
    val name: String,
    @Serializable(with = JSONValueSerializer::class)
    val document: JSONValue,
    val assets: List<File>,
) {
    /**
     * Each asset pairs a path with a sha256 string, and is serializable so the assets list encodes
     * with the request.
     */
    @Serializable
    data class File(val path: String, val sha256: String)
}
