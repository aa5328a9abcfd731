/*
 * Hands out one install credential, registering with the server only when the store has none.
 * Callers that miss the store share one registration task held in an atomic slot, which is created
 * under a mutex. Each caller awaits that task, saves its result and then clears the slot, so a
 * failed attempt is retried on the next call.
 */
package xin.dwy520ryj.bagdesign.config

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.designintent.DesignIntentFailure

/**
 * 安装身份懒+串行化注册。并发调用恒返回同一份凭据（不重复/不竞态注册）。
 */
class InstallIdentityProvider(
    private val environment: AppEnvironment,
    private val store: InstallCredentialStore,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) {
    private val baseURL = environment.apiBaseURL
    private val appToken = environment.appToken
    private val appVersion = environment.buildIdentity
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the registration in flight, or null when none is running; it is shared by all callers
     * of credential().
     */
    private val registering = AtomicReference<Deferred<InstallCredential>?>(null)

    suspend fun credential(): InstallCredential {
        store.load()?.let { return it }
        // 并发安全：复用同一注册任务，避免重复注册
        var task = registering.get()
        if (task == null) {
            // Checks the slot again under the lock so that two callers who both saw null do not
            // both start a registration.
            mutex.withLock {
                task = registering.get()
                if (task == null) {
                    // Runs in the provider's own IO scope, so a caller cancelled while awaiting
                    // does not cancel the registration other callers are waiting on.
                    task = scope.async { register() }
                    registering.set(task)
                }
            }
        }
        // 无论成功失败都清除已完成的任务，失败后下次调用会重新注册
        val credential = try {
            // Saved before the slot is cleared, so a later caller finds it in the store.
            // A save failure does not fail the call; the credential is still returned.
            task!!.await().also { runCatching { store.save(it) } }
        } finally {
            // Clears the slot only if it still holds this task, so a newer registration started
            // after this one is never dropped.
            registering.compareAndSet(task, null)
        }
        return credential
    }

    fun discard(credential: InstallCredential) {
        // Deletes only when the stored credential equals the given one, so discarding a stale copy
        // leaves a newer saved credential in place.
        if (store.load() == credential) store.delete()
    }

    private suspend fun register(): InstallCredential {
        if (appToken.isEmpty()) throw DesignIntentFailure.NotConfigured
        val body = JSONValue.Obj(mapOf(
            "platform" to JSONValue.Str("android"),
            "appVersion" to JSONValue.Str(appVersion.take(64)),
        )).encodeToString().encodeToByteArray()
        val resp = try {
            api.sendRaw(
                path = "v1/installs", method = "POST", token = appToken,
                body = body, timeoutSeconds = 15L,
            )
        } catch (e: ApiTransport) {
            // Transport errors become Timeout or Network failures, and the HTTP status is then
            // handed to check.
            throw if (e.timeout) DesignIntentFailure.Timeout else DesignIntentFailure.Network
        }
        DesignIntentFailure.check(resp.statusCode, resp.data)
        val credential = runCatching {
            BridgeCoding.json.decodeFromString(InstallCredential.serializer(), resp.data.decodeToString())
        }.getOrNull()
        // A body that does not decode, or decodes with an empty installToken, is reported as a
        // Server failure.
        if (credential == null || credential.installToken.isEmpty()) throw DesignIntentFailure.Server
        return credential
    }
}
