package xin.dwy520ryj.bagdesign.assistant

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * The Review driver's capabilities: photographing the canvas views, pulling the json digest, and building
 * the `make` payload that goes along with a review.
 */
interface ReviewCapturing {
    /** The captured views, each a name and its image bytes. */
    suspend fun views(): List<Pair<String, ByteArray>>
    /** The current digest to ground the review in. */
    @Throws(AssistantFailure.Server::class)
    suspend fun digest(): JSONValue
    /** The `make` payload sent along with the review. */
    suspend fun make(): JSONValue?
}
