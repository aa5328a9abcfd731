package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

/**
 * Decoding fails without verb, channel or sequence; target and args default to null.
 */
@Serializable
data class EditorCommandPayload(
    val verb: String,
    val channel: String,
    val target: String? = null,
    val sequence: Long,
    val args: Map<String, JSONValue>? = null,
) {
    val isPreview: Boolean get() = verb == EditorCommandVerbs.preview

    /** Coalescing key built from channel and target, separated by a unit separator. */
    val coalesceKey: String get() = "$channel\u001f${target.orEmpty()}"
}
