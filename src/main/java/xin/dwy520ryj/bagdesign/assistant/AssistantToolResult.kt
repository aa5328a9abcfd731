package xin.dwy520ryj.bagdesign.assistant

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/** 工具调用的端侧结果回传。 */
data class AssistantToolResult(
    val toolCallId: String,
    val result: JSONValue,
    /** 可选的附图。 */
    val images: List<ByteArray> = emptyList(),
)
