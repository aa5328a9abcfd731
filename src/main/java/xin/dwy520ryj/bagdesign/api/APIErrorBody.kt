/*
 * Models the JSON error body; both fields default to empty, so a body missing either field still
 * decodes.
 */
package xin.dwy520ryj.bagdesign.api

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding

// 接口统一使用 {code, message} 错误体。

@Serializable
data class APIErrorBody(
    val code: String = "",
    val message: String = "",
) {
    /**
     * Any exception thrown by JSON parsing is caught and becomes null.
     */
    companion object {
        // 不可解析的体视为 null
        fun decode(data: ByteArray): APIErrorBody? =
            runCatching { BridgeCoding.json.decodeFromString<APIErrorBody>(data.decodeToString()) }.getOrNull()
    }
}
