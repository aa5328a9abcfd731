/*
 * Turns errors into a closed set of throwable assistant failures, each with a user-facing message.
 * from maps an already-decoded BackgroundTaskError and checks error codes before HTTP status.
 * check reads a raw status and response body and throws on any non-2xx status. Both paths share
 * quotaCodes, and both put the data-sharing code ahead of status.
 */
package xin.dwy520ryj.bagdesign.assistant

import xin.dwy520ryj.bagdesign.api.APIErrorBody
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskError

internal sealed class AssistantFailure : Exception() {
    object Unauthorized : AssistantFailure()
    data class Quota(val text: String) : AssistantFailure()
    data class RateLimited(val text: String) : AssistantFailure()
    object NotFound : AssistantFailure()
    data class Invalid(val text: String) : AssistantFailure()
    object Busy : AssistantFailure()
    object Server : AssistantFailure()
    object Timeout : AssistantFailure()
    object Network : AssistantFailure()

    /**
     * Quota, RateLimited and Invalid show the server text, and use a fixed message only when that
     * text is empty.
     */
    val displayMessage: String
        get() = when (this) {
            Unauthorized -> "未授权"
            is Quota -> text.ifEmpty { "今天的 AI 次数已用完" }
            is RateLimited -> text.ifEmpty { "操作太频繁，请稍后再试" }
            NotFound -> "没有找到"
            is Invalid -> text.ifEmpty { "请求没有通过校验" }
            Busy -> "AI 服务繁忙，请重试"
            Server -> "服务出错，请稍后重试"
            Timeout -> "超时"
            Network -> "网络失败"
        }

    companion object {
        val quotaCodes: Set<String> = setOf(
            "AI_DAILY_QUOTA_EXCEEDED",
            "AI_CHAT_DAILY_QUOTA_EXCEEDED",
            "AI_REVIEW_DAILY_QUOTA_EXCEEDED",
            "AI_IMAGE_DAILY_QUOTA_EXCEEDED"
        )

        /**
         * Order matters here. The quota check runs before status, so a quota code with status 429
         * gives Quota, not RateLimited. When status is null, the code and retryable flag decide:
         * for example, code "X_RATE_LIMITED" gives RateLimited.
         */
        fun from(error: BackgroundTaskError): AssistantFailure {
            if (error.code == "AI_DATA_SHARING_REQUIRED") return Invalid(error.message)
            if (error.code in quotaCodes || error.code.endsWith("DAILY_QUOTA_EXCEEDED")) {
                return Quota(error.message)
            }
            error.status?.let { status ->
                return when {
                    status == 401 || status == 403 -> Unauthorized
                    status == 404 -> NotFound
                    status == 429 -> RateLimited(error.message)
                    status in listOf(400, 409, 413, 422) -> Invalid(error.message)
                    status in listOf(502, 503, 504) -> Busy
                    else -> Server
                }
            }
            return when {
                error.code == "TIMEOUT" -> Timeout
                error.code == "NETWORK" -> Network
                error.code.endsWith("RATE_LIMITED") -> RateLimited(error.message)
                // A retryable error that matches nothing above becomes Busy, and a non-retryable
                // one becomes Invalid.
                error.retryable -> Busy
                else -> Invalid(error.message)
            }
        }

        @Throws(
            Busy::class,
            Invalid::class,
            Network::class,
            NotFound::class,
            Quota::class,
            RateLimited::class,
            Server::class,
            Unauthorized::class
        )
        /**
         * Returns normally for 200..299. A quota code counts only with status 429, with no suffix
         * matching. A status such as 302 ends as Network, and Timeout is never thrown.
         */
        fun check(status: Int, data: ByteArray) {
            if (status in 200..299) return
            val body = APIErrorBody.decode(data)
            // A null body or message gives empty text, so displayMessage falls back to its
            // default.
            val message = body?.message.orEmpty()
            throw when {
                body?.code == "AI_DATA_SHARING_REQUIRED" -> Invalid(message)
                status == 401 || status == 403 -> Unauthorized
                status == 404 -> NotFound
                status == 429 && body?.code?.let { it in quotaCodes } == true -> Quota(message)
                status == 429 -> RateLimited(message)
                status in listOf(400, 409, 413, 422) -> Invalid(message)
                status in listOf(502, 503, 504) -> Busy
                status in 500..599 -> Server
                else -> Network
            }
        }
    }

    val isQuota: Boolean
        get() = this is Quota
}
