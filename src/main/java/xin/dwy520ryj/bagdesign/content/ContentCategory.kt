/*
 * Serializable category with a mutable count; id just returns key.
 */
package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.Serializable

@Serializable
data class ContentCategory(
    val key: String,
    val title: String,
    var count: Int
) {
    val id: String get() = key
}
