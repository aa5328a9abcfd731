/*
 * Serializable library item holding an arbitrary JSON payload, a revision and an update time.
 */
package xin.dwy520ryj.bagdesign.library

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

@Serializable
data class LibraryRecord(
    val itemId: String,
    val kind: String,
    val name: String,
    @Serializable(with = JSONValueSerializer::class) val payload: JSONValue,
    val revision: Long,
    val updatedAt: String
) {
    /**
     * Getter-only alias for itemId; it has no backing field, so it is not serialized.
     */
    val id: String get() = itemId
}
