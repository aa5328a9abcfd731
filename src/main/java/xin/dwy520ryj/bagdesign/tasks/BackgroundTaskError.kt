/*
 * Wraps a background task failure as an exception and maps it to a DesignIntentFailure. The
 * data-sharing code is checked first, then the HTTP status when one is present, then the code and
 * the retryable flag. Two shared instances cover an unavailable task service and cancellation.
 */
package xin.dwy520ryj.bagdesign.tasks

import xin.dwy520ryj.bagdesign.designintent.DesignIntentFailure

// 后台任务错误：按错误码与 HTTP 状态映射为 DesignIntentFailure。
class BackgroundTaskError(
    val code: String,
    override val message: String,
    val retryable: Boolean,
    val status: Int? = null,
) : Exception(message) {

    val designIntentFailure: DesignIntentFailure
        get() {
            // This is checked before the status, so this code yields Schema even alongside a 429
            // or 503 status.
            if (code == "AI_DATA_SHARING_REQUIRED") return DesignIntentFailure.Schema(message)
            val s = status
            if (s != null) {
                return when (s) {
                    401, 403 -> DesignIntentFailure.Unauthorized
                    429 ->
                        if (code.endsWith("DAILY_QUOTA_EXCEEDED")) {
                            DesignIntentFailure.DailyAllowance(message)
                        } else {
                            DesignIntentFailure.RateLimited(message)
                        }
                    400, 409, 413, 422 -> DesignIntentFailure.Schema(message)
                    502, 503, 504 -> DesignIntentFailure.Busy
                    else -> DesignIntentFailure.Server
                }
            }
            // With no status, the code alone decides: for example, NETWORK gives Network, an
            // unknown retryable code gives Busy, and anything else gives Schema.
            return when {
                code == "TIMEOUT" -> DesignIntentFailure.Timeout
                code.endsWith("DAILY_QUOTA_EXCEEDED") -> DesignIntentFailure.DailyAllowance(message)
                code == "NETWORK" -> DesignIntentFailure.Network
                retryable -> DesignIntentFailure.Busy
                else -> DesignIntentFailure.Schema(message)
            }
        }

    companion object {
        val unavailable: BackgroundTaskError =
            BackgroundTaskError("TASKS_UNAVAILABLE", "任务服务暂不可用", retryable = true)

        val cancelled: BackgroundTaskError =
            BackgroundTaskError("CANCELLED", "已取消", retryable = false)
    }
}
