/*
 * Wire strings for BridgeError.code; BridgeSerializer.deserialize reports blank or undecodable
 * input with invalidEnvelope.
 */
package xin.dwy520ryj.bagdesign.bridge

/** 标准错误码。 */
object BridgeErrorCodes {
    const val unknownType = "unknown_type"
    const val invalidPayload = "invalid_payload"
    const val unsupportedVersion = "unsupported_version"
    const val handlerFailed = "handler_failed"
    const val invalidEnvelope = "invalid_envelope"
    const val cancelled = "cancelled"
    const val timeout = "timeout"
}
