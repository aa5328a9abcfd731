/*
 * Sorts cloud sync failures into exceptions that each carry a user-facing message and a transient
 * flag. The companion's check turns an HTTP status and error body into one of these by throwing
 * it. A 2xx status returns at once. Otherwise known error codes are matched first, then 401/403
 * become Unauthorized, and everything else becomes Server with the body's message. Callers catch
 * the result and read displayMessage and isTransient.
 */
package xin.dwy520ryj.bagdesign.sync

import xin.dwy520ryj.bagdesign.api.APIErrorBody

/**
 * 同步失败分类：决定提示文案与是否属于可重试的瞬时失败。
 */
sealed class CloudSyncFailure : Exception() {
    object Network : CloudSyncFailure()
    object Timeout : CloudSyncFailure()
    object Unauthorized : CloudSyncFailure()
    object Conflict : CloudSyncFailure()
    object Deleted : CloudSyncFailure()
    object NotFound : CloudSyncFailure()
    object QuotaExceeded : CloudSyncFailure()
    object TooLarge : CloudSyncFailure()
    object AssetsMissing : CloudSyncFailure()
    /**
     * The names string is shown to the user as-is.
     */
    data class MissingLocalAssets(val names: String) : CloudSyncFailure()
    data class Server(val text: String) : CloudSyncFailure()

    val displayMessage: String
        get() = when (this) {
            Network -> "网络不可用"
            Timeout -> "连接超时"
            Unauthorized -> "登录已失效，请重新登录"
            Conflict -> "云端有更新的版本"
            Deleted -> "已在其他设备删除"
            NotFound -> "云端没有这个项目"
            QuotaExceeded -> "云空间已满"
            TooLarge -> "项目太大，暂时无法同步"
            AssetsMissing -> "素材上传未完成"
            is MissingLocalAssets -> names
            is Server -> text.ifEmpty { "服务出错，请稍后重试" }
        }

    /** 瞬时性失败：网络 / 超时 / 资源未就绪 / 服务端错误 */
    val isTransient: Boolean
        get() = when (this) {
            // AssetsMissing comes from server asset codes and counts as transient, while
            // MissingLocalAssets does not.
            Network, Timeout, AssetsMissing -> true
            is Server -> true
            else -> false
        }

    companion object {
        /** 解析非 2xx 响应体（APIErrorBody）为分类错误 */
        fun check(status: Int, data: ByteArray) {
            // Nothing is returned on success, and every non-2xx status ends in a throw.
            if (status in 200..299) return
            val body = APIErrorBody.decode(data)
            // The code takes precedence over the status, so a 403 with QUOTA_EXCEEDED throws
            // QuotaExceeded, not Unauthorized. A body that fails to decode gives a null code and
            // falls through.
            when (body?.code) {
                "PROJECT_NOT_FOUND", "ASSET_NOT_FOUND" -> throw NotFound
                "PROJECT_DELETED" -> throw Deleted
                "REVISION_CONFLICT" -> throw Conflict
                "QUOTA_EXCEEDED" -> throw QuotaExceeded
                "ASSET_TOO_LARGE", "DOCUMENT_TOO_LARGE" -> throw TooLarge
                "ASSETS_MISSING", "ASSET_HASH_MISMATCH", "ASSET_DELETING" -> throw AssetsMissing
                else -> Unit
            }
            if (status == 401 || status == 403) throw Unauthorized
            throw Server(body?.message ?: "")
        }
    }
}
