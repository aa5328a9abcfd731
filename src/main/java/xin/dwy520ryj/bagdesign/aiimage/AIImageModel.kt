/*
 * Runs the AI image generation flow for one project at a time, holding Compose state that a UI
 * reads. `present` and `dismiss` open and close the sheet, and `load` binds a project and fetches
 * its server jobs. `submit` first makes sure the project is synced, then uploads any reference
 * images the server lacks, and then creates a job. A single coroutine polls unfinished jobs
 * through `refreshActive` until none remain. Images of succeeded jobs are downloaded into a cache
 * directory and looked up by image id.
 */
package xin.dwy520ryj.bagdesign.aiimage

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xin.dwy520ryj.bagdesign.account.AccountFailure
import xin.dwy520ryj.bagdesign.account.AccountModel
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel
import xin.dwy520ryj.bagdesign.sync.CloudSyncServicing
import xin.dwy520ryj.bagdesign.tasks.ServerJob

class AIImageModel(
    private val account: AccountModel,
    private val sync: CloudSyncModel,
    private val assets: CloudSyncServicing,
    private val client: AIImageServicing,
    private val cache: File,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /**
     * Places the image cache in an "ai-images" folder under the app's cache directory.
     */
    constructor(
        account: AccountModel,
        sync: CloudSyncModel,
        assets: CloudSyncServicing,
        client: AIImageServicing,
        context: Context,
    ) : this(account, sync, assets, client, File(context.cacheDir, "ai-images"))

    /**
     * Set only by `load`, and `submit` does nothing while it is null.
     */
    var projectId: String? by mutableStateOf(null)
        private set
    var kind: AIImageKind by mutableStateOf(AIImageKind.PRODUCT)
    var note by mutableStateOf("")
    var references: List<File> by mutableStateOf(emptyList())
    var presentedProject: String? by mutableStateOf(null)
    var jobs: List<ServerJob> by mutableStateOf(emptyList())
        private set
    var images: Map<UUID, File> by mutableStateOf(emptyMap())
        private set
    var submitting by mutableStateOf(false)
        private set
    var message: String? by mutableStateOf(null)
    var suggestsUpgrade by mutableStateOf(false)
        private set
    var focusedJob: UUID? by mutableStateOf(null)
    var pollIntervalMs: Long = 3_000

    /**
     * Cleared when `load` switches project, after a successful create, and after any non-network
     * AI failure.
     */
    private var pendingKey: String? = null
    private var polling: Job? = null
    var onSubmitted: (() -> Unit)? = null

    /**
     * Drives both the start guard and the loop condition of polling.
     */
    val hasActiveJobs: Boolean get() = jobs.any { !it.isFinished }
    val isSignedIn: Boolean get() = account.session != null

    /**
     * Keeps at most `maxReferences` files, so three passed files leave only the first two.
     */
    fun present(projectId: String, references: List<File> = emptyList()) {
        this.references = references.take(maxReferences)
        presentedProject = projectId
    }

    /**
     * Stops polling but keeps jobs and images, so reopening the same project shows them again.
     */
    fun dismiss() {
        presentedProject = null
        focusedJob = null
        polling?.cancel()
        polling = null
    }

    /**
     * Switching to another project clears its job list, message, upgrade hint and pending key.
     * Reloading the same project keeps them. Without a session it returns after that reset,
     * without fetching.
     */
    suspend fun load(projectId: String) {
        if (this.projectId != projectId) {
            this.projectId = projectId
            jobs = emptyList()
            message = null
            suggestsUpgrade = false
            pendingKey = null
        }
        if (account.session == null) return
        try {
            jobs = client.jobs(projectId, account.accessToken())
            fetchImages()
            startPolling()
        } catch (e: Exception) {
            show(e)
        }
    }

    /**
     * Returns early while a submit is running, when signed out, when no project is loaded, or when
     * there are no references. Only the sign-in and reference cases set a message.
     */
    suspend fun submit() {
        if (submitting) return
        if (account.session == null) { message = "请先登录"; return }
        val id = projectId ?: return
        if (references.isEmpty()) { message = "请先生成视角组"; return }
        submitting = true
        message = null
        suggestsUpgrade = false
        try {
            // Syncs only when needed, then reads the state again because the sync itself may have
            // failed or hit a conflict.
            if (sync.stateFor(id) !is CloudSyncModel.ProjectStateMark.Synced) sync.syncNow()
            val mark = sync.stateFor(id)
            if (mark !is CloudSyncModel.ProjectStateMark.Synced) {
                message = if (mark is CloudSyncModel.ProjectStateMark.Conflict) {
                    "云端有更新的版本，请先在项目列表处理冲突"
                } else {
                    sync.lastError ?: "项目还没同步到云端"
                }
                return
            }
            // The digest list keeps the reference order and any duplicates, while the map holds
            // each distinct payload once. For example, the same file passed twice gives two
            // digests and a single upload.
            val digests = ArrayList<String>()
            val payloads = LinkedHashMap<String, ByteArray>()
            for (file in references) {
                val bytes = file.readBytes()
                val digest = CloudSyncModel.sha256(bytes)
                digests.add(digest)
                payloads[digest] = bytes
            }
            val missing = assets.missingAssets(digests, account.accessToken())
            for (digest in missing) {
                // A reported digest with no local payload is skipped rather than failing the
                // submit.
                val bytes = payloads[digest] ?: continue
                assets.uploadAsset(digest, bytes, account.accessToken())
            }
            // The key survives network failures so a resubmit reuses it.
            val key = pendingKey ?: UUID.randomUUID().toString()
            pendingKey = key
            // A blank or whitespace-only note is sent as no prompt.
            val prompt = note.trim().takeIf { it.isNotEmpty() }
            val job = client.create(id, kind, prompt, digests, key, account.accessToken())
            pendingKey = null
            note = ""
            upsert(job)
            focusedJob = job.id
            onSubmitted?.invoke()
            startPolling()
        } catch (e: AIImageFailure) {
            if (e !is AIImageFailure.Network) pendingKey = null
            show(e)
        } catch (e: CloudSyncFailure) {
            message = e.displayMessage
        } catch (e: Exception) {
            show(e)
        } finally {
            submitting = false
        }
    }

    suspend fun cancel(job: ServerJob) = update(job) { servicing, token -> servicing.cancel(job.id, token) }

    /**
     * Polling restarts because the retried job may be active again.
     */
    suspend fun retry(job: ServerJob) {
        suggestsUpgrade = false
        update(job) { servicing, token -> servicing.retry(job.id, token) }
        startPolling()
    }

    fun imageURL(imageId: UUID): File? = images[imageId]

    /**
     * Stops at the first failed request and skips the image fetch for that round. The polling loop
     * keeps going while jobs stay unfinished.
     */
    suspend fun refreshActive() {
        if (account.session == null) return
        for (job in jobs.filter { !it.isFinished }) {
            try {
                upsert(client.job(job.id, account.accessToken()))
            } catch (e: Exception) {
                return
            }
        }
        fetchImages()
    }

    /**
     * The non-null `polling` guard keeps a single loop running; `dismiss` or the loop's own end
     * resets it.
     */
    private fun startPolling() {
        if (polling != null || !hasActiveJobs) return
        polling = scope.launch {
            while (hasActiveJobs) {
                delay(pollIntervalMs)
                refreshActive()
            }
            polling = null
        }
    }

    /**
     * The message is cleared only when the call succeeds.
     */
    private suspend fun update(job: ServerJob, call: suspend (AIImageServicing, String) -> ServerJob) {
        try {
            upsert(call(client, account.accessToken()))
            message = null
        } catch (e: Exception) {
            show(e)
        }
    }

    /**
     * Each image id maps to a lowercase UUID `.jpg` file. A file already on disk is reused without
     * a download.
     */
    private suspend fun fetchImages() {
        cache.mkdirs()
        for (job in jobs.filter { it.status == "SUCCEEDED" }) {
            for (imageId in job.imageIds) {
                if (images[imageId] != null) continue
                val file = File(cache, "${imageId.toString().lowercase()}.jpg")
                if (file.exists()) {
                    images = images + (imageId to file)
                    continue
                }
                try {
                    val bytes = client.image(imageId, account.accessToken())
                    withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                    images = images + (imageId to file)
                } catch (e: Exception) {
                    // Skipped; the image is tried again on the next fetch.
                }
            }
        }
    }

    /**
     * A known job is replaced in place, and a new one is put first, so the latest submission heads
     * the list.
     */
    private fun upsert(job: ServerJob) {
        val index = jobs.indexOfFirst { it.id == job.id }
        jobs = if (index >= 0) jobs.toMutableList().also { it[index] = job } else listOf(job) + jobs
    }

    /**
     * Errors of any other type are shown with the network failure's message.
     */
    private fun show(error: Throwable) {
        when (error) {
            is AIImageFailure -> {
                if (error is AIImageFailure.DailyAllowance) suggestsUpgrade = true
                message = error.displayMessage
            }
            is AccountFailure -> message = error.displayMessage
            else -> message = AIImageFailure.Network.displayMessage
        }
    }

    /**
     * Cap applied by `present` to the number of reference files.
     */
    companion object { const val maxReferences = 2 }
}
