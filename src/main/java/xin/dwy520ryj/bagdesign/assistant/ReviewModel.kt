/*
 * Runs one AI review of a bag project and keeps what the UI shows about it. When a drawer opens,
 * present() either shows the stored review for that revision or starts a run. A run uses the
 * attached ReviewCapturing to read the digest, make data and view images, then sends them to the
 * assistant client. phase, presentedProject, records and reviews are Compose state. Records are
 * saved as JSON in SharedPreferences, while reviews stay in memory only. attach() must come before
 * a run, and the drawer toggles the in-flight TaskHandle's watching flag.
 */
package xin.dwy520ryj.bagdesign.assistant

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.shell.DisplayName
import xin.dwy520ryj.bagdesign.tasks.TaskHandle

/**
 * 审查副驾的状态机。
 *
 * phase 决定横幅与抽屉显示什么。审过的单子落盘，同一版不重审。
 */
class ReviewModel(
    private val client: AssistantServicing,
    private val defaults: SharedPreferences,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /** 跑一趟要的阶段；决定横幅/抽屉的文案。 */
    sealed class Phase {
        object Idle : Phase()
        data class Working(val step: String) : Phase()
        data class Done(val review: ProjectReview) : Phase()
        data class Failed(val reason: String, val upgrade: Boolean) : Phase()
    }

    /** 这份单子在哪一版被审过。 */
    @Serializable
    data class Record(var revisionId: String? = null, var reviewId: String)

    var phase: Phase by mutableStateOf(Phase.Idle)
        private set
    /** 抽屉现在看的是哪个项目；null 收着。 */
    var presentedProject: String? by mutableStateOf(null)
    /**
     * Records are read once, at construction. reviews starts empty, so after a restart a matching
     * record has no review behind it.
     */
    var records: Map<String, Record> by mutableStateOf(loadRecords())
        private set
    var reviews: Map<String, ProjectReview> by mutableStateOf(emptyMap())
        private set

    /** Held strongly: the capture itself holds the session weakly, and nothing else keeps it. */
    private var capture: ReviewCapturing? = null
    /** 最新一次请求的句柄（开关抽屉时改它的 watching）。 */
    private var handle: TaskHandle? = null
    /**
     * Non-null while a run is in flight; start() checks it so only one run exists at a time.
     */
    private var running: Job? = null

    companion object {
        const val RECORDS_KEY = "assistant.reviews"
        /** 拍图用的视角。 */
        val reviewViews = listOf("threeQuarterFrontLeft", "front", "back", "left")
    }

    fun attach(capture: ReviewCapturing) {
        this.capture = capture
    }

    /** 这个单子的「这一版」是否已经审过。 */
    fun hasReview(projectId: String, revisionId: String?): Boolean {
        // A null revision never counts as reviewed. Example: if the record for "p" holds "r1",
        // then ("p","r1") is true and ("p","r2") is false.
        if (revisionId == null) return false
        return records[projectId]?.revisionId == revisionId
    }

    /** 开抽屉。这一版审过且有成品就直接亮成品；否则开审。 */
    fun present(projectId: String, revisionId: String?) {
        presentedProject = projectId
        // Turns watching back on for a run that is already going in the background.
        handle?.watching = true
        if (!hasReview(projectId, revisionId)) {
            start(projectId, revisionId)
            return
        }
        // A record can match while reviews lacks the entry, for example after a restart; the else
        // branch then starts a fresh run.
        val review = reviews[projectId]
        if (review != null) phase = Phase.Done(review)
        else start(projectId, revisionId)
    }

    /** 关抽屉（不掐断任务，收进后台）。 */
    fun dismiss() {
        presentedProject = null
        handle?.watching = false
    }

    /** 开始一趟评审；已有一趟在跑就不重复。 */
    fun start(projectId: String, revisionId: String?) {
        // A call made while any run is going is dropped, even for another project; the current run
        // keeps its own projectId.
        if (running != null) return
        running = scope.launch {
            run(projectId, revisionId)
            running = null
        }
    }

    val isWorking: Boolean get() = phase is Phase.Working

    suspend fun run(projectId: String, revisionId: String?) {
        // Without a capture the run fails before any Working step.
        val capture = this.capture
        if (capture == null) {
            phase = Phase.Failed("引擎还没准备好", upgrade = false)
            return
        }
        phase = Phase.Working("读取项目")
        // getOrElse is inline, so this return leaves run(). capturing has already set phase to
        // Failed.
        val digest = capturing("读取项目失败") { capture.digest() }.getOrElse { return }
        // 以工程自己报的 revisionId 为准。
        val rev = digest["revisionId"]?.stringValue ?: revisionId
        phase = Phase.Working("计算纸样与用料")
        val make = capturing("计算纸样与用料失败") { capture.make() }.getOrElse { return }
        phase = Phase.Working("拍摄多角度图")
        val views = capturing("拍摄多角度图失败") { capture.views() }.getOrElse { return }
        phase = Phase.Working("AI 评审中")
        try {
            // The initial watching value reflects whether the drawer shows this project when the
            // request is submitted.
            val h = TaskHandle(watching = (presentedProject == projectId))
            this.handle = h
            try {
                val submission = ReviewSubmission(
                    projectId = projectId,
                    revisionId = rev,
                    digest = digest,
                    make = make,
                    images = views,
                )
                val review = client.review(submission, h)
                remember(review, projectId, rev)
                phase = Phase.Done(review)
            } finally {
                // Clears the handle on success and on throw alike, so later present/dismiss calls
                // leave a finished request alone.
                handle = null
            }
        } catch (failure: AssistantFailure) {
            phase = Phase.Failed(failure.displayMessage, upgrade = failure.isQuota)
        } catch (e: Exception) {
            phase = Phase.Failed(AssistantFailure.Network.displayMessage, upgrade = false)
        }
    }

    /**
     * One capture step. A failure ends the run as Failed: a BridgeError with the engine's message,
     * any other error with [failure].
     */
    private inline fun <T> capturing(failure: String, step: () -> T): Result<T> =
        try {
            Result.success(step())
        } catch (e: BridgeError) {
            phase = Phase.Failed(DisplayName.error(e.message), upgrade = false)
            Result.failure(e)
        } catch (e: Exception) {
            phase = Phase.Failed(failure, upgrade = false)
            Result.failure(e)
        }

    private fun remember(review: ProjectReview, projectId: String, revisionId: String?) {
        reviews = reviews + (projectId to review)
        // Stores the run's revision, or the review's own revision when that is null. Example: rev
        // null and review.revisionId "r3" gives Record("r3", reviewId).
        records = records + (projectId to Record(revisionId ?: review.revisionId, review.reviewId))
        // A failed save is ignored; the in-memory maps are already updated.
        runCatching {
            defaults.edit().putString(RECORDS_KEY, BridgeCoding.json.encodeToString(records)).apply()
        }
    }

    private fun loadRecords(): Map<String, Record> {
        val s = defaults.getString(RECORDS_KEY, null) ?: return emptyMap()
        // A stored string that fails to decode gives an empty map instead of an error.
        return runCatching<Map<String, Record>> { BridgeCoding.json.decodeFromString(s) }
            .getOrDefault(emptyMap())
    }
}
