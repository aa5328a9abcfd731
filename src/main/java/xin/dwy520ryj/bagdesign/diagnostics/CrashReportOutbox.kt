/*
 * Stores crash reports as one JSON file each and returns them oldest first for upload. enqueue
 * writes the file and trims the queue to capacity, pending reads the files and deletes unparsable
 * ones, and remove drops sent entries. All three share one lock.
 */
package xin.dwy520ryj.bagdesign.diagnostics

import java.io.File

import xin.dwy520ryj.bagdesign.bridge.BridgeCoding

/** 崩溃队列。一份崩溃一个文件，文件名含 [CrashReport.reportId]；
 *  超出容量时从最早入队的文件开始删除。 */
class CrashReportOutbox(
    private val directory: File,
    private val capacity: Int = 50,
) {
    data class Entry(val file: File, val report: CrashReport)

    private val lock = Any()

    init {
        directory.mkdirs()
    }

    /** 入队。序列化或持久化失败一律吞掉。先写临时文件再改名。 */
    fun enqueue(report: CrashReport) {
        val bytes = runCatching { BridgeCoding.json.encodeToString(CrashReport.serializer(), report).encodeToByteArray() }.getOrNull()
            ?: return
        synchronized(lock) {
            // The timestamp is zero-padded to 15 digits, so 1700000000000 becomes 001700000000000
            // and name order matches time order.
            val final = File(directory, "${"%015d".format(report.occurredAtMs)}-${report.reportId}.json")
            // The temporary name ends in .tmp, so fileList skips it until the rename. A failed
            // write or rename is ignored.
            runCatching { File(directory, "${final.name}.tmp").apply { writeBytes(bytes) }.renameTo(final) }
            val files = fileList()
            // Deletes the oldest overflow: with 53 files and capacity 50, the first 3 are deleted.
            files.take((files.size - capacity).coerceAtLeast(0)).forEach { runCatching { it.delete() } }
        }
    }

    /** 待上传队列（按入队时间序）。无法解析的文件直接删掉。 */
    fun pending(): List<Entry> = synchronized(lock) {
        fileList().mapNotNull { file ->
            val report = runCatching { BridgeCoding.json.decodeFromString(CrashReport.serializer(), file.readText()) }.getOrNull()
            if (report == null) {
                runCatching { file.delete() }
                null
            } else Entry(file, report)
        }
    }

    /** 删除给定条目的文件。 */
    fun remove(entries: List<Entry>) = synchronized(lock) {
        entries.forEach { entry -> runCatching { entry.file.delete() } }
    }

    /** 队列文件**按入队时间序**（文件名自带零填充时间戳前缀，字典序即时间序）。 */
    private fun fileList() = directory.listFiles().orEmpty()
        .filter { it.extension == "json" }
        .sortedBy { it.name }
}
