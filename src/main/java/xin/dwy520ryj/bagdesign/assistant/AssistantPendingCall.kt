package xin.dwy520ryj.bagdesign.assistant

import kotlinx.serialization.Serializable

import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/** A tool call from the assistant with its JSON arguments. */
@Serializable
data class AssistantPendingCall(
    val id: String,
    val name: String,
    val confirm: Boolean,
    @Serializable(with = JSONValueSerializer::class)
    val arguments: JSONValue,
    /** null when the field is absent. */
    val selfCheck: Boolean? = null,
)
