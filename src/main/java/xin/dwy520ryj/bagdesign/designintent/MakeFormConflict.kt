/*
 * Holds one detected conflict: a code, a message, the field names involved, and an optional JSON
 * fix with its label.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

@Serializable
data class MakeFormConflict(
    val code: String,
    val message: String,
    val fields: List<String>,
    @Serializable(with = JSONValueSerializer::class)
    val fix: JSONValue? = null,
    val fixLabel: String? = null,
) {
    /**
     * Joins code and message on each read; it has no backing field, so serialization skips it.
     */
    val id: String get() = code + message
}
