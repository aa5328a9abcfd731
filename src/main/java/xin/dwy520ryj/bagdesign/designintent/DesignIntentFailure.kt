/*
 * Turns a failed design-intent HTTP reply into one of a closed set of exceptions and gives each a
 * user-facing Chinese message. Callers pass the status and raw body to check, which throws the
 * matching case. Catchers then read displayMessage, and isDailyAllowance to single out the quota
 * case. Cases that carry text show the server message, or a fixed fallback when it is empty.
 */
package xin.dwy520ryj.bagdesign.designintent

import xin.dwy520ryj.bagdesign.api.APIErrorBody

/**
 * Why AI 理解意图 (design-intent) failed.
 *  - 未配置 / 网络 / 超时 / 未授权 / 繁忙 / 服务出错 / 频繁 / 日限额 → generic
 *  - 422 → [Schema] (keeps the server's free text)
 *  - AI_DATA_SHARING_REQUIRED → [Schema] carrying the server message
 *    (not [Unauthorized]), checked before any status mapping.
 */
sealed class DesignIntentFailure : Exception() {
    object NotConfigured : DesignIntentFailure()
    object Network : DesignIntentFailure()
    object Timeout : DesignIntentFailure()
    object Unauthorized : DesignIntentFailure()
    object Busy : DesignIntentFailure()
    object Server : DesignIntentFailure()
    data class RateLimited(val text: String) : DesignIntentFailure()
    data class DailyAllowance(val text: String) : DesignIntentFailure()
    data class Schema(val text: String) : DesignIntentFailure()

    val isDailyAllowance: Boolean get() = this is DailyAllowance

    val displayMessage: String
        get() = when (this) {
            is NotConfigured -> "AI 服务暂不可用，请稍后重试"
            is Network -> "网络失败"
            is Timeout -> "超时"
            is Unauthorized -> "未授权"
            is Busy -> "AI 服务繁忙，请重试"
            is Server -> "服务出错，请稍后重试"
            is RateLimited -> text.ifEmpty { "操作太频繁，请稍后再试" }
            is DailyAllowance -> text.ifEmpty { "今天的 AI 次数已用完" }
            is Schema -> text.ifEmpty { "未应用" }
        }

    companion object {
        /** Normalize a non-2xx [status] + raw [data] body; no-op on 2xx. */
        @Throws(
            Busy::class,
            DailyAllowance::class,
            Network::class,
            RateLimited::class,
            Schema::class,
            Server::class,
            Unauthorized::class,
        )
        fun check(status: Int, data: ByteArray) {
            if (status in 200..299) return
            val body = APIErrorBody.decode(data)
            // A body that fails to decode or has no message gives an empty string, so
            // displayMessage falls back to its default text.
            val msg = body?.message ?: ""
            // This is checked first, so this code yields Schema even when the status is 401 or
            // 403.
            if (body?.code == "AI_DATA_SHARING_REQUIRED") throw Schema(msg)
            if (status == 401 || status == 403) throw Unauthorized
            if (status == 429 && body?.code == "AI_DAILY_QUOTA_EXCEEDED") throw DailyAllowance(msg)
            if (status == 429) throw RateLimited(msg)
            if (status == 422) throw Schema(msg)
            // This must come before the 500..599 test: 503 gives Busy, while 500 falls through to
            // Server.
            if (status in listOf(502, 503, 504)) throw Busy
            if (status in 500..599) throw Server
            // Any other non-2xx status, such as 404 or a 3xx, ends here.
            throw Network
        }
    }
}
