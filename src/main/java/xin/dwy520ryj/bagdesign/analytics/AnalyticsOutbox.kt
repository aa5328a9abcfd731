/*
 * Keeps each analytics event as its own JSON file in one directory. enqueue writes a file and
 * trims the oldest files beyond capacity, pending reads every file back in name order, and remove
 * deletes the given entries. All three hold the same lock, so trimming, reading and deleting never
 * interleave.
 */
package xin.dwy520ryj.bagdesign.analytics

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import xin.dwy520ryj.bagdesign.bridge.BridgeCoding

/** File-backed queue of analytics events, trimmed to the newest [capacity] files. */
class AnalyticsOutbox(
    private val directory: File,
    private val capacity: Int = 200,
) {
    private val lock = Any()
    /**
     * Tie-breaker for events in the same millisecond; it restarts at 0 for each instance, so order
     * across instances rests on the timestamp.
     */
    private var sequence = AtomicLong(0L)

    init {
        directory.mkdirs()
    }

    fun enqueue(event: AnalyticsEvent) {
        // An event that fails to encode is dropped without touching the directory.
        val payload = runCatching { BridgeCoding.json.encodeToString(AnalyticsEvent.serializer(), event).encodeToByteArray() }
            .getOrNull() ?: return

        synchronized(lock) {
            // Zero-padded timestamp and sequence keep name order equal to enqueue order.
            val name = "%015d-%010d-%s.json".format(event.occurredAtMs, sequence.incrementAndGet(), event.eventId)
            runCatching {
                // Write to a temp file first so only complete files carry the .json extension.
                val temp = File(directory, "$name.tmp")
                temp.writeBytes(payload)
                temp.renameTo(File(directory, name))
            }

            val files = fileList()
            // Names sort oldest first, so dropping the first size minus capacity keeps the newest;
            // 203 files with capacity 200 deletes the first 3.
            files.take((files.size - capacity).coerceAtLeast(0)).forEach { old ->
                runCatching { old.delete() }
            }
        }
    }

    fun pending(): List<Entry> = synchronized(lock) {
        fileList().mapNotNull { file ->
            runCatching {
                val event = BridgeCoding.json.decodeFromString(AnalyticsEvent.serializer(), file.readText())
                Entry(file, event)
            }.getOrElse {
                // An unreadable file is deleted so it does not come back on every call.
                runCatching { file.delete() }
                null
            }
        }
    }

    fun remove(entries: List<Entry>) = synchronized(lock) {
        entries.forEach { runCatching { it.file.delete() } }
    }

    private fun fileList(): List<File> = (directory.listFiles()?.toList() ?: emptyList())
        .filter { it.extension == "json" }
        .sortedBy { it.name }

    data class Entry(val file: File, val event: AnalyticsEvent)
}
