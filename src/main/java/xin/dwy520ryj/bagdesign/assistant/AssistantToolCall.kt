package xin.dwy520ryj.bagdesign.assistant

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/** 响应中的一条工具调用。 */
@Serializable
data class AssistantToolCall(
    val name: String,
    @Serializable(with = JSONValueSerializer::class) val arguments: JSONValue,
)
