/*
 * Keeps local projects and their cloud copies for the signed-in account in step, and publishes the
 * results as Compose state for the synchronization page. Saves, account switches, reconnects and
 * retries all go through schedule, which cancels any pending job and launches syncNow; syncNow
 * repeats pass, which lists the cloud, sends deletions both ways, then decides for each project
 * whether to push, pull or mark a conflict. A session key captured at entry is checked again after
 * each suspension, so work begun for one account stops without publishing once the session
 * changes. The restore and resolve actions share the asset download and push paths and are guarded
 * per project by busyProjects. Nothing is scheduled until start or the test hook sets engineReady.
 */
package xin.dwy520ryj.bagdesign.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.account.AccountFailure
import xin.dwy520ryj.bagdesign.account.AccountModel
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleParameters

/**
 * Automatic cloud synchronization: a local save schedules a debounced pass,
 * an account switch discards all derived state, a network reconnect resumes
 * pending work, and an authorization failure refreshes the session once
 * before a rerun. Restoring and conflict resolution are explicit actions.
 */
class CloudSyncModel(
    private val account: AccountModel,
    private val engine: ProjectSyncEngine,
    private val client: CloudSyncServicing,
    private val files: SyncFileStore,
    private val context: Context? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /** The state of one project as the synchronization page shows it. */
    sealed class ProjectStateMark {
        object Synced : ProjectStateMark()
        object Pending : ProjectStateMark()
        object Syncing : ProjectStateMark()
        object Conflict : ProjectStateMark()
        object LocalOnly : ProjectStateMark()
        /**
         * Carries ready-to-show text, produced by displayMessage or message().
         */
        data class Failed(val text: String) : ProjectStateMark()
    }

    enum class Resolution { KEEP_BOTH, USE_CLOUD, USE_LOCAL }

    /**
     * Always replaced with a new map rather than mutated, because mutableStateOf only notifies
     * observers when the reference it holds changes.
     */
    var states by mutableStateOf<Map<String, ProjectStateMark>>(emptyMap())
        private set
    var cloudOnly by mutableStateOf<List<CloudProjectSummary>>(emptyList())
        private set
    var usage by mutableStateOf<CloudUsage?>(null)
        private set
    var isSyncing by mutableStateOf(false)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    var lastSyncedAt by mutableStateOf<Long?>(null)
        private set

    /** Projects currently being restored or resolved. */
    var busyProjects by mutableStateOf<Set<String>>(emptySet())
        private set

    var debounceMs: Long = 3_000L
    private var scheduled: Job? = null
    /**
     * Asks syncNow's loop for another pass. It is set by a concurrent syncNow call, by a
     * successful session refresh, or by a cloud deletion found during sync.
     */
    private var rerun = false
    /**
     * Grows through scheduleRetry after each transient failure and returns to 30 seconds after a
     * successful pass.
     */
    private var retryDelayMs = 30_000L
    /**
     * Starts true, so the first onAvailable callback does not count as a recovery.
     */
    private var online = true
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /** Signature of the project set seen at the last save. */
    private var lastLocalSignature: String? = null
    /** Set once start() has run; gates scheduling and keeps a second start() from registering another callback. */
    private var engineReady = false

    /** Schedules a debounced pass after a local save that changed the project set. */
    fun localStateChanged(lifecycle: ProjectLifecycleParameters?) {
        // Only completed saves count; a null lifecycle or any other status is ignored.
        if (lifecycle == null || lifecycle.saveStatus != "saved") return
        // Sorting makes the signature independent of list order. For example, projects b@3 and a@5
        // with revision r1 give "a@5,b@3|r1"; a null revision leaves nothing after the bar.
        val signature = lifecycle.projects.map {
            "${it.projectId}@${it.updatedAt}"
        }.sorted().joinToString(",") + "|" + (lifecycle.revisionId ?: "")
        // The first signature only records the baseline.
        if (signature == lastLocalSignature) return
        val first = lastLocalSignature == null
        lastLocalSignature = signature
        // The first call only records the baseline; later changes restart the debounce timer, so
        // rapid saves lead to one pass debounceMs after the last one.
        if (!first) schedule(debounceMs)
    }

    fun accountChanged() {
        // Cancels the pending timer and clears every cached result from the previous account. A
        // pass still running sees the new session key and returns without publishing anything. The
        // closing schedule(0) does nothing when signed out or before start.
        scheduled?.cancel()
        states = emptyMap()
        cloudOnly = emptyList()
        cloud.clear()
        usage = null
        lastError = null
        lastSyncedAt = null
        isSyncing = false
        rerun = false
        schedule(0)
    }

    val isSignedIn get() = account.session != null

    fun stateFor(projectId: String): ProjectStateMark {
        // When signed out, every project shows as local only; a project with no recorded state
        // shows as pending.
        if (account.session == null) return ProjectStateMark.LocalOnly
        return states[projectId] ?: ProjectStateMark.Pending
    }

    fun testingSetState(projectId: String, state: ProjectStateMark) {
        states = states + (projectId to state)
    }

    /**
     * Enables scheduling without registering a network callback or scheduling a pass.
     */
    fun testingMarkEngineReady() {
        engineReady = true
    }

    val conflictCount get() = states.count { it.value is ProjectStateMark.Conflict }

    /** Starts automatic synchronization and, optionally, watches connectivity. */
    fun start(observeSystem: Boolean = true) {
        // A repeated call returns here, so only one network callback is ever registered.
        if (engineReady) return
        engineReady = true
        val context = context
        if (observeSystem && context != null) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The callback hands the change to scope, so online and schedule are used on
                    // its dispatcher (Main by default) and not on the connectivity thread.
                    scope.launch { connectivityChanged(true) }
                }
                override fun onLost(network: Network) {
                    scope.launch { connectivityChanged(false) }
                }
            }
            manager.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback,
            )
            networkCallback = callback
        }
        schedule(0)
    }

    fun schedule(afterMs: Long) {
        if (!engineReady) return
        if (account.session == null) return
        // Only the latest request survives: cancelling the earlier job means a new save pushes the
        // pending pass back rather than adding another one.
        scheduled?.cancel()
        scheduled = scope.launch {
            if (afterMs > 0) delay(afterMs)
            syncNow()
        }
    }

    /** Runs full passes while a rerun is requested and the session stays the same. */
    suspend fun syncNow() {
        // Captures the session key once; every later comparison against it stops the run if the
        // account changed during a suspension.
        if (!engineReady) return
        val key = account.sessionKey ?: return
        // A call made while a run is in progress does not run in parallel; it sets rerun, and the
        // active loop makes one more pass.
        if (isSyncing) { rerun = true; return }
        isSyncing = true
        try {
            var authRetried = false
            do {
                rerun = false
                if (account.sessionKey != key) return
                // Lowercased so it matches the account ids of engine entries, which pass compares
                // by string.
                val accountId = key.accountId.toString().lowercase()
                try {
                    pass(accountId = accountId, key = key)
                    if (account.sessionKey != key) return
                    lastError = null; lastSyncedAt = System.currentTimeMillis()
                    retryDelayMs = 30_000
                } catch (error: CloudSyncFailure) {
                    if (account.sessionKey != key) return
                    // Any failure other than a first Unauthorized is recorded; transient ones also
                    // schedule a retry with backoff.
                    if (error !is CloudSyncFailure.Unauthorized || authRetried) {
                        lastError = message(error)
                        if (error.isTransient) scheduleRetry()
                    } else {
                        // Refresh the session once; a successful refresh reruns the pass.
                        authRetried = true
                        // Another pass runs only if the refresh returns a value; a failed or
                        // throwing refresh leaves rerun false and records the original message.
                        rerun = runCatching { account.refreshSession(key) }.getOrNull() != null
                        if (!rerun) lastError = error.displayMessage
                    }
                } catch (error: Exception) {
                    // Cancellation is rethrown so a cancelled job stops quietly instead of being
                    // recorded as an error.
                    if (error is CancellationException) throw error
                    if (account.sessionKey != key) return
                    lastError = message(error)
                    if (isTransient(error)) scheduleRetry()
                }
            } while (rerun && account.sessionKey == key)
        } finally {
            // Cleared on every exit, including the early returns after a session change.
            isSyncing = false
        }
    }

    /** One pass: list the cloud, propagate deletions, sync every local project, refresh the cloud-only list. */
    private suspend fun pass(accountId: String, key: AccountModel.SessionKey) {
        // A token is requested before each client call in this pass rather than reused across
        // requests.
        val token = account.accessToken(key)
        val list = client.list(token)
        if (account.sessionKey != key) return
        this.usage = list.usage
        // Replaces the cached cloud map; later steps in this pass read and update it.
        this.cloud = list.projects.associateBy { it.projectId }.toMutableMap()

        var entries = engine.status(accountId)
        // Send local deletions to the cloud first, then apply cloud deletions
        // to this account's local projects.
        var locallyReconciled = false

        // Projects deleted locally are removed from the cloud, then marked in the engine. The
        // cached summary gets a deletion time so it matches the deletion just sent.
        for (entry in entries.filter { it.deleted }) {
            val deleteToken = account.accessToken(key)
            client.delete(entry.projectId, deleteToken)
            engine.markCloudDeleted(accountId, entry.projectId)
            locallyReconciled = true
            cloud[entry.projectId]?.takeIf { it.deletedAt == null }?.let {
                cloud[entry.projectId] = it.copy(deletedAt = nowIso())
            }
        }

        // Only live projects owned by this account are checked; entries with no owner are left
        // alone here.
        for (entry in entries.filter { !it.deleted && it.accountId == accountId }) {
            if (cloud[entry.projectId]?.isDeleted != true) continue
            engine.applyCloudDeletion(accountId, entry.projectId)
            locallyReconciled = true
        }
        // Status is read again so the loop below sees the engine after the deletions.
        if (locallyReconciled) {
            entries = engine.status(accountId)
        }

        val newStates = mutableMapOf<String, ProjectStateMark>()
        for (entry in entries.filter { !it.deleted }) {
            val ownerAccount = entry.accountId
            // Projects owned by another account are shown as local only and never sent; entries
            // with a null owner are synced under the current account.
            if (ownerAccount != null && ownerAccount != accountId) {
                newStates[entry.projectId] = ProjectStateMark.LocalOnly
                continue
            }
            // Stop once the session has changed.
            if (account.sessionKey != key) return
            newStates[entry.projectId] = sync(entry, accountId, key)
        }
        this.states = newStates

        // Lists cloud projects that are not deleted and have no local entry, newest first; locally
        // deleted entries also count as present, so they are not offered for restoring.
        cloudOnly = cloud.values
            .filter { !it.isDeleted && it.projectId !in entries.map(ProjectSyncEntry::projectId).toSet() }
            .sortedByDescending { it.updatedAt }
    }

    /**
     * Decides from revisions. No live cloud copy means pushing from base 0. A cloud copy with no
     * known local cloud revision is a conflict. Equal revisions push if dirty and are otherwise
     * synced. For example, cloud revision 7 against a local 5 pulls when clean and is a conflict
     * when dirty; a cloud revision lower than the local one is also a conflict.
     */
    private suspend fun sync(
        entry: ProjectSyncEntry,
        accountId: String,
        key: AccountModel.SessionKey,
    ): ProjectStateMark {
        try {
            val cloudProject = cloud[entry.projectId]?.takeIf { !it.isDeleted }
            if (cloudProject == null) {
                return push(entry.projectId, accountId, key, base = 0)
            }
            val cloudRevision = entry.cloudRevision ?: return ProjectStateMark.Conflict
            if (cloudProject.revision == cloudRevision) {
                return if (entry.dirty) {
                    push(entry.projectId, accountId, key, base = cloudRevision)
                } else ProjectStateMark.Synced
            }
            if (cloudProject.revision > cloudRevision && !entry.dirty) {
                return pull(cloudProject.projectId, accountId, key)
            }
            return ProjectStateMark.Conflict
        } catch (error: CloudSyncFailure.Unauthorized) {
            // Passed up so syncNow can refresh the session.
            throw error
        } catch (error: CloudSyncFailure.Deleted) {
            engine.applyCloudDeletion(accountId, entry.projectId)
            // The cloud copy disappeared during this pass; it is deleted locally and the project
            // reads as pending until the next pass, which runs because rerun is set after syncNow
            // has cleared it.
            rerun = true
            return ProjectStateMark.Pending
        } catch (error: CloudSyncFailure.Conflict) {
            return ProjectStateMark.Conflict
        } catch (error: CloudSyncFailure) {
            // Transient failures end the whole pass and trigger a retry; other failures mark only
            // this project, and the pass goes on.
            if (error.isTransient) throw error
            return ProjectStateMark.Failed(error.displayMessage)
        } catch (error: BridgeError) {
            return ProjectStateMark.Failed(message(error))
        }
    }

    private suspend fun push(
        projectId: String,
        accountId: String,
        key: AccountModel.SessionKey,
        base: Long,
    ): ProjectStateMark {
        // Published at once so the page shows progress; the end of pass replaces the whole map.
        states = states + (projectId to ProjectStateMark.Syncing)
        val token = account.accessToken(key)
        val exported = engine.export(accountId, projectId)
        // An asset counts as missing if the export flags it or its file is absent from the store;
        // nothing is uploaded in that case.
        val missing = exported.assets.filter { it.missing || !files.exists(it.path) }
        if (missing.isNotEmpty()) {
            throw CloudSyncFailure.MissingLocalAssets(
                "缺少素材：" + missing.joinToString("、") { it.displayName ?: it.path },
            )
        }
        // Only the hashes the server reports as missing are uploaded. Removing each hash after its
        // upload means assets that share content are sent once.
        val all = exported.assets.map(ProjectSyncAsset::sha256).toSet().sorted()
        val missingAssets = client.missingAssets(all, token).toMutableSet()
        for (asset in exported.assets) {
            if (asset.sha256 !in missingAssets) continue
            val data = files.read(asset.path)
            // File contents are checked against the exported hash before any bytes are uploaded.
            if (sha256(data) != asset.sha256) throw CloudSyncFailure.AssetsMissing
            val assetToken = account.accessToken(key)
            client.uploadAsset(asset.sha256, data, assetToken)
            missingAssets.remove(asset.sha256)
        }
        // Checked before the push so nothing is written under an account that is no longer signed
        // in.
        if (account.sessionKey != key) throw CloudSyncFailure.Unauthorized
        val push = CloudPush(
            base,
            exported.name,
            exported.document,
            exported.assets.map { CloudPush.File(it.path, it.sha256) },
        )
        val pushToken = account.accessToken(key)
        val status = client.push(projectId, push, pushToken)
        if (account.sessionKey != key) throw CloudSyncFailure.Unauthorized
        // Records the new cloud revision with the exported local revision id, and updates the
        // cached summary so the rest of the pass sees the new revision.
        engine.markSynced(accountId, projectId, status.revision, exported.revisionId)
        cloud[projectId] = status
        return ProjectStateMark.Synced
    }

    private suspend fun pull(
        projectId: String,
        accountId: String,
        key: AccountModel.SessionKey,
    ): ProjectStateMark {
        states = states + (projectId to ProjectStateMark.Syncing)
        val token = account.accessToken(key)
        val detail = client.project(projectId, token)
        downloadAssets(detail.assets, key)
        if (account.sessionKey != key) throw CloudSyncFailure.Unauthorized
        // Imported with false, as in restore, while USE_CLOUD passes true; an outcome of
        // "conflict" marks the project as conflicting, and any other outcome counts as synced.
        val reply = engine.importCloud(accountId, detail, false)
        if (account.sessionKey != key) throw CloudSyncFailure.Unauthorized
        return if (reply.outcome == "conflict") ProjectStateMark.Conflict else ProjectStateMark.Synced
    }

    // Restoration & resolution

    suspend fun restore(projectId: String) {
        val key = account.sessionKey ?: return
        val accountId = key.accountId.toString().lowercase()
        // A project already being restored or resolved is skipped, so repeated taps do not start a
        // second download.
        if (projectId in busyProjects) return
        busyProjects = busyProjects + projectId
        try {
            val token = account.accessToken(key)
            if (account.sessionKey != key) return
            val detail = client.project(projectId, token)
            if (account.sessionKey != key) return
            downloadAssets(detail.assets, key)
            if (account.sessionKey != key) return
            val reply = engine.importCloud(accountId, detail, false)
            if (account.sessionKey != key) return
            states = states + (
                projectId to
                    if (reply.outcome == "conflict") ProjectStateMark.Conflict else ProjectStateMark.Synced
                )
            // On success the project leaves the cloud-only list at once instead of waiting for the
            // next pass.
            cloudOnly = cloudOnly.filterNot { it.projectId == projectId }
            lastError = null
        } catch (error: Exception) {
            // Errors other than cancellation are recorded and not rethrown; after a session change
            // they are dropped.
            if (error is CancellationException) throw error
            if (account.sessionKey != key) return
            lastError = message(error)
        } finally {
            busyProjects = busyProjects - projectId
        }
    }

    suspend fun resolve(projectId: String, resolution: Resolution, copyName: String) {
        val key = account.sessionKey ?: return
        val accountId = key.accountId.toString().lowercase()
        if (projectId in busyProjects) return
        busyProjects = busyProjects + projectId
        states = states + (projectId to ProjectStateMark.Syncing)
        try {
            val token = account.accessToken(key)
            if (account.sessionKey != key) return
            when (resolution) {
                // Push the local project on top of the current cloud revision.
                Resolution.USE_LOCAL -> {
                    // Uses the current cloud revision as the base so the push replaces it; a
                    // project missing from the list is pushed from base 0.
                    val base = client.list(token).projects
                        .firstOrNull { it.projectId == projectId }?.revision ?: 0L
                    if (account.sessionKey != key) return
                    states = states + (projectId to push(projectId, accountId, key, base))
                }
                // Replace the local project with the cloud one, or import it as a copy.
                Resolution.USE_CLOUD, Resolution.KEEP_BOTH -> {
                    val detail = client.project(projectId, token)
                    if (account.sessionKey != key) return
                    downloadAssets(detail.assets, key)
                    if (account.sessionKey != key) return
                    if (resolution == Resolution.USE_CLOUD) {
                        engine.importCloud(accountId, detail, true)
                    } else {
                        engine.keepBoth(accountId, detail, copyName)
                    }
                    if (account.sessionKey != key) return
                    // The cached summary is built from the downloaded detail, so the next pass
                    // compares against this revision.
                    cloud[projectId] = CloudProjectSummary(
                        projectId, detail.name,
                        detail.revision, detail.updatedAt,
                        null, 0L,
                    )
                    states = states + (projectId to ProjectStateMark.Synced)
                }
            }
            lastError = null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (account.sessionKey != key) return
            // A conflict raised while pushing brings the conflict mark back; any other error marks
            // the project as failed.
            states = states + (
                projectId to
                    if (isConflict(error)) ProjectStateMark.Conflict
                    else ProjectStateMark.Failed(message(error))
                )
            lastError = message(error)
        } finally {
            busyProjects = busyProjects - projectId
        }
        // Reached after success or a caught error; the early returns on a session change skip this
        // new pass.
        schedule(0)
    }

    private suspend fun downloadAssets(assets: List<CloudAssetFile>, key: AccountModel.SessionKey) {
        for (asset in assets) {
            if (account.sessionKey != key) throw CloudSyncFailure.Unauthorized
            // An unreadable local file counts as absent, and a file whose hash already matches is
            // not downloaded again.
            val existing = runCatching { files.read(asset.path) }.getOrNull()
            if (existing != null && sha256(existing) == asset.sha256) continue
            val token = account.accessToken(key)
            val data = client.downloadAsset(asset.sha256, token)
            if (account.sessionKey != key) throw CloudSyncFailure.Unauthorized
            // Downloaded bytes are written only when their hash matches, so a corrupt download
            // never replaces the local file.
            if (sha256(data) != asset.sha256) throw CloudSyncFailure.AssetsMissing
            files.write(asset.path, data)
        }
    }

    private val currentAccountKey: String?
        get() = account.session?.accountId?.toString()?.lowercase()

    private var cloud = mutableMapOf<String, CloudProjectSummary>()

    private fun connectivityChanged(satisfied: Boolean) {
        // Only an offline-to-online change schedules a pass; repeated onAvailable calls while
        // online do nothing.
        val recovered = satisfied && !online
        online = satisfied
        if (recovered) schedule(0)
    }

    private fun scheduleRetry() {
        // The current delay is used before it doubles: 30, 60, 120, 240 and 480 seconds, then 600
        // seconds from then on.
        schedule(retryDelayMs)
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(600_000L)
    }

    companion object {
        /**
         * Lowercase hex, two digits per byte, so it can be compared directly with the asset
         * hashes.
         */
        fun sha256(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data)
                .joinToString("") { "%02x".format(it) }

        /**
         * Errors not listed here are never retried automatically.
         */
        private fun isTransient(error: Throwable): Boolean = when (error) {
            is CloudSyncFailure -> error.isTransient
            is AccountFailure -> error is AccountFailure.Network || error is AccountFailure.Timeout
            is BridgeError -> true
            else -> false
        }

        private fun isConflict(error: Throwable): Boolean = error is CloudSyncFailure.Conflict

        /**
         * A bridge error whose message starts with the schema prefix gets its own prompt; other
         * bridge errors and unknown errors get generic text.
         */
        fun message(error: Throwable): String = when (error) {
            is CloudSyncFailure -> error.displayMessage
            is AccountFailure -> error.displayMessage
            is BridgeError ->
                if (error.message?.startsWith("sync.schema-newer") == true)
                    "请先更新 App 再同步这个项目" else "本机项目读写失败"
            else -> "同步失败"
        }
    }

    /** The current time as a UTC ISO-8601 timestamp. */
    private fun nowIso(): String {
        // The fixed US locale keeps the digits ASCII whatever the device locale, and the literal Z
        // matches the UTC zone set below.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }
}

/** 项目云端状态的显示文案。 */
fun cloudSyncLabel(state: CloudSyncModel.ProjectStateMark): String = when (state) {
    is CloudSyncModel.ProjectStateMark.LocalOnly -> "仅本机"
    is CloudSyncModel.ProjectStateMark.Pending -> "待同步"
    is CloudSyncModel.ProjectStateMark.Syncing -> "同步中"
    is CloudSyncModel.ProjectStateMark.Synced -> "已同步"
    is CloudSyncModel.ProjectStateMark.Failed -> "同步失败"
    is CloudSyncModel.ProjectStateMark.Conflict -> "有冲突"
}
