/*
 * Calls the server's jobs endpoints to submit, read, list, cancel and retry jobs, all through the
 * private call, which sends via send and decodes the JSON reply into the requested type. call gets
 * the install credential first. On a 401 it discards that credential, takes a fresh one and
 * resends exactly once. Non-2xx replies, undecodable bodies and transport failures become
 * BackgroundTaskError with a retryable flag. submit waits up to 60 seconds; every other request
 * uses the 20-second default.
 */
package xin.dwy520ryj.bagdesign.tasks

import java.util.UUID
import kotlinx.serialization.decodeFromString
import xin.dwy520ryj.bagdesign.api.APIErrorBody
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiResponse
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider

/** jobs 客户端：提交、查询、列表、取消与重试。
 *  每次请求先取本机凭证；401 表示凭证当下失效，删除后重签一次再试一次。 */
class JobsAPIClient(
    private val baseURL: String,
    private val identity: InstallIdentityProvider,
    private val api: ApiClient,
) {
    @Suppress("unused")
    constructor(environment: AppEnvironment, identity: InstallIdentityProvider) : this(
        baseURL = environment.apiBaseURL,
        identity = identity,
        api = ApiClient(environment.apiBaseURL),
    )

    /** 提交 job：透传 body 与外层 Idempotency-Key，超时 60 秒。 */
    @Throws(BackgroundTaskError::class)
    suspend fun submit(path: String, body: JSONValue, idempotencyKey: String): ServerJob =
        call(path, "POST", body.encodeToString().encodeToByteArray(), idempotencyKey, 60)

    /** 按 id 读回服务端 job。 */
    @Throws(BackgroundTaskError::class)
    suspend fun job(id: UUID): ServerJob {
        val path = "v1/jobs/${id.toString().lowercase()}"
        return call(path, method = "GET")
    }

    /** 列出服务端 jobs。 */
    @Throws(BackgroundTaskError::class)
    suspend fun list(): List<ServerJob> = call<ServerJobList>("v1/jobs", method = "GET").jobs

    /**
     * POSTs to the job's cancel path and returns the server's updated job.
     */
    @Throws(BackgroundTaskError::class)
    suspend fun cancel(id: UUID): ServerJob {
        val path = "v1/jobs/${id.toString().lowercase()}/cancel"
        return call(path, method = "POST")
    }

    /**
     * POSTs to the job's retry path and returns the server's updated job.
     */
    @Throws(BackgroundTaskError::class)
    suspend fun retry(id: UUID): ServerJob {
        val path = "v1/jobs/${id.toString().lowercase()}/retry"
        return call(path, method = "POST")
    }

    /** 统一错误码拟态。401 → 删除本机凭证 → 重签一次 → 再试一次。5xx/429（非 DAILY）可重试。 */
    private suspend inline fun <reified T> call(
        path: String,
        method: String,
        body: ByteArray? = null,
        idempotencyKey: String? = null,
        timeoutSeconds: Long = 20,
    ): T {
        val initial = identity.credential()
        var resp: ApiResponse = send(path, method, body, idempotencyKey, initial.installToken, timeoutSeconds)
        // Only one resend happens; a second 401 falls through to the error path with retryable
        // false.
        if (resp.statusCode == 401) {
            // 凭证当下失效，重签一次再试一次
            identity.discard(initial)
            val retry = identity.credential()
            resp = send(path, method, body, idempotencyKey, retry.installToken, timeoutSeconds)
        }
        if (resp.statusCode in 200..299) {
            return try {
                // Because T is reified, each call site picks the decode target, e.g. ServerJobList
                // for list.
                BridgeCoding.json.decodeFromString<T>(resp.data.decodeToString())
            } catch (e: Throwable) {
                // Any decode failure becomes MALFORMED, marked retryable, and the underlying
                // exception is dropped.
                throw BackgroundTaskError("MALFORMED", "服务出错，请稍后重试", true)
            }
        }
        val err = APIErrorBody.decode(resp.data)
        // Examples: 503 is retryable; 429 whose code contains DAILY is not; 429 with no parsable
        // body (err null) is retryable; 404 is not.
        val retryable = resp.statusCode >= 500 || (resp.statusCode == 429 && err?.code?.contains("DAILY") != true)
        // Without a parsable error body, code falls back to e.g. HTTP_502 and message to an empty
        // string.
        throw BackgroundTaskError(
            code = err?.code ?: "HTTP_${resp.statusCode}",
            message = err?.message ?: "",
            retryable = retryable,
            status = resp.statusCode,
        )
    }

    /** 发出原始请求；传输层失败映射为超时或网络错误。 */
    private suspend fun send(
        path: String,
        method: String,
        body: ByteArray?,
        key: String?,
        token: String,
        timeoutSeconds: Long,
    ): ApiResponse {
        val headers = mutableMapOf<String, String>()
        if (key != null) {
            // Only submit passes a key, so a resend after a 401 reuses the same Idempotency-Key.
            headers["Idempotency-Key"] = key
        }
        return try {
            api.sendRaw(path, method, token, body, "application/json", headers, timeoutSeconds)
        } catch (t: ApiTransport) {
            // Timeouts and other transport failures both count as retryable.
            throw if (t.timeout) BackgroundTaskError("TIMEOUT", "超时", true)
            else BackgroundTaskError("NETWORK", "网络失败", true)
        }
    }
}
