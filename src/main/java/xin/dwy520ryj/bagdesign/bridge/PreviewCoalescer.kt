package xin.dwy520ryj.bagdesign.bridge

/**
 * Keeps only the newest preview command per coalesce key while a bridge flush is
 * pending. A non-preview command whose verb clears previews drops the pending preview
 * for the same key.
 */
class PreviewCoalescer {
    private val pending: MutableList<Entry> = mutableListOf()
    /**
     * Maps each key to its pending preview's position in pending, so every removal from pending
     * must shift these.
     */
    private val previewIndexByKey: MutableMap<String, Int> = mutableMapOf()

    var droppedPreviewCount: Int = 0
        private set

    val pendingCount: Int
        get() = pending.size

    val isEmpty: Boolean
        get() = pending.isEmpty()

    fun enqueue(envelope: BridgeEnvelope) {
        // Only editor.command events are decoded; any other type, and a request, which awaits its
        // own reply, is queued without coalescing.
        val payload = if (envelope.type == "editor.command" && envelope.isEvent) {
            envelope.payload(EditorCommandPayload.serializer())
        } else {
            null
        }

        if (payload == null) {
            pending += Entry(envelope = envelope, previewKey = null)
            return
        }

        val key = payload.coalesceKey
        if (payload.isPreview) {
            val existingIndex = previewIndexByKey[key]
            if (existingIndex != null) {
                // Overwrites in place, so the newest preview takes the first one's slot and keeps
                // its order among other commands.
                pending[existingIndex].envelope = envelope
                droppedPreviewCount++
            } else {
                previewIndexByKey[key] = pending.size
                pending += Entry(envelope = envelope, previewKey = key)
            }
            return
        }

        if (EditorCommandVerbs.clearsPreviews(payload.verb)) {
            val existingIndex = previewIndexByKey[key]
            if (existingIndex != null) {
                pending.removeAt(existingIndex)
                previewIndexByKey.remove(key)
                // Shift the indices of previews that followed the removed entry.
                previewIndexByKey.entries.toList().forEach { (previewKey, index) ->
                    if (index > existingIndex) previewIndexByKey[previewKey] = index - 1
                }
                droppedPreviewCount++
            }
        }
        // The clearing command is always queued itself, behind every command already pending.
        pending += Entry(envelope = envelope, previewKey = null)
    }

    fun flush(): List<BridgeEnvelope> {
        val envelopes = pending.map { it.envelope }
        pending.clear()
        // The stored indices point into the list just cleared, so they are reset with it.
        previewIndexByKey.clear()
        return envelopes
    }

    private class Entry(var envelope: BridgeEnvelope, var previewKey: String?)
}
