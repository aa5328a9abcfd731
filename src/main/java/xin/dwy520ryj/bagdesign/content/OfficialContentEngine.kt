/*
 * Sends a content request and decodes its reply with the given deserializer.
 */
package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.DeserializationStrategy

interface OfficialContentEngine {
    suspend fun <T> send(request: OfficialContentRequest, strategy: DeserializationStrategy<out T>): T
}
