/*
 * Maps a failed HTTP response to a single thrown failure case and gives each case a line to show
 * the user. check decides by error code first, then by status; displayMessage uses the server's
 * text unless it is empty.
 */
package xin.dwy520ryj.bagdesign.aiimage

import xin.dwy520ryj.bagdesign.api.APIErrorBody

/** AI 出图请求的失败原因，按用户应该采取的行动区分。 */
sealed class AIImageFailure : Exception() {
    /** 网络不可用。 */
    object Network : AIImageFailure()

    /** 未登录，或服务端拒绝令牌。用户应重新登录。 */
    object Unauthorized : AIImageFailure()

    /** 当日图片额度用完。 */
    data class DailyAllowance(val text: String) : AIImageFailure()

    /** 服务器拒绝了请求；展示服务端给出的原因。 */
    data class Rejected(val text: String) : AIImageFailure()

    /** 服务端故障。 */
    data class Server(val text: String) : AIImageFailure()

    /** 该失败应如何向用户呈现的一行说明。 */
    val displayMessage: String
        get() =
                when (this) {
                    Unauthorized -> "登录已失效，请重新登录"
                    Network -> "网络不可用"
                    is DailyAllowance -> text.ifEmpty { "今天的 AI 出图次数已用完" }
                    is Rejected -> text.ifEmpty { "请求未被接受" }
                    is Server -> text.ifEmpty { "服务出错，请稍后重试" }
                }

    companion object {
        /**
         * 任一 2xx 状态码即成功并返回；否则按状态码与错误码抛出对应的失败。
         */
        fun check(status: Int, data: ByteArray) {
            if (status in 200..299) return
            val body = APIErrorBody.decode(data)
            // With no decoded body the message is empty, so displayMessage later shows that case's
            // fixed fallback text.
            val message = body?.message ?: ""
            when {
                // 需要 AI 数据共享：这是应告知用户的拒绝，而非"重新登录"。
                body?.code == "AI_DATA_SHARING_REQUIRED" -> throw Rejected(message)
                // This is checked after the data-sharing code, so that code on a 401 or 403 still
                // becomes Rejected.
                status == 401 || status == 403 -> throw Unauthorized
                // 先按错误码区分每日额度，再将 429 其余情况归类为限流。
                status == 429 && body?.code == "AI_IMAGE_DAILY_QUOTA_EXCEEDED" ->
                    throw DailyAllowance(message)
                // Any other 429, including one whose body did not decode, becomes Server, with a
                // rate-limit text when the message is empty.
                status == 429 ->
                    throw Server(message.ifEmpty { "操作太频繁，请稍后再试" })
                status == 400 || status == 404 || status == 409 || status == 410 || status == 422 ->
                    throw Rejected(message)
                else -> throw Server(message)
            }
        }
    }
}
