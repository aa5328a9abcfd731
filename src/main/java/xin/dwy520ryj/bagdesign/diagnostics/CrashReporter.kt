/*
 * Catches fatal JVM exceptions and Unity errors sent over the native bridge, turns each into a
 * report carrying recent breadcrumbs, queues it in a file-backed outbox, and uploads the queue in
 * size-limited batches after a short delay. install builds one shared reporter, points the log's
 * breadcrumbs at it and calls start, which records a launch breadcrumb, installs the exception
 * handler and schedules the first flush. The flushing and flushAgain flags, shared across
 * coroutines on scope, keep one pass running at a time while still honouring flush requests that
 * arrive during it.
 */
package xin.dwy520ryj.bagdesign.diagnostics

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.NativeBridge
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.BagDesignLog
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider

class CrashReporter(
    val context: DeviceContext,
    val breadcrumbs: BreadcrumbLog,
    val outbox: CrashReportOutbox,
    private val sender: CrashReportSending,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Signatures of Unity errors already reported this session; an error whose signature is here,
     * or that arrives once 20 are stored, is not reported again.
     */
    private val unitySignatures = mutableSetOf<String>()
    private var flushTask: Job? = null
    private var flushing = false
    private var flushAgain = false
    fun start() {
        breadcrumbs.record("info", "app", "launch ${context.appVersion} (${context.build}) ${context.gitCommit}")
        installExceptionHandler()
        scheduleFlush(3000L)
    }
    fun appBecameActive() = scheduleFlush(3000L)
    fun recordLifecycle(level: String, message: String) = breadcrumbs.record(level, "app", message)
    private fun installExceptionHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // The first line of the stack trace string is the exception's class and message,
                // which is used as the breadcrumb text and the report signature.
                val line = throwable.stackTraceToString().lineSequence().firstOrNull() ?: throwable.toString()
                breadcrumbs.record("error", "app", "fatal: $line")
                outbox.enqueue(bounded(context.report("crash", System.currentTimeMillis(), "jvm ${normalized(line)}",
                    throwable.stackTraceToString().take(1000), null, breadcrumbs.current.breadcrumbs)))
            }
            // Chaining to the handler that was installed before keeps the default crash behaviour,
            // and runCatching makes sure a failure while reporting cannot skip this call.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
    fun attach(bridge: NativeBridge) {
        bridge.onEvent("diag.error") { recordUnityError(it.payload) }
    }
    fun recordUnityError(payload: JSONValue?) {
        val source = payload?.get("source")?.stringValue ?: "error"
        val message = payload?.get("message")?.stringValue.orEmpty()
        val first = message.lineSequence().firstOrNull().orEmpty()
        breadcrumbs.record("error", "unity", "$source: $first")
        // Digits become # so that messages differing only in numbers share one signature, e.g.
        // "index 7 size 3" becomes "unity error index # size #".
        val signature = "unity $source ${normalized(first)}"
        // The breadcrumb above is recorded even when the report itself is dropped here.
        if (unitySignatures.size >= 20 || !unitySignatures.add(signature)) return
        val occurredAtMs = payload?.get("ts")?.intValue ?: System.currentTimeMillis()
        val report = context.report("unityError", occurredAtMs, signature, "$source: $message", payload, breadcrumbs.current.breadcrumbs)
        outbox.enqueue(bounded(report))
        scheduleFlush(2000L)
    }
    fun scheduleFlush(delayMs: Long) {
        // Cancelling the earlier pending job debounces repeated calls, so only the last delay
        // leads to a flush.
        flushTask?.cancel()
        // flush is launched as a new job in scope rather than as a child of flushTask, so a later
        // scheduleFlush cancels only a pending delay and never a flush that is already running.
        flushTask = scope.launch { delay(delayMs); scope.launch { flush() } }
    }
    // Sends pending reports batch by batch; a flush requested while one runs triggers another pass.
    suspend fun flush() {
        if (flushing) {
            flushAgain = true
            return
        }
        flushing = true
        try {
            do {
                flushAgain = false
                var pending = outbox.pending()
                while (pending.isNotEmpty()) {
                    val batch = nextBatch(pending)
                    pending = pending.drop(batch.size)
                    // A REJECTED batch is removed just like a DELIVERED one, so it is not resent.
                    // RETRY_LATER ends the whole flush and leaves the batch and all later entries
                    // in the outbox.
                    when (sender.send(batch.map { it.report })) {
                        CrashUploadOutcome.DELIVERED, CrashUploadOutcome.REJECTED -> outbox.remove(batch)
                        CrashUploadOutcome.RETRY_LATER -> return
                    }
                }
            } while (flushAgain)
        } finally {
            flushing = false
        }
    }
    companion object {
        const val UNITY_REPORTS_PER_SESSION = 20
        const val MAX_PAYLOAD_BYTES = 200 * 1024
        const val MAX_BATCH_COUNT = 5
        const val MAX_BATCH_BYTES = 700 * 1024
        /**
         * Takes up to 5 leading entries and stops before the total JSON length would pass 700 KiB,
         * but the first entry is always taken. For example, with sizes of 300K, 300K and 200K, the
         * first two give 600K, the third would make 800K, so it returns two.
         */
        fun nextBatch(entries: List<CrashReportOutbox.Entry>): List<CrashReportOutbox.Entry> {
            val result = mutableListOf<CrashReportOutbox.Entry>()
            var bytes = 0
            for (entry in entries.take(MAX_BATCH_COUNT)) {
                // Length counts characters of the encoded JSON, and an entry that fails to encode
                // counts as 0.
                val size = runCatching { BridgeCoding.json.encodeToString(CrashReport.serializer(), entry.report).length }.getOrDefault(0)
                if (result.isNotEmpty() && bytes + size > MAX_BATCH_BYTES) break
                result += entry
                bytes += size
            }
            return result
        }
        fun normalized(line: String): String = line.replace(Regex("\\d+"), "#").take(160)
        /**
         * A payload whose JSON is longer than 200 KiB is replaced by a small marker object holding
         * its length; the rest of the report is kept.
         */
        fun bounded(report: CrashReport): CrashReport {
            val payload = report.payload ?: return report
            val size = runCatching { payload.encodeToString().length }.getOrDefault(0)
            if (size <= MAX_PAYLOAD_BYTES) return report
            return report.copy(payload = JSONValue.Obj(mapOf("truncated" to JSONValue.Bool(true), "bytes" to JSONValue.Int64(size.toLong()))))
        }
        @Volatile var shared: CrashReporter? = null
            private set
        fun install(environment: AppEnvironment, context: Context, identity: InstallIdentityProvider): CrashReporter {
            // Later calls return the first reporter and ignore their arguments.
            shared?.let { return it }
            val reporter = CrashReporter(DeviceContext.current(environment), BreadcrumbLog.shared(context),
                CrashReportOutbox(File(DiagnosticsStorage.directory(context), "outbox")), CrashReportAPIClient(environment, identity))
            shared = reporter
            // 日志的 WARN / ERROR 行进面包屑
            BagDesignLog.breadcrumbs = reporter.breadcrumbs
            // start runs only after shared and the log's breadcrumbs are set.
            reporter.start()
            return reporter
        }
    }
}
