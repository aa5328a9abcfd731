package xin.dwy520ryj.bagdesign.tasks

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.UUID
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import xin.dwy520ryj.bagdesign.api.UuidSerializer
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/** Strong-task center. Owns long jobs as independent server jobs so they survive leaving a screen, an app kill, and
 * reconnection; also owns banners, the background system notification, the persisted list, attachment spill, and polling. */
class TaskCenter private constructor(
    private val context: Context,
    private val files: File,
    private val scope: CoroutineScope,
) {
    /** Items change in place; every re-set of this list (never equal) tells Compose to read them again. */
    var items by mutableStateOf<List<Item>>(emptyList(), neverEqualPolicy())
        private set
    var banner by mutableStateOf<Item?>(null)
        private set
    /** Fired when a task is opened. */
    var onOpen: ((Item) -> Unit)? = null
    /** Fired after a live job is sent to the background. */
    var onBackgrounded: (() -> Unit)? = null

    private var api: JobsAPIClient? = null
    private val apis = mutableMapOf<UUID, JobsAPIClient>()
    private val handles = mutableMapOf<UUID, TaskHandle>()
    private var restored = mutableSetOf<UUID>()
    private var polling: Job? = null
    private var bannerTimer: Job? = null
    var pollIntervalMs: Long = 1500L
    var inBackground = false
        private set

    private val prefs: SharedPreferences get() = context.getSharedPreferences("bagdesign.tasks", Context.MODE_PRIVATE)

    /** Wire the API fallback and restore last launch's tasks. Owner-independent: strong tasks are never bound to one
     * owner's identity, so this does not switch or erase anything. */
    fun configure(api: JobsAPIClient) {
        this.api = api
        restore()
    }

    // ----- submit & run -----

    suspend fun run(
        kind: BackgroundTaskKind, body: JSONValue, idempotencyKey: String, detail: String,
        attachments: List<ByteArray> = emptyList(), handle: TaskHandle? = null, via: JobsAPIClient? = null,
    ): JSONValue {
        val id = submit(kind, body, idempotencyKey, detail, attachments, handle, via)
        return result(id)
    }

    suspend fun submit(
        kind: BackgroundTaskKind, body: JSONValue, idempotencyKey: String, detail: String,
        attachments: List<ByteArray> = emptyList(), handle: TaskHandle? = null, via: JobsAPIClient? = null,
    ): UUID {
        val c = via ?: api ?: throw BackgroundTaskError.unavailable
        val created = c.submit(kind.path, body, idempotencyKey)
        // The job remembers the client that created it, so cancel, retry and polling go back to
        // the same one before falling back to api.
        apis[created.jobId] = c
        handle?.let { it.bind(created.jobId); handles[created.jobId] = it }

        // A resubmit with the same idempotency key can return an existing job; it is neither
        // re-listed nor are its attachments rewritten.
        if (items.none { it.id == created.jobId }) {
            attachments.forEachIndexed { i, bytes -> runCatching { attachmentFile(created.jobId, i).writeBytes(bytes) } }
            items = listOf(Item(created.jobId, kind, detail, Status.QUEUED, System.currentTimeMillis(), null, null, null, false, attachments.size)) + items
        }
        apply(created)
        persist()
        startPolling()
        return created.jobId
    }

    /** Await a finished result; throws on fail/cancel, or as cancelled once the task is gone from the list. */
    suspend fun result(id: UUID): JSONValue {
        while (true) {
            // A task removed from the list, whether by clearFinished or a refused restore fetch,
            // ends the wait as cancelled.
            val item = item(id) ?: throw BackgroundTaskError.cancelled
            when (item.status) {
                Status.SUCCEEDED -> return item.result ?: JSONValue.Null
                Status.FAILED -> throw item.failure ?: BackgroundTaskError.unavailable
                Status.CANCELLED -> throw BackgroundTaskError.cancelled
                Status.QUEUED, Status.RUNNING -> delay(250)
            }
        }
    }

    fun item(id: UUID): Item? = items.firstOrNull { it.id == id }
    fun attachmentsOf(id: UUID): List<Bitmap> {
        val item = item(id) ?: return emptyList()
        return (0 until item.attachments).mapNotNull { i ->
            attachmentFile(id, i).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath) }
        }
    }

    /**
     * The name is the lower-case job id plus the attachment index, for example "<id>-0.jpg".
     */
    fun attachmentFile(id: UUID, index: Int) = File(files, "${id.toString().lowercase()}-$index.jpg")

    /** The user left this page; the job keeps running, reachable again from a pill or the list. */
    fun sendToBackground(handle: TaskHandle) {
        handle.watching = false                 // so it surfaces as a pill item while it runs
        onBackgrounded?.invoke()
    }

    // ----- view / cancel / retry / clear -----

    fun markViewed(id: UUID) {
        val idx = items.indexOfFirst { it.id == id }
        if (idx >= 0 && !items[idx].viewed) {
            items[idx].viewed = true
            if (banner?.id == id) banner = null
            persist()
        }
    }

    fun open(id: UUID) {
        val item = item(id) ?: return
        markViewed(id)
        onOpen?.invoke(item)
    }

    /** Cancel goes to the job's API client; then applies the state it returns. */
    suspend fun cancel(id: UUID) {
        val c = apis[id] ?: api ?: return
        // This is set before the server answers, so remainingLabel shows "正在取消" right away.
        items.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { items[it].cancelRequested = true; items = items }
        runCatching { c.cancel(id) }.getOrNull()?.let { apply(it) }
        persist()
    }

    suspend fun retry(id: UUID) {
        val c = apis[id] ?: api ?: return
        val created = runCatching { c.retry(id) }.getOrNull() ?: return
        // A retried task is reset to unfinished and unviewed so it announces again when it next
        // finishes.
        items.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let {
            items[it].viewed = false
            items[it].failure = null
            items[it].finishedAt = null
        }
        apply(created)
        persist()
        startPolling()
    }

    fun clearFinished() {
        items.filter { it.status.finished }.forEach { removeFiles(it) }
        items = items.filter { !it.status.finished }
        persist()
    }

    fun dismissBanner() { bannerTimer?.cancel(); banner = null }

    // ----- list model -----

    val active: List<Item> get() = items.filter { it.running }
    val unviewed: List<Item> get() = items.filter { it.status.finished && !it.viewed && it.status != Status.CANCELLED }
    /** What the pill shows: running tasks the user is not watching, plus finished-unviewed, minus quiet kinds. */
    val pillItems: List<Item>
        get() = items.filter {
            if (it.kind.quiet) false
            else if (it.running) handles[it.id]?.watching != true
            else !(it.viewed || it.status == Status.CANCELLED)
        }

    fun progress(item: Item, now: Long = System.currentTimeMillis()): Double = when (item.status) {
        Status.SUCCEEDED -> 1.0
        Status.FAILED, Status.CANCELLED -> 0.0
        Status.QUEUED -> 0.04
        // At start this gives 0.06. When elapsed equals expected, 1 - e^-1.6 ≈ 0.80, so progress ≈
        // 0.80 * 0.89 + 0.06 ≈ 0.77. The curve only approaches 0.89 + 0.06 = 0.95, which the cap
        // also enforces.
        Status.RUNNING -> minOf(0.95, (1 - exp((now - item.createdAt) / 1000.0 / item.kind.expected * -1.6)) * 0.89 + 0.06)
    }

    fun stepLabel(item: Item, now: Long = System.currentTimeMillis()): String {
        val steps = item.kind.steps
        val ratio = (now - item.createdAt) / 1000.0 / item.kind.expected
        // The index is clamped at both ends. A negative ratio from a clock ahead of now maps to
        // step 0, and overtime stays on the last step. With 4 steps and ratio 0.6 the index is 2.
        return steps[minOf(steps.size - 1, maxOf(0, (ratio * steps.size).toInt()))]
    }

    fun remainingLabel(item: Item, now: Long = System.currentTimeMillis()): String {
        if (item.status == Status.QUEUED) return "排队中"
        if (item.cancelRequested) return "正在取消"
        val elapsed = (now - item.createdAt) / 1000.0
        val remaining = item.kind.expected - elapsed
        return when {
            // Rounds to a multiple of 5 seconds. 12 s left gives 2.4 + 0.5 = 2.9, which rounds to
            // 3 and shows 15. 8 s left gives 2.1, which rounds to 2 and shows 10.
            remaining > 7 -> "约 ${((remaining / 5) + 0.5).roundToInt() * 5} 秒"
            elapsed < item.kind.expected * 1.6 -> "马上就好"
            else -> "比平时久，仍在进行"
        }
    }

    // ----- polling & reconciliation -----

    private fun startPolling() {
        // At most one poll loop runs. It clears polling itself once nothing is running, so a later
        // submit or retry can start a new one.
        if (polling != null) return
        if (items.none { it.running }) return
        polling = scope.launch {
            refresh()
            while (true) {
                if (items.none { it.running }) { polling = null; return@launch }
                delay(pollIntervalMs)
                refresh()
            }
        }
    }

    suspend fun refresh() {
        for (id in items.filter { it.running }.map { it.id }) {
            val c = apis[id] ?: api ?: continue
            runCatching { c.job(id) }.getOrNull()?.let { apply(it) }
        }
        persist()
    }

    private fun apply(job: ServerJob, announce: Boolean = true) {
        val idx = items.indexOfFirst { it.id == job.jobId }
        if (idx < 0) return
        // Only the first reconciliation after a restore stays quiet: remove returns true once per
        // restored id, so later transitions of that job announce normally.
        val announceIt = !restored.remove(job.jobId) && announce
        val wasRunning = items[idx].running
        items[idx].apply {
            status = Status.of(job.status)
            cancelRequested = job.cancelRequested == true
            result = job.result
            projectId = job.projectId
            // A failure is recorded only while the status is FAILED. A failure field on any other
            // status is ignored.
            job.failure?.let { if (status == Status.FAILED) failure = BackgroundTaskError(it.code, it.message, it.retryable) }
            job.createdAt?.let { parseInstant(it)?.let { ms -> createdAt = ms } }
            // For finishedAt the server's timestamp wins, then any earlier local value, then now,
            // so the time doesn't move on later polls.
            if (status.finished) finishedAt = job.finishedAt?.let { parseInstant(it) } ?: finishedAt ?: System.currentTimeMillis()
            if (status == Status.SUCCEEDED) summaryOf(this)?.let { detail = it }
        }
        // Only a running-to-finished transition announces, so repeated polls of a job that has
        // already finished never raise another banner or notification.
        if (wasRunning && items[idx].status.finished) {
            if (announceIt) finished(items[idx]) else {
                handles.remove(items[idx].id)
                // On the quiet path, quiet or cancelled tasks are marked viewed so they don't
                // linger in the pill.
                if (items[idx].kind.quiet || items[idx].status == Status.CANCELLED) items[idx].viewed = true
            }
        }
    }

    private fun finished(item: Item) {
        val handle = handles[item.id]
        val watching = handle?.watching == true
        handles.remove(item.id)
        // Cancelled tasks never produce a banner or a notification.
        if (item.status == Status.CANCELLED) return
        if (watching || item.kind.quiet) {
            items.firstOrNull { it.id == item.id }?.viewed = true   // completes where the user watches; never a banner
        } else if (inBackground) {
            notify(item)                                         // OS notification while backgrounded
        } else {
            showBanner(item)                                     // otherwise surface a banner
        }
    }

    private fun showBanner(item: Item) {
        bannerTimer?.cancel()
        banner = item
        // A new banner cancels the previous timer, so each banner gets the full 6 seconds.
        bannerTimer = scope.launch { delay(6000); banner = null }
    }

    private fun summaryOf(item: Item): String? = when (item.kind) {
        BackgroundTaskKind.DESIGN_PHOTO, BackgroundTaskKind.DESIGN_TEXT ->
            item.result?.get("proposal")?.get("summary")?.stringValue?.takeIf { it.isNotEmpty() }
        BackgroundTaskKind.REVIEW ->
            item.result?.get("summary")?.stringValue?.takeIf { it.isNotEmpty() }?.take(40)
        else -> null
    }

    // ----- background / foreground -----

    fun enteredBackground() {
        inBackground = true
        // While backgrounded, polling is started only for tasks that could notify, which excludes
        // quiet kinds.
        if (items.any { it.running && !it.kind.quiet }) startPolling()
    }

    fun enteredForeground() {
        inBackground = false
        startPolling()
        scope.launch { refresh() }
    }

    private fun notify(item: Item) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(NotificationChannel("tasks", "任务", NotificationManager.IMPORTANCE_DEFAULT))
        val title = if (item.status == Status.SUCCEEDED) item.kind.doneTitle else item.kind.failTitle
        val text = if (item.status == Status.SUCCEEDED) "${item.detail} · 点开查看" else (item.failure?.message ?: "可在 App 里重试")
        val pending = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            launch.putExtra("kind", "task")
            launch.putExtra("jobId", item.id.toString())
            launch.putExtra("jobType", item.kind.wire)
            launch.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Each job's hashCode serves as the request code, giving every task its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the code repeats.
            PendingIntent.getActivity(context, item.id.hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(context, "tasks")
            .setSmallIcon(xin.dwy520ryj.bagdesign.R.drawable.app_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .apply { pending?.let { setContentIntent(it) } }
            .build()
        // Posting can throw (e.g. when notifications aren't permitted); a failed post is ignored.
        runCatching { mgr.notify(("task." + item.id).hashCode(), notification) }
    }

    // ----- persistence -----

    private fun persist() {
        // Every in-place change is followed by persist, so this is where Compose hears of it.
        items = items
        // Status, result and failure are not stored; they are fetched back from the server on
        // restore.
        val records = items.map { Record(it.id, it.kind.wire, it.detail, it.createdAt, it.viewed, it.attachments) }
        runCatching { prefs.edit().putString(RECORDS_KEY, BridgeCoding.json.encodeToString(ListSerializer(Record.serializer()), records)).apply() }
    }

    private fun restore() {
        // Restore runs only into an empty list, so calling configure again doesn't overwrite live
        // tasks.
        if (items.isNotEmpty()) return
        val text = prefs.getString(RECORDS_KEY, null) ?: return
        val records = runCatching { BridgeCoding.json.decodeFromString<List<Record>>(text) }.getOrNull() ?: return
        val cutoff = System.currentTimeMillis() - KEEP_MS
        restored = records.map { it.id }.toMutableSet()
        // Records older than KEEP_MS or of a kind this build doesn't know are dropped, with their attachment files.
        items = records.mapNotNull { record ->
            val kind = BackgroundTaskKind.of(record.kind)?.takeIf { record.createdAt > cutoff }
            if (kind == null) { removeFiles(record.id, record.attachments); return@mapNotNull null }
            // Restored tasks start as QUEUED so they count as running; refresh and the poll loop
            // then include them until the server reports their real state.
            Item(record.id, kind, record.detail, Status.QUEUED, record.createdAt, null, null, null, record.viewed, record.attachments)
        }
        if (items.isEmpty()) return
        val c = api ?: return
        scope.launch {
            /* The server's job is authoritative: reconcile every locally-listed task to it; a task whose job can't be
               fetched for now stays listed and is tried again by polling; one the server refuses drops from this list only. */
            for (id in items.map { it.id }) {
                val fetched = runCatching { c.job(id) }
                val job = fetched.getOrNull()
                // If the server refuses the job for good, the task and its attachment files are
                // removed locally only; a retryable failure (offline, 5xx) keeps them.
                if (job != null) apply(job, announce = false)
                else if ((fetched.exceptionOrNull() as? BackgroundTaskError)?.retryable == false) {
                    item(id)?.let { removeFiles(it) }; items = items.filter { it.id != id }
                }
            }
            persist()
            startPolling()
        }
    }

    private fun removeFiles(item: Item) = removeFiles(item.id, item.attachments)

    private fun removeFiles(id: UUID, attachments: Int) {
        repeat(attachments) { i -> attachmentFile(id, i).delete() }
    }

    data class Item(
        val id: UUID,
        val kind: BackgroundTaskKind,
        var detail: String,
        var status: Status,
        var createdAt: Long,
        var finishedAt: Long?,
        var failure: BackgroundTaskError?,
        var result: JSONValue?,
        var viewed: Boolean,
        val attachments: Int,
        var cancelRequested: Boolean = false,
        var projectId: String? = null,
    ) {
        val running: Boolean get() = !status.finished
    }

    /** A persisted task record. Its outcome is server state, fetched back on launch; only these few bytes live on device. */
    @Serializable
    private data class Record(
        @Serializable(with = UuidSerializer::class) val id: UUID,
        val kind: String,
        val detail: String,
        val createdAt: Long,
        val viewed: Boolean,
        val attachments: Int,
    )

    enum class Status(val wire: String) {
        QUEUED("queued"),
        RUNNING("running"),
        SUCCEEDED("succeeded"),
        FAILED("failed"),
        CANCELLED("cancelled");
        val finished get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
        /**
         * Server states arrive in upper case, unlike wire. Any unrecognised state is treated as
         * FAILED, which counts as finished and ends polling for that job.
         */
        companion object { fun of(server: String) = when (server) { "QUEUED" -> QUEUED; "RUNNING" -> RUNNING; "SUCCEEDED" -> SUCCEEDED; "CANCELLED" -> CANCELLED; else -> FAILED } }
    }

    companion object {
        private const val RECORDS_KEY = "backgroundTasks.v1"
        /// How long a task stays on this device's list, counted from its creation.
        private const val KEEP_MS = 48 * 60 * 60 * 1000L

        @Volatile
        lateinit var shared: TaskCenter
            private set

        fun install(context: Context, scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)) {
            // The first install wins and later calls are ignored. The application context is held
            // so no activity is retained.
            if (::shared.isInitialized) return
            shared = TaskCenter(context.applicationContext, File(context.cacheDir, "tasks").apply { mkdirs() }, scope)
        }

        /// Accept Instant ("…Z") and OffsetDateTime ("…+08:00") text and reduce both to epoch millis.
        fun parseInstant(text: String): Long? =
            runCatching { java.time.Instant.parse(text).toEpochMilli() }.getOrNull()
                ?: runCatching { java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()

        /// Test-only construction over caller-owned storage and scope.
        fun makeForTest(context: Context, files: File, scope: CoroutineScope) = TaskCenter(context, files, scope)
    }
}
