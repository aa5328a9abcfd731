/*
 * Account request failures, each with a user-facing displayMessage. The companion's check turns a
 * non-2xx status plus error body into one of these and throws it; it never produces NotConfigured,
 * Timeout or Network.
 */
package xin.dwy520ryj.bagdesign.account

import xin.dwy520ryj.bagdesign.api.APIErrorBody

sealed class AccountFailure : Exception() {
    object NotConfigured : AccountFailure()

    object Unauthorized : AccountFailure()

    object PendingDeletion : AccountFailure()

    object EmailAlreadyUsed : AccountFailure()

    data class Server(val text: String) : AccountFailure()

    object Timeout : AccountFailure()

    object Network : AccountFailure()

    val displayMessage: String
        get() = when (this) {
            is NotConfigured -> "未配置服务"
            is Unauthorized -> "登录已失效，请重新登录"
            is PendingDeletion -> "账号正在注销，可在登录页撤销注销"
            is EmailAlreadyUsed -> "这个邮箱已经绑定其他账号，请用邮箱验证码登录"
            is Timeout -> "超时"
            is Network -> "网络失败"
            is Server -> text.ifEmpty { "服务出错，请稍后重试" }
        }

    companion object {
        /**
         * Returns only for statuses 200 to 299 and otherwise always throws. If the body does not
         * decode, code and message stay empty, so the status alone picks the case.
         */
        fun check(status: Int, data: ByteArray) {
            if (status in 200..299) return
            val err = APIErrorBody.decode(data)
            val code = err?.code ?: ""
            val message = err?.message ?: ""
            // Order matters: a body code wins over the status, so a 401 carrying
            // ACCOUNT_PENDING_DELETION throws PendingDeletion, not Unauthorized.
            when {
                code == "ACCOUNT_PENDING_DELETION" -> throw PendingDeletion
                code == "EMAIL_ALREADY_USED" -> throw EmailAlreadyUsed
                status == 401 || status == 403 -> throw Unauthorized
                status == 429 -> throw Server(message.ifEmpty { "操作太频繁，请稍后再试" })
                status in listOf(502, 503, 504) -> throw Server(message.ifEmpty { "服务繁忙，请重试" })
                // An empty message passes through here, and displayMessage then shows its generic
                // fallback.
                status in 500..599 -> throw Server(message)
                else -> throw Server(message.ifEmpty { "请求失败" })
            }
        }
    }
}
