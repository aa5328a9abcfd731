/*
 * Keeps the user's personal parts and logos mirrored with a per-account cloud library. Change
 * hooks on both local libraries schedule a debounced sync, and syncNow runs pass. Each pass
 * flushes queued deletions, pulls remote records whose revision differs from the local copy,
 * pushes dirty or never-uploaded local items, and then refreshes cloud usage. Compose state
 * exposes progress to the UI. SharedPreferences holds the per-account enable flag, the account
 * that owns the local cloud state, and that owner's pending delete set. Only one sync runs at a
 * time; calls made during a sync set a flag so the loop runs again.
 */
package xin.dwy520ryj.bagdesign.library

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.account.AccountModel
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.assembly.PartVariant
import xin.dwy520ryj.bagdesign.assembly.PersonalPart
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel
import xin.dwy520ryj.bagdesign.sync.CloudSyncServicing
import xin.dwy520ryj.bagdesign.sync.CloudUsage

/**
 * The default scope runs on the main dispatcher under a SupervisorJob, so a failed or cancelled
 * launch does not stop later schedules from launching.
 */
class LibrarySyncModel(
    private val account: AccountModel,
    private val cloud: CloudSyncServicing,
    client: LibraryServicing? = null,
    environment: AppEnvironment,
    private val parts: PartLibrary,
    private val logos: LogoLibrary,
    private val defaults: SharedPreferences,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /**
     * Convenience constructor that wires the shared part and logo libraries and the private
     * "library" preferences file.
     */
    constructor(account: AccountModel, cloud: CloudSyncServicing, client: LibraryServicing? = null, environment: AppEnvironment, context: Context) :
        this(
            account = account,
            cloud = cloud,
            client = client,
            environment = environment,
            parts = PartLibrary.shared,
            logos = LogoLibrary.shared(context),
            defaults = context.getSharedPreferences("library", Context.MODE_PRIVATE),
        )

    /**
     * An injected client wins; otherwise a LibraryClient is built from the environment.
     */
    private val client: LibraryServicing = client ?: LibraryClient(environment)

    private var _enabled by mutableStateOf(false)
    val enabled: Boolean get() = _enabled
    var syncing by mutableStateOf(false)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    var usage by mutableStateOf<CloudUsage?>(null)
        private set
    var pendingDeletes by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Delay applied to change-triggered syncs; schedule(0) skips it.
     */
    var debounceMs: Long = 1_000

    private var scheduled: Job? = null
    /**
     * Drives the do-while in syncNow; set by a reentrant syncNow call or by a successful session
     * refresh.
     */
    private var rerun = false
    /**
     * Reset at the start of each push phase; once a part push hits the quota, logo pushes are
     * skipped for that pass.
     */
    private var quotaBlocked = false
    private val ownerKey = "library.cloudOwner"

    /**
     * Deletions are queued even while sync is disabled, so they can be sent once it is turned on.
     */
    init {
        parts.onChange = { schedule() }
        logos.onChange = { schedule() }
        parts.onDeleted = { id -> enqueuePendingDelete(id) }
        logos.onDeleted = { id -> enqueuePendingDelete(id) }
        loadAccountState()
    }

    private fun accountId(): String? = account.session?.accountId?.toString()?.lowercase()
    /**
     * Prefers the account recorded as owner of the local cloud state, so queued deletes stay under
     * the account they belong to until reconcileOwner switches owners.
     */
    private val owner: String get() = defaults.getString(ownerKey, null) ?: accountId() ?: "anon"
    private val deletesKey: String get() = "library.pendingDeletes.$owner"
    private fun enabledKey(id: String) = "library.cloudSync.$id"

    /**
     * Cancels any pending job, clears the error and usage, reloads the new account's flag and
     * queue, and syncs at once if that account has sync enabled.
     */
    fun accountChanged() {
        scheduled?.cancel(); scheduled = null; lastError = null; usage = null
        loadAccountState()
        if (enabled) schedule(0)
    }

    private fun loadAccountState() {
        // Without a signed-in account id, sync reads as disabled.
        _enabled = accountId()?.let { defaults.getBoolean(enabledKey(it), false) } ?: false
        pendingDeletes = defaults.getStringSet(deletesKey, emptySet()) ?: emptySet()
    }

    /**
     * Ignored when signed out; turning sync off does not cancel a pending job, but syncNow
     * re-checks enabled and returns.
     */
    fun setEnabled(on: Boolean) {
        val id = accountId() ?: return
        _enabled = on
        defaults.edit().putBoolean(enabledKey(id), on).apply()
        if (on) schedule(0)
    }

    fun enqueuePendingDelete(itemId: String) {
        // Duplicate ids are ignored, so each item is deleted remotely once.
        if (itemId in pendingDeletes) return
        pendingDeletes = pendingDeletes + itemId
        persistDeletes()
    }

    /**
     * Each call cancels the previous job, so a burst of edits collapses into one sync. For
     * example, three edits 300 ms apart with the 1000 ms default give a single sync about 1000 ms
     * after the third edit.
     */
    fun schedule(delayMs: Long? = null) {
        if (!enabled || account.session == null) return
        scheduled?.cancel()
        val wait = delayMs ?: debounceMs
        scheduled = scope.launch { if (wait > 0) delay(wait); syncNow() }
    }

    suspend fun syncNow() {
        if (!enabled || account.session == null) return
        // A call made during a running sync only flags a rerun; the running loop picks it up
        // instead of syncing concurrently.
        if (syncing) { rerun = true; return }
        syncing = true
        var refreshed = false
        try {
            // Repeats while a rerun was requested and a session still exists.
            do {
                rerun = false
                try {
                    pass()
                } catch (e: CloudSyncFailure.Unauthorized) {
                    if (!refreshed) {
                        // Only one refresh per syncNow call: a successful refresh retries the
                        // pass, and a second Unauthorized is recorded as the error.
                        refreshed = true; rerun = runCatching { account.refreshSession() }.isSuccess
                        if (!rerun) lastError = e.displayMessage
                    } else lastError = e.displayMessage
                } catch (e: CancellationException) { throw e
                } catch (e: Exception) { lastError = CloudSyncModel.message(e) }
            } while (rerun && account.session != null)
        } finally { syncing = false }
    }

    /**
     * One full sync pass; any failure not caught here propagates to syncNow, which records it as
     * lastError.
     */
    private suspend fun pass() {
        val token = account.accessToken()
        // Runs before the delete loop because it reloads pendingDeletes under the current owner's
        // key.
        reconcileOwner()
        // Each id is dropped and persisted right after its delete succeeds, or after NotFound,
        // which counts as already deleted. A failure midway leaves the remaining ids queued for
        // the next pass.
        for (id in pendingDeletes.sorted()) {
            try { client.delete(id, token) }
            catch (_: CloudSyncFailure.NotFound) { /* 幂等 */ }
            pendingDeletes = pendingDeletes - id
            persistDeletes()
        }
        val remote = client.list(token)
        val remoteByID = remote.associateBy { it.itemId }
        quotaBlocked = false
        var firstPullError: String? = null
        // A failing item does not stop the others; only the first message is kept. Items still
        // queued for deletion are not re-pulled, and unknown kinds are ignored.
        for (remoteItem in remote) {
            if (remoteItem.itemId in pendingDeletes) continue
            try {
                when (remoteItem.kind) {
                    "part" -> pullPartIfNeeded(remoteItem, token)
                    "logo" -> pullLogoIfNeeded(remoteItem, token)
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { if (firstPullError == null) firstPullError = CloudSyncModel.message(e) }
        }
        // If the record exists remotely, the part is pushed only when dirty. If it is gone
        // remotely but carries a cloud revision and is clean, it was deleted elsewhere and is
        // removed locally. Otherwise the part is new or edited, so it is pushed.
        try {
            for (part in parts.personal) {
                val r = remoteByID[part.variant.key]
                val shouldPush = when {
                    r != null -> part.dirty == true
                    part.cloudRevision != null && part.dirty != true -> { parts.removeLocal(part.variant.key); continue }
                    else -> true
                }
                if (shouldPush) pushPart(part, token)
            }
        } catch (e: CloudSyncFailure.QuotaExceeded) { quotaBlocked = true; lastError = e.displayMessage }
        // Logos follow the same three-way rule as parts; only QuotaExceeded is caught here.
        if (!quotaBlocked) {
            try {
                for (logo in logos.logos) {
                    val r = remoteByID[logo.id]
                    val shouldPush = when {
                        r != null -> logo.dirty == true
                        logo.cloudRevision != null && logo.dirty != true -> { logos.removeLocal(logo.id); continue }
                        else -> true
                    }
                    if (shouldPush) pushLogo(logo, token)
                }
            } catch (e: CloudSyncFailure.QuotaExceeded) { quotaBlocked = true; lastError = e.displayMessage }
        }
        // 刷新账号云端用量（失败不影响同步）
        usage = runCatching { cloud.list(token).usage }.getOrNull()
        // A pull error outranks the quota message, and lastError is cleared only when neither
        // occurred.
        if (firstPullError == null && !quotaBlocked) lastError = null
        if (firstPullError != null) lastError = firstPullError
    }

    private fun reconcileOwner() {
        val current = accountId() ?: return
        val previous = defaults.getString(ownerKey, null)
        // On an account switch, local cloud state is reset so the items are treated as unsynced
        // for the new account.
        if (previous != null && previous != current) { parts.resetCloudState(); logos.resetCloudState() }
        defaults.edit().putString(ownerKey, current).apply()
        pendingDeletes = defaults.getStringSet(deletesKey, emptySet()) ?: emptySet()
    }

    private fun persistDeletes() {
        defaults.edit().putStringSet(deletesKey, pendingDeletes.sorted().toSet()).apply()
    }

    /**
     * A dirty local copy wins until it is pushed, and a matching revision means nothing changed. A
     * payload that cannot be decoded, or whose key differs from the record id, is skipped
     * silently.
     */
    private suspend fun pullPartIfNeeded(item: LibraryRecord, token: String) {
        val local = parts.personal.firstOrNull { it.variant.key == item.itemId }
        val pendingLocalPush = local?.dirty == true
        if (pendingLocalPush) return
        if (local?.cloudRevision != null && local.cloudRevision == item.revision) return
        val variant = runCatching { item.payload["variant"]?.decode(PartVariant.serializer()) }.getOrNull() ?: return
        if (variant.key != item.itemId) return
        val references = item.payload["referenceSha256"]?.stringValue
        // The optional reference image must match its hash, be between 2 and 262144 bytes, and
        // start with FF D8; otherwise AssetsMissing is thrown and recorded as a pull error.
        val bytes = references?.let {
            val downloaded = cloud.downloadAsset(it, token)
            // 校验哈希、大小上限与 JPEG 文件头
            if (LogoLibrary.sha256(downloaded) != it || downloaded.size > 262144 || downloaded.size < 2 ||
                downloaded[0] != 0xFF.toByte() || downloaded[1] != 0xD8.toByte()
            ) {
                throw CloudSyncFailure.AssetsMissing
            }
            downloaded
        }
        // origin and publicationId come from the local copy when present; origin falls back to the
        // variant's source.
        parts.upsertFromCloud(
            PersonalPart(
                variant = variant,
                referenceJPEG = bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
                updatedAt = item.updatedAt,
                cloudRevision = item.revision,
                dirty = false,
                origin = local?.origin ?: variant.source,
                publicationId = local?.publicationId,
            ),
        )
    }

    /**
     * Records without pngSha256 are skipped, and a composition that fails to decode becomes null.
     * Origin defaults to "compose".
     */
    private suspend fun pullLogoIfNeeded(item: LibraryRecord, token: String) {
        val local = logos.logo(item.itemId)
        if (local?.dirty == true) return
        if (local?.cloudRevision != null && local.cloudRevision == item.revision) return
        val sha = item.payload["pngSha256"]?.stringValue ?: return
        val png = cloud.downloadAsset(sha, token)
        val composition = runCatching { item.payload["composition"]?.decode(LogoComposition.serializer()) }.getOrNull()
        logos.upsertFromCloud(
            LogoAsset(
                id = item.itemId,
                name = item.name,
                origin = item.payload["origin"]?.stringValue ?: "compose",
                composition = composition,
                pngSha256 = sha,
                updatedAt = item.updatedAt,
                cloudRevision = item.revision,
                dirty = false,
                publicationId = local?.publicationId,
            ),
            png,
        )
    }

    /**
     * The reference image is uploaded only if the server reports its hash missing. markSynced
     * stores the returned revision so the next pass sees matching revisions and skips the item.
     */
    private suspend fun pushPart(part: PersonalPart, token: String) {
        val bytes = part.referenceBytes()
        val refs = buildList {
            bytes?.let { add(LogoLibrary.sha256(it)) }
        }
        val missing = cloud.missingAssets(refs, token)
        bytes?.let { val s = LogoLibrary.sha256(it); if (s in missing.toSet()) cloud.uploadAsset(s, it, token) }
        val payload = mutableMapOf<String, JSONValue>("variant" to JSONValue.from(part.variant, PartVariant.serializer()))
        refs.firstOrNull()?.let { payload["referenceSha256"] = JSONValue.Str(it) }
        val saved = client.put(part.variant.key, "part", part.variant.title, JSONValue.Obj(payload), token)
        parts.markSynced(part.variant.key, saved.revision, saved.updatedAt)
    }

    private suspend fun pushLogo(logo: LogoAsset, token: String) {
        // A logo whose PNG is missing locally throws AssetsMissing, which ends the logo loop and
        // the pass.
        val png = logos.png(logo) ?: throw CloudSyncFailure.AssetsMissing
        val sha = logo.pngSha256
        val missing = cloud.missingAssets(listOf(sha), token)
        if (sha in missing) cloud.uploadAsset(sha, png, token)
        val payload = mutableMapOf<String, JSONValue>("pngSha256" to JSONValue.Str(sha), "origin" to JSONValue.Str(logo.origin))
        logo.composition?.let { payload["composition"] = JSONValue.from(it, LogoComposition.serializer()) }
        val saved = client.put(logo.id, "logo", logo.name, JSONValue.Obj(payload), token)
        logos.markSynced(logo.id, saved.revision, saved.updatedAt)
    }
}
