/*
 * Holds the signed-in account session as observable Compose state and runs the account actions
 * (email sign-in, logout, deletion scheduling and cancelling, profile and avatar edits, data
 * export) through one busy-guarded runner that turns failures into a message. The session is
 * loaded from the store at construction and saved back when it changes. A generation counter rises
 * whenever the account id changes, so a SessionKey taken earlier stops matching after a switch.
 * Access tokens are reused until they are within a minute of expiry; after that, concurrent
 * callers share a single refresh request. A scheduled deletion is kept as JSON in shared
 * preferences so it survives a restart.
 */
package xin.dwy520ryj.bagdesign.account

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.designintent.DesignIntentFailure

class AccountModel(
    val environment: AppEnvironment,
    private val identity: InstallIdentityProvider,
    private val client: AccountServicing,
    private val store: AccountSessionStoring,
    context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /**
     * Two keys are equal only for the same account with no change of account in between. Signing
     * out of A and back into A moves generation from 0 to 2, so a key taken before that no longer
     * matches.
     */
    data class SessionKey(val accountId: UUID, val generation: Long)

    private val prefs = context.getSharedPreferences("bagdesign.app", Context.MODE_PRIVATE)
    private val filesDir = context.filesDir
    private val refreshMutex = Mutex()
    /**
     * The in-flight refresh that callers join. Only the caller whose task it still is clears it.
     */
    private var refreshing: Deferred<AccountSession>? = null
    private var resendJob: Job? = null
    /**
     * Rises only in updateSession, and only when the account id differs from the previous one.
     */
    var generation: Long = 0L
        private set
    var session by mutableStateOf<AccountSession?>(null)
        private set
    var pendingDeletion by mutableStateOf<PendingAccountDeletion?>(null)
        private set
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var email by mutableStateOf("")
    var code by mutableStateOf("")
    /**
     * Seconds left before a code can be resent. The resendJob counts it down.
     */
    var resendAfter by mutableStateOf(0)
    var exportFile by mutableStateOf<File?>(null)
    var showAccount by mutableStateOf(false)
    var onAccountChange: ((UUID?) -> Unit)? = null
    /**
     * Receives the current access token before the server logout, while that token is still valid.
     */
    var onWillSignOut: (suspend (String) -> Unit)? = null
    var now: () -> Long = { System.currentTimeMillis() }

    init {
        // The session is assigned directly rather than through updateSession, so generation stays
        // 0 and onAccountChange is not fired at startup.
        session = store.load()
        pendingDeletion = prefs.getString(PENDING_KEY, null)?.let {
            // Stored JSON that does not decode leaves no pending deletion instead of throwing.
            runCatching { BridgeCoding.json.decodeFromString(PendingAccountDeletion.serializer(), it) }.getOrNull()
        }
    }

    val sessionKey: SessionKey? get() = session?.let { SessionKey(it.accountId, generation) }
    val isSignedIn: Boolean get() = session != null
    /**
     * Fallback order: profile name, then a non-empty email, then "Apple" when Apple is bound, else
     * the generic label.
     */
    val accountLabel: String get() = session?.profileName ?: session?.email.takeIf { !it.isNullOrEmpty() }
        ?: if (session?.appleBound == true) "Apple" else "账号"
    val displayName: String? get() = session?.profileName
    val avatarSha256: String? get() = session?.avatarSha256

    fun seedSession(json: String) {
        val seeded = runCatching {
            BridgeCoding.json.decodeFromString(AccountSession.serializer(), json)
        }.getOrNull() ?: return
        runCatching { store.save(seeded) }
        updateSession(seeded)
    }

    suspend fun sendEmailCode(purpose: String = "EMAIL_SIGN_IN") {
        val address = email.trim()
        if (address.isEmpty()) {
            message = "请填写邮箱"
            return
        }
        // This resolves to the private run member below, not the standard library scope function,
        // so it gets the busy guard and the mapping of errors to messages.
        run {
            val accepted = client.requestEmailCode(address, purpose, identity.credential().installToken)
            startResend(accepted.resendAfterSeconds)
        }
    }

    suspend fun completeEmailSignIn() {
        val address = email.trim()
        if (address.isEmpty() || code.isEmpty()) {
            message = "请填写邮箱和验证码"
            return
        }
        run {
            val installToken = identity.credential().installToken
            val completed = client.completeEmailSignIn(address, code, installToken)
            keep(completed)
            // The code is cleared only after the completed session has been kept.
            code = ""
        }
    }

    suspend fun logout() {
        run {
            val token = session?.accessToken
            // With no token there is nothing to revoke on the server, so only local state is
            // cleared.
            if (token == null) {
                clearSession()
                return@run
            }
            onWillSignOut?.invoke(token)
            // A failure on the server is ignored: the local sign-out happens either way.
            runCatching { client.logout(token) }
            clearSession()
        }
    }

    suspend fun requestDeletion(emailCode: String?) {
        run {
            val token = validAccessToken()
            val scheduled = client.requestDeletion("EMAIL", emailCode, token)
            // The deletion record is persisted before the session is cleared, so the app still
            // knows about it after signing out.
            remember(
                PendingAccountDeletion(
                    requestId = scheduled.requestId,
                    deleteAfter = scheduled.deleteAfter,
                    email = scheduled.email,
                    emailBound = scheduled.emailBound,
                    appleBound = scheduled.appleBound,
                ),
            )
            clearSession()
        }
    }

    suspend fun sendDeletionCode() {
        run {
            val token = validAccessToken()
            startResend(client.requestDeletionEmailCode(token).resendAfterSeconds)
        }
    }

    suspend fun cancelDeletion(emailCode: String) {
        run {
            val installToken = identity.credential().installToken
            val completed = client.cancelDeletion(
                method = "EMAIL",
                email = pendingDeletion?.email ?: email.ifEmpty { null },
                emailCode = emailCode,
                installToken = installToken,
            )
            keep(completed)
            remember(null)
        }
    }

    suspend fun updateDisplayName(name: String) {
        run {
            val token = validAccessToken()
            apply(client.updateProfile(name.trim(), token))
        }
    }

    suspend fun updateAvatar(data: ByteArray, contentType: String) {
        run {
            val token = validAccessToken()
            apply(client.uploadAvatar(data, contentType, token))
        }
    }

    suspend fun removeAvatar() {
        run {
            val token = validAccessToken()
            apply(client.deleteAvatar(token))
        }
    }

    suspend fun avatarData(): ByteArray? {
        val current = session ?: return null
        // Works outside run: any failure, including a failed refresh, yields null and leaves
        // message untouched.
        val token = runCatching { accessToken() }.getOrNull() ?: return null
        return runCatching { client.avatar(current.accountId, token) }.getOrNull()
    }

    suspend fun exportData() {
        run {
            val token = validAccessToken()
            val ticket = client.requestExport(token)
            val data = client.downloadExport(ticket.exportId, token)
            // Each export overwrites the same file in the app's files directory.
            val destination = File(filesDir, "bag-design-export.json")
            destination.writeBytes(data)
            exportFile = destination
        }
    }

    suspend fun accessToken(): String = accessToken(sessionKey)

    suspend fun accessToken(expected: SessionKey?): String {
        // A key from before an account switch is rejected, so a token for one account never
        // reaches work started for another.
        if (expected == null || sessionKey != expected) throw AccountFailure.Unauthorized
        val current = session ?: throw AccountFailure.Unauthorized
        val expires = parseTimestamp(current.accessTokenExpiresAt)
        // Reuse the token while it stays valid for more than a minute.
        if (expires != null && expires - now() > 60_000L) return current.accessToken
        return refreshSession(expected).accessToken
    }

    @Throws(AccountFailure.Unauthorized::class)
    suspend fun refreshSession(): AccountSession = refreshSession(sessionKey)

    @Throws(AccountFailure.Unauthorized::class)
    suspend fun refreshSession(expected: SessionKey?): AccountSession {
        // Join a refresh that is already running.
        refreshing?.let { active ->
            val existing = active.await()
            // The shared result is reused only if the account and generation did not change while
            // waiting.
            if (sessionKey == expected && expected != null && existing.accountId == expected.accountId) {
                return existing
            }
            // The stale deferred is dropped only if no other caller has replaced it.
            if (refreshing === active) refreshing = null
        }
        if (expected == null || sessionKey != expected) throw AccountFailure.Unauthorized
        val current = session ?: throw AccountFailure.Unauthorized
        // The mutex makes the check-then-create atomic, so concurrent callers start at most one
        // refresh and the rest join it.
        val task = refreshMutex.withLock {
            // Runs in the model's scope, so cancelling one waiting caller does not cancel the
            // request others share.
            refreshing ?: scope.async {
                val installToken = identity.credential().installToken
                client.refresh(current.refreshToken, installToken)
            }.also { refreshing = it }
        }
        try {
            val refreshed = try {
                task.await()
            } catch (failure: AccountFailure) {
                // Signs out only if the key still matches, so a rejection meant for an older
                // account cannot clear a newer session.
                if (failure is AccountFailure.Unauthorized && sessionKey == expected) {
                    clearSession()
                }
                throw failure
            }
            // A result that arrives after an account switch, or that belongs to another account,
            // is discarded.
            if (sessionKey != expected || refreshed.accountId != expected.accountId) {
                throw AccountFailure.Unauthorized
            }
            store.save(refreshed)
            if (sessionKey != expected) throw AccountFailure.Unauthorized
            updateSession(refreshed)
            return refreshed
        } finally {
            // Clears the shared deferred only while it is still this task, leaving any newer
            // refresh in place.
            if (refreshing === task) refreshing = null
        }
    }

    private suspend fun validAccessToken(): String = accessToken()

    private suspend fun keep(session: AccountSession) {
        // Unlike apply, a failure to save propagates here, so run reports it and the session is
        // not updated.
        store.save(session)
        updateSession(session)
        remember(null)
        message = null
    }

    /**
     * Replaces the current session with an updated copy, so the screen sees the change; the account
     * id is unchanged, so the generation stays the same.
     */
    private fun apply(profile: AccountProfile) {
        // Does nothing when signed out.
        val current = session?.copy(displayName = profile.displayName, avatarSha256 = profile.avatarSha256) ?: return
        runCatching { store.save(current) }
        updateSession(current)
        message = null
    }

    private fun updateSession(value: AccountSession?) {
        val previous = session?.accountId
        session = value
        // Fires the callback only on a real change of account, including to or from signed out. A
        // profile edit keeps the same id and does not fire it.
        if (previous != value?.accountId) {
            generation += 1
            onAccountChange?.invoke(value?.accountId)
        }
    }

    private fun clearSession() {
        store.delete()
        updateSession(null)
        exportFile = null
    }

    private fun remember(pending: PendingAccountDeletion?) {
        pendingDeletion = pending
        if (pending == null) {
            prefs.edit().remove(PENDING_KEY).apply()
        } else {
            val text = BridgeCoding.json.encodeToString(PendingAccountDeletion.serializer(), pending)
            prefs.edit().putString(PENDING_KEY, text).apply()
        }
    }

    private fun startResend(seconds: Int) {
        resendAfter = seconds
        // Cancels any running countdown, so a second request restarts from the new value. A value
        // of 0 or less never enters the loop.
        resendJob?.cancel()
        resendJob = scope.launch {
            while (resendAfter > 0) {
                delay(1000)
                resendAfter -= 1
            }
        }
    }

    private suspend fun run(work: suspend () -> Unit) {
        // A call made while another action runs is dropped silently, without a message.
        if (busy) return
        busy = true
        message = null
        try {
            work()
        } catch (failure: AccountFailure) {
            if (failure is AccountFailure.Unauthorized) {
                // An unauthorized failure signs out the same way clearSession does.
                store.delete()
                updateSession(null)
                exportFile = null
            }
            message = failure.displayMessage
        } catch (failure: DesignIntentFailure) {
            message = failure.displayMessage
        } catch (failure: Exception) {
            // Cancellation is rethrown so coroutine cancellation still propagates; any other
            // unexpected exception is shown as a network failure.
            if (failure is CancellationException) throw failure
            message = AccountFailure.Network.displayMessage
        } finally {
            busy = false
        }
    }

    companion object {
        private const val PENDING_KEY = "bagdesign.account.pendingDeletion"

        /**
         * Tries the UTC "Z" form first, then offset forms such as +08:00. Returns null if both
         * parses fail.
         */
        fun parseTimestamp(text: String): Long? =
            runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()
    }
}
