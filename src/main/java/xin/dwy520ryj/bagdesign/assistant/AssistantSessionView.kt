/*
 * Serializable snapshot of one assistant session, holding its message entries and the turn still
 * in progress, if any.
 */
package xin.dwy520ryj.bagdesign.assistant

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue

@Serializable
data class AssistantSessionView(
    val sessionId: String,
    val projectId: String,
    val messages: List<Entry>,
    val activeTurn: AssistantTurn? = null,
) {
    /**
     * Every field except role defaults to null, so decoding accepts entries that omit any of them.
     */
    @Serializable
    data class Entry(
        val role: String,
        val text: String? = null,
        val images: Int? = null,
        val id: String? = null,
        val name: String? = null,
        val arguments: JSONValue? = null,
        val result: JSONValue? = null,
        val turnId: String? = null,
    )
}
