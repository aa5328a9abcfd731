package xin.dwy520ryj.bagdesign.sync

import android.content.Context
import java.io.File

/** Reads and writes sync files below a root directory. */
class SyncFileStore(private val root: File) {
    constructor(context: Context) : this(context.filesDir)

    fun read(path: String): ByteArray = file(path).readBytes()

    /**
     * An unsafe path makes this return false, while read and write throw CloudSyncFailure.Server.
     */
    fun exists(path: String): Boolean =
        runCatching { file(path).exists() }.getOrDefault(false)

    fun write(
        path: String,
        data: ByteArray,
    ) {
        val destination = file(path)
        destination.parentFile?.mkdirs()
        // Bytes go to a sibling .tmp file first, so a failed write leaves the destination
        // untouched.
        val temporary = File(destination.parentFile, "${destination.name}.tmp")
        temporary.writeBytes(data)
        temporary.renameTo(destination)
    }

    /** Resolves a relative path below the root, rejecting absolute paths and empty, "." or ".." segments. */
    private fun file(path: String): File {
        val segments = path.split("/")
        val safe =
            path.isNotEmpty() &&
                !path.startsWith("/") &&
                segments.all { it.isNotEmpty() && it != "." && it != ".." }
        if (!safe) throw CloudSyncFailure.Server("素材路径不合法")
        return File(root, path)
    }
}
