/*
 * Records usage events into a persistent outbox and uploads them in throttled batches. Each public
 * hook calls record, sometimes after per-project or per-session dedupe in the last*Id fields.
 * record enqueues a cleaned event and then calls scheduleFlush. scheduleFlush debounces through
 * flushTask, and flush drains the outbox in batches of up to 50, while flushing and flushAgain
 * keep only one drain running. install builds the process-wide instance once and starts it.
 */
package xin.dwy520ryj.bagdesign.analytics

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.diagnostics.DeviceContext

/**
 * 事件记录与节流上传。
 *
 * 设计要点：
 * - 事件先进持久化待发送队列，再按批上传；服务端收下或拒收后删除
 * - source 取值集合只许服务端取值
 */
class AnalyticsRecorder(
    val appVersion: String,
    val osVersion: String,
    val outbox: AnalyticsOutbox,
    private val sender: AnalyticsEventSending,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /** 上一个已打开设计的项目 id：同一项目不重复记 design_open */
    private var lastDesignProjectId: String? = null
    /**
     * Dedupe markers for presentation_open and make_open. A null id also counts as a value, so a
     * repeated null id is skipped too.
     */
    private var lastPresentationProjectId: String? = null
    private var lastMakeProjectId: String? = null
    /** 制作完成去重：同一会话标识仅记一次 */
    private var lastMakeCompleteToken: String? = null

    /**
     * Holds the delayed flush. Each scheduleFlush cancels it, so a burst of calls leads to one
     * flush after the last delay.
     */
    private var flushTask: Job? = null
    private var flushing = false
    /**
     * Set when flush is called while another flush is suspended in send. The running loop then
     * reads the outbox once more instead of starting a second drain.
     */
    private var flushAgain = false

    /** 应用启动：记一次 app_open，3 秒后冲洗队列 */
    fun start() {
        record(AnalyticsEventName.APP_OPEN)
        // record has just scheduled a 1000 ms flush; this call cancels it, so the first flush
        // comes 3 s after start.
        scheduleFlush(3000)
    }

    /** 应用回到前台：也记一次 app_open，3 秒后冲洗队列。 */
    fun appBecameActive() {
        record(AnalyticsEventName.APP_OPEN)
        scheduleFlush(3000)
    }

    /** 项目创建：来源只允许服务端取值的取值集合 */
    fun projectCreated(source: AnalyticsCreateSource) {
        record(AnalyticsEventName.PROJECT_CREATE, mapOf("source" to source.wire))
    }

    /** 项目打开 */
    fun projectOpened() {
        record(AnalyticsEventName.PROJECT_OPEN)
    }

    /**
     * 成功打开设计。传项目 id：同一项目不重复记；打开新项目时复位去重标记，
     * 这样"打开项目 B → 回到项目 A"对 A 重新记一次。
     */
    fun designOpened(projectId: String?) {
        if (projectId.isNullOrEmpty()) return
        // The reset comes before the equality check. Opening A, then B, then A again records
        // design_open for A a second time and lets presentation and make opens for A be recorded
        // again.
        if (projectId != lastDesignProjectId) {
            lastPresentationProjectId = null
            lastMakeProjectId = null
        }
        if (projectId == lastDesignProjectId) return
        lastDesignProjectId = projectId
        record(AnalyticsEventName.DESIGN_OPEN)
    }

    /** 进入排版版式。按项目去重（打开新设计时复位）。 */
    fun presentationOpened(projectId: String?) {
        if (projectId == lastPresentationProjectId) return
        lastPresentationProjectId = projectId
        record(AnalyticsEventName.PRESENTATION_OPEN)
    }

    /** 进入制作指南。按项目去重（打开新设计时复位）。 */
    fun makeOpened(projectId: String?) {
        if (projectId == lastMakeProjectId) return
        lastMakeProjectId = projectId
        record(AnalyticsEventName.MAKE_OPEN)
    }

    /** 排版版式导出 */
    fun presentationExported() {
        record(AnalyticsEventName.PRESENTATION_EXPORT)
    }

    /** 制作完成：按会话标识每次会话仅首次记；无会话标识时退回当前设计项目 id */
    fun makeCompleted(sessionId: String?) {
        // A null or empty session id falls back to the current design project id, then to the
        // fixed token. So completions with no id and no design open are recorded only once in a
        // row.
        val token = sessionId?.takeIf { it.isNotEmpty() } ?: lastDesignProjectId ?: "make"
        if (token == lastMakeCompleteToken) return
        lastMakeCompleteToken = token
        record(AnalyticsEventName.MAKE_COMPLETE)
    }

    fun record(
        name: AnalyticsEventName,
        props: Map<String, String> = emptyMap(),
        atMs: Long = System.currentTimeMillis(),
    ) {
        val cleanedProps: Map<String, String> = when (name) {
            AnalyticsEventName.PROJECT_CREATE -> {
                // source 只留可上传的取值集合；非法值整项丢弃
                props["source"]?.takeIf { it in serviceSources }?.let { mapOf("source" to it) }
                    ?: emptyMap()
            }
            else -> emptyMap() // 其余事件不带属性
        }
        // Each event gets a fresh lowercase UUID as its id before it is persisted.
        outbox.enqueue(
            AnalyticsEvent(
                eventId = UUID.randomUUID().toString().lowercase(),
                name = name.wire,
                occurredAtMs = atMs,
                props = cleanedProps,
            ),
        )
        // 1 秒节流后冲洗
        scheduleFlush(delayMs = 1000)
    }

    fun scheduleFlush(delayMs: Long) {
        flushTask?.cancel()
        flushTask = scope.launch {
            delay(delayMs)
            // Flush runs in its own child of scope, not inside flushTask. A later scheduleFlush
            // that cancels flushTask therefore cannot interrupt an upload that is already under
            // way.
            scope.launch { flush() }
        }
    }

    /** 冲洗队列：每批 ≤50 条，服务端收下或拒收后删除；可恢复失败留队列下次再冲 */
    suspend fun flush() {
        if (flushing) {
            flushAgain = true
            return
        }
        flushing = true
        try {
            do {
                flushAgain = false
                // Snapshot of the outbox. Events enqueued during this pass are picked up by the
                // flushAgain loop or by the next scheduled flush.
                var pending = outbox.pending()
                while (pending.isNotEmpty()) {
                    // With 120 pending events, the loop sends batches of 50, 50 and 20.
                    val batch = pending.take(MAX_BATCH_COUNT)
                    pending = pending.drop(batch.size)
                    val events = batch.map { it.event }
                    val outcome = sender.send(events, appVersion, osVersion)
                    // 收下或拒收即删；可恢复失败停住留给下次
                    when (outcome) {
                        AnalyticsUploadOutcome.DELIVERED,
                        AnalyticsUploadOutcome.REJECTED,
                        -> outbox.remove(batch)
                        // Leaves this batch and the rest in the outbox; the finally block still
                        // clears flushing.
                        AnalyticsUploadOutcome.RETRY_LATER -> return
                    }
                }
            } while (flushAgain)
        } finally {
            flushing = false
        }
    }

    companion object {
        const val MAX_BATCH_COUNT: Int = 50

        /** 进程级唯一实例；install 前为 null */
        @Volatile
        var shared: AnalyticsRecorder? = null
            private set

        /** 可上传的 source 取值集合 */
        private val serviceSources: Set<String> = setOf(
            AnalyticsCreateSource.TEXT.wire,
            AnalyticsCreateSource.PHOTO.wire,
            AnalyticsCreateSource.BLANK.wire,
            AnalyticsCreateSource.GOLDEN_TOTE.wire,
            AnalyticsCreateSource.SHAPE_TEMPLATE.wire,
            AnalyticsCreateSource.CUSTOM_SHAPE.wire,
        )

        fun install(
            environment: AppEnvironment,
            context: Context,
            identity: InstallIdentityProvider,
        ): AnalyticsRecorder {
            // 已装配则直接返回已有实例，不重置。
            shared?.let { return it }
            val device = DeviceContext.current(environment)
            val db = AnalyticsStorage.directory(context)
            val recorder = AnalyticsRecorder(
                appVersion = device.appVersion,
                osVersion = device.osVersion,
                outbox = AnalyticsOutbox(File(db, "outbox")),
                sender = AnalyticsAPIClient(environment, identity),
            )
            shared = recorder
            recorder.start()
            return recorder
        }
    }
}
