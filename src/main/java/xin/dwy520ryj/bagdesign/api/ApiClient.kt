/*
 * Sends HTTP requests through OkHttp on the IO dispatcher and returns the status code and body
 * bytes as an ApiResponse. sendJson turns a string map into JSON bytes and hands them to sendRaw.
 * sendRaw first lets AiDataSharing gate method/path pairs that need consent, then builds the
 * request through newCall and executes it. It turns IO failures into ApiTransport. Each instance
 * uses one lazily created OkHttpClient unless another is injected, and newCall derives a per-call
 * client from it.
 */
package xin.dwy520ryj.bagdesign.api

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.privacy.AiDataSharing
import xin.dwy520ryj.bagdesign.privacy.AiDataSharingPrompt
import xin.dwy520ryj.bagdesign.privacy.AiDataSharingStatus

// 请求 URL 由 baseURL 与 path 拼接而成；客户端与同意问询均可注入。
class ApiClient(
    val baseURL: String,
    // 默认使用进程级共享的 OkHttpClient（lazy），使各实例复用同一连接池。
    private val client: OkHttpClient = shared,
    // 同意问询于网络请求前调用；测试可注入自己的实现。
    internal val askAiSharing: suspend (AiDataSharingStatus) -> Boolean = AiDataSharingPrompt::ask,
) {
    companion object {
        /**
         * The lazy delegate is synchronized by default, so concurrent first accesses still build a
         * single client.
         */
        val shared: OkHttpClient by lazy { OkHttpClient() }
    }

    // 为每次调用基于共享客户端派生带 callTimeout 的客户端，并与新的请求构建器一并返回。
    internal fun newCall(timeoutSeconds: Long): Pair<Request.Builder, OkHttpClient> =
        Request.Builder() to client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build()

    // 需要同意的 AI 调用先经授权网关；网关返回响应时直接返回该响应，不发起请求。
    // 体为原始字节，Content-Type 由 contentType 指定（为 null 时不带类型）。
    suspend fun sendRaw(
        path: String,
        method: String,
        token: String?,
        body: ByteArray?,
        contentType: String? = "application/json",
        extraHeaders: Map<String, String> = emptyMap(),
        timeoutSeconds: Long = 20,
    ): ApiResponse {
        return withContext(Dispatchers.IO) {
            if (AiDataSharing.requiresConsent(method, path)) {
                // return@withContext leaves only the withContext block, and its value becomes
                // sendRaw's result.
                AiDataSharing.authorize(this@ApiClient, token, askAiSharing)?.let { return@withContext it }
            }
            val (requestBuilder, client) = newCall(timeoutSeconds)
            val request = requestBuilder.url("$baseURL/$path")
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .apply { extraHeaders.forEach { (k, v) -> header(k, v) } }
                // GET/HEAD/DELETE 仅在有体时带体；其余方法无体时发送空体。
                .apply {
                    val requestBody = when {
                        method == "GET" || method == "HEAD" || method == "DELETE" -> body?.toRequestBody(contentType?.toMediaType())
                        else -> (body ?: ByteArray(0)).toRequestBody(contentType?.toMediaType())
                    }
                    // OkHttp's method() rejects a null body for methods that need one, such as
                    // POST, which is why the else branch substitutes an empty array.
                    method(method, requestBody)
                }
                .build()
            try {
                // use closes the response after its bytes are read, which frees the connection.
                client.newCall(request).execute().use { response ->
                    // 无响应体时数据为空字节数组。
                    ApiResponse(response.code, response.body?.bytes() ?: ByteArray(0))
                }
            } catch (cause: SocketTimeoutException) {
                // SocketTimeoutException is a subclass of InterruptedIOException, and OkHttp
                // reports callTimeout expiry as InterruptedIOException; both are marked as
                // timeouts.
                throw ApiTransport(timeout = true, cause = cause)
            } catch (cause: InterruptedIOException) {
                throw ApiTransport(timeout = true, cause = cause)
            } catch (cause: IOException) {
                // Any other IOException, such as a refused connection or a DNS failure, becomes a
                // non-timeout transport error; exceptions that are not IO exceptions propagate
                // unchanged.
                throw ApiTransport(timeout = false, cause = cause)
            }
        }
    }

    // body 按插入顺序（LinkedHashMap）编码为 JSON 对象后以 application/json 发送。
    suspend fun sendJson(
        path: String,
        method: String,
        token: String?,
        body: Map<String, String>?,
        extraHeaders: Map<String, String> = emptyMap(),
        timeoutSeconds: Long = 20,
    ): ApiResponse {
        // Each value is wrapped as JSONValue.Str, so numeric-looking values such as "1" stay JSON
        // strings; a null map sends null bytes, so sendRaw sends an empty body for POST.
        val bytes = body?.let { JSONValue.Obj(LinkedHashMap<String, JSONValue>().apply { for ((k, v) in it) put(k, JSONValue.Str(v)) }).encodeToString().toByteArray() }
        return sendRaw(path, method, token, bytes, "application/json", extraHeaders, timeoutSeconds)
    }
}
