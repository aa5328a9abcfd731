/*
 * Turns a failed share-link HTTP response into a typed exception. check returns on any 2xx status;
 * otherwise it decodes the error body and throws one of the sealed subtypes. displayMessage turns
 * each subtype into a user-facing string.
 */
package xin.dwy520ryj.bagdesign.share

import xin.dwy520ryj.bagdesign.api.APIErrorBody

/** 分享链接失败：按错误码或 HTTP 状态映射为用户可读提示。 */
sealed class ShareFailure : Exception() {
    object Unauthorized : ShareFailure()

    object Network : ShareFailure()

    object Timeout : ShareFailure()

    /** 无云端链接。 */
    object NotFound : ShareFailure()

    /** 明确的撤销。 */
    object Revoked : ShareFailure()

    /** 版本冲突：须先解决同步冲突。 */
    object Conflict : ShareFailure()

    object QuotaExceeded : ShareFailure()

    object TooLarge : ShareFailure()

    object UnsupportedCover : ShareFailure()

    /** 需先完成同步。 */
    object NotSynced : ShareFailure()

    data class Server(val text: String) : ShareFailure()

    /**
     * The when covers every sealed subtype. A Server with empty text falls back to a generic retry
     * message.
     */
    val displayMessage: String get() = when (this) {
        Unauthorized -> "登录已失效，请重新登录"
        Network -> "网络不可用"
        Timeout -> "连接超时"
        NotFound -> "还没有分享链接"
        Revoked -> "分享链接已撤销"
        Conflict -> "先解决同步冲突"
        QuotaExceeded -> "云空间已满"
        TooLarge -> "图片太大"
        UnsupportedCover -> "请使用 PNG、JPEG 或 WebP 图片"
        NotSynced -> "同步完成后再分享"
        is Server -> text.ifEmpty { "服务出错，请稍后重试" }
    }

    companion object {
        /** 2xx 直接返回；否则按错误码或状态抛出对应的 ShareFailure。 */
        fun check(status: Int, data: ByteArray) {
            if (status in 200..299) return
            val body = APIErrorBody.decode(data)
            // Error codes are checked before the status, so a known code wins even on 401 or 403.
            // A missing body or an unknown code falls through to the status checks.
            when (body?.code) {
                "SHARE_REVOKED" -> throw Revoked
                "REVISION_CONFLICT" -> throw Conflict
                "QUOTA_EXCEEDED" -> throw QuotaExceeded
                "ASSET_TOO_LARGE", "TOO_MANY_COVERS" -> throw TooLarge
                "UNSUPPORTED_COVER" -> throw UnsupportedCover
                "SHARE_NOT_FOUND", "PROJECT_NOT_FOUND", "PROJECT_DELETED" -> throw NotFound
            }
            if (status == 401 || status == 403) throw Unauthorized
            // Any other failure becomes Server. For example, a 500 with no decodable body gives
            // empty text, which displayMessage shows as the generic message.
            throw Server(body?.message ?: "")
        }
    }
}
