/*
 * Carries one bridge message: the companion factories build requests and events, and the two reply
 * overloads turn a received envelope into a response tied to it through inReplyTo. validate checks
 * a received envelope in a fixed order and returns the first problem as a BridgeError, or null
 * when all checks pass. Payloads stay as JSONValue and are decoded on demand, with decode failures
 * turned into null.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * Message envelope exchanged over the bridge: a request, response or event with an optional payload or error.
 */
@Serializable
data class BridgeEnvelope(
    val version: Int,
    val requestId: String,
    val kind: String,
    val type: String,
    val inReplyTo: String? = null,
    val sentAt: Long,
    val payload: JSONValue? = null,
    val error: BridgeError? = null,
) {
    /**
     * kind is a plain string, so these flags match only the exact lowercase literals; any other
     * value makes all three false.
     */
    val isRequest: Boolean get() = kind == "request"
    val isResponse: Boolean get() = kind == "response"
    val isEvent: Boolean get() = kind == "event"
    val isError: Boolean get() = error != null

    /**
     * Copies version and type from the request and sets inReplyTo to the request's id, so the
     * caller must pass a fresh id for the response itself.
     */
    fun reply(
        payload: JSONValue?,
        id: String,
        now: Long,
    ): BridgeEnvelope = BridgeEnvelope(
        version = version,
        requestId = id,
        kind = "response",
        type = type,
        inReplyTo = this.requestId,
        sentAt = now,
        payload = payload,
        error = null,
    )

    /**
     * Error replies may answer a malformed envelope, so an unsupported version falls back to 1 and
     * an empty type becomes "bridge.error"; a blank but non-empty type such as " " is kept as is.
     */
    fun reply(
        error: BridgeError,
        id: String,
        now: Long,
    ): BridgeEnvelope = BridgeEnvelope(
        version = if (BridgeProtocol.isSupported(version)) version else 1,
        requestId = id,
        kind = "response",
        type = type.ifEmpty { "bridge.error" },
        inReplyTo = this.requestId,
        sentAt = now,
        payload = null,
        error = error,
    )

    /**
     * Checks stop at the first failure, so an envelope with both a bad version and a blank
     * requestId reports only unsupported_version.
     */
    fun validate(): BridgeError? {
        if (!BridgeProtocol.isSupported(version)) {
            return BridgeError(
                "unsupported_version",
                "bridge protocol version $version is outside [1, 1]",
            )
        }
        if (requestId.isBlank()) {
            return BridgeError(
                "invalid_envelope",
                "requestId is required",
            )
        }
        if (!BridgeMessageKind.isKnown(kind)) {
            return BridgeError(
                "invalid_envelope",
                "unknown kind '$kind'",
            )
        }
        if (type.isBlank()) {
            return BridgeError(
                "invalid_envelope",
                "type is required",
            )
        }
        // Only responses need inReplyTo; a request or event that carries one still passes.
        if (isResponse && inReplyTo.isNullOrEmpty()) {
            return BridgeError(
                "invalid_envelope",
                "response requires inReplyTo",
            )
        }
        if (!isResponse && error != null) {
            return BridgeError(
                "invalid_envelope",
                "only responses may carry error",
            )
        }
        return null
    }

    /** Typed payload accessor. Returns null if `payload` is missing or fails to decode. */
    fun <T> payload(strategy: DeserializationStrategy<T>): T? =
        payload?.let { runCatching { it.decode(strategy) }.getOrNull() }

    /** Convenience reified variant. */
    inline fun <reified T> payloadAs(): T? =
        payload?.let { runCatching { it.decode(serializer<T>()) }.getOrNull() }

    /**
     * Factories stamp version 1 and leave inReplyTo and error null, so their output passes
     * validate's error check and needs no inReplyTo.
     */
    companion object {
        fun request(
            type: String,
            payload: JSONValue?,
            id: String,
            now: Long,
        ): BridgeEnvelope = BridgeEnvelope(
            version = 1,
            requestId = id,
            kind = "request",
            type = type,
            inReplyTo = null,
            sentAt = now,
            payload = payload,
            error = null,
        )

        fun event(
            type: String,
            payload: JSONValue?,
            id: String,
            now: Long,
        ): BridgeEnvelope = BridgeEnvelope(
            version = 1,
            requestId = id,
            kind = "event",
            type = type,
            inReplyTo = null,
            sentAt = now,
            payload = payload,
            error = null,
        )
    }
}
