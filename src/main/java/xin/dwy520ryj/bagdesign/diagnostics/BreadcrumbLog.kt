package xin.dwy520ryj.bagdesign.diagnostics

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding

/**
 * Persistent ring buffer of breadcrumbs.
 *
 * The session left behind by the previous process is read back at start, so
 * its trail survives crashes and kills into a later process. Every record
 * rewrites the whole file while holding one lock.
 */
class BreadcrumbLog private constructor(
    private val file: File,
    private val capacity: Int = 60,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    val previous: Session?
    private val lock = Any()
    private var session: Session
    private val messageLimit = 300

    init {
        file.parentFile?.mkdirs()
        // Adopt the predecessor's file (which may fail to parse) and start a fresh session.
        previous = runCatching {
            // Read before the first persist below, because that write replaces the predecessor's
            // file with the new session.
            BridgeCoding.json.decodeFromString(Session.serializer(), file.readText())
        }.getOrNull()
        val t = now()
        session = Session(UUID.randomUUID().toString().lowercase(), t, t)
        // From here on the file holds this session, which the next process reads back as its
        // previous one.
        persist(session)
    }

    fun record(level: String, category: String, message: String) {
        val t = now()
        // Truncated outside the lock to keep the critical section short.
        val crumb = Breadcrumb(t, level, category, message.take(messageLimit))
        synchronized(lock) {
            session.breadcrumbs.add(crumb)
            if (session.breadcrumbs.size > capacity) {
                // Keeps the newest entries: with capacity 60, adding the 61st crumb drops the
                // oldest.
                session.breadcrumbs = session.breadcrumbs.takeLast(capacity).toMutableList()
            }
            session.updatedAtMs = t
            persist(session)
        }
    }

    /** A copy of the current in-memory session, so a reader never sees a record half made. */
    val current: Session
        get() = synchronized(lock) { session.copy(breadcrumbs = session.breadcrumbs.toMutableList()) }

    /**
     * Breadcrumbs of the previous or current session whose span, widened by
     * two minutes before its start and ten minutes after its last update,
     * covers [coveringMs]; empty if no session does.
     */
    fun breadcrumbs(coveringMs: Long): List<Breadcrumb> {
        // The previous session is checked first, so it wins when both widened spans cover the
        // time.
        synchronized(lock) {
            for (s in listOfNotNull(previous, session)) {
                if (coveringMs >= s.startedAtMs - 2 * 60 * 1000 &&
                    coveringMs <= s.updatedAtMs + 10 * 60 * 1000
                ) {
                    return s.breadcrumbs.toList()
                }
            }
        }
        return emptyList()
    }

    /** Crash-safe: write to a temp file then rename, so a kill mid-write
     *  never leaves a truncated JSON file behind. */
    private fun persist(snapshot: Session) {
        // Encoding or write failures are swallowed, so recording never throws.
        runCatching {
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.writeText(BridgeCoding.json.encodeToString(Session.serializer(), snapshot))
            temp.renameTo(file)
        }
    }

    @Serializable
    data class Session(
        var sessionId: String,
        var startedAtMs: Long,
        var updatedAtMs: Long,
        var breadcrumbs: MutableList<Breadcrumb> = mutableListOf(),
    )

    companion object {
        @Volatile
        private var instance: BreadcrumbLog? = null

        /** Process-wide persistent instance, lazily created and pointed at the
         *  shared diagnostics directory. Safe to call from any thread. */
        fun shared(context: Context): BreadcrumbLog =
            instance ?: synchronized(this) {
                // Second check under the lock so two racing first callers still share one
                // instance.
                instance ?: BreadcrumbLog(File(DiagnosticsStorage.directory(context), "breadcrumbs.json"))
                    .also { instance = it }
            }

        /** Factory with injectable file and capacity. */
        internal fun make(
            file: File,
            capacity: Int = 60,
        ): BreadcrumbLog = BreadcrumbLog(file, capacity)
    }
}
