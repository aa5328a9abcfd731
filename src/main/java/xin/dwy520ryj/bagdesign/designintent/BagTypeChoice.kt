/*
 * Serializable choice holding a key, a title and an optional JSON recipe that JSONValueSerializer
 * encodes; id returns key unchanged.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

@Serializable
data class BagTypeChoice(
    val key: String,
    val title: String,
    @Serializable(with = JSONValueSerializer::class) val recipe: JSONValue? = null,
) {
    val id: String
        get() = key
}
