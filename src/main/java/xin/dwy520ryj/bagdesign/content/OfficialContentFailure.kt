/*
 * Turns failed HTTP replies into typed exceptions that carry Chinese user-facing messages; check
 * raises one for any non-2xx status.
 */
package xin.dwy520ryj.bagdesign.content

import xin.dwy520ryj.bagdesign.api.APIErrorBody

sealed class OfficialContentFailure : Exception() {
    object Network : OfficialContentFailure()
    object Timeout : OfficialContentFailure()
    object Unauthorized : OfficialContentFailure()
    object NotFound : OfficialContentFailure()
    object Withdrawn : OfficialContentFailure()
    object Integrity : OfficialContentFailure()
    data class Server(val text: String) : OfficialContentFailure()

    val displayMessage: String
        get() = when (this) {
            is Network -> "网络不可用"
            is Timeout -> "连接超时"
            is Unauthorized -> "未授权"
            is NotFound -> "内容已下线"
            is Withdrawn -> "这个版本已下架"
            is Integrity -> "下载的内容校验失败，请重试"
            is Server -> text.ifEmpty { "服务出错，请稍后重试" }
        }

    companion object {
        /**
         * Error codes take precedence over status, so a 403 whose body says CONTENT_WITHDRAWN
         * throws Withdrawn, not Unauthorized.
         */
        fun check(status: Int, data: ByteArray) {
            if (status in 200..299) return
            val error = APIErrorBody.decode(data)
            when (error?.code) {
                "CONTENT_NOT_FOUND", "ASSET_NOT_FOUND" -> throw NotFound
                "CONTENT_WITHDRAWN" -> throw Withdrawn
            }
            // Reached only when the body carries no recognized code, including when it decodes to
            // null.
            if (status == 401 || status == 403) throw Unauthorized
            // A missing message becomes "", which displayMessage replaces with the generic server
            // text.
            throw Server(error?.message ?: "")
        }
    }
}
