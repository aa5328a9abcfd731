package xin.dwy520ryj.bagdesign.bridge

/**
 * Envelope 序列化与校验函数。
 *
 * 提供 serialize（业务类型 → JSON 字符串）和 deserialize（JSON 字符串 → 类型安全 envelope）。
 * deserialize 包含 codec 错误处理和协议级校验。
 */
object BridgeSerializer {

    /** 将 [BridgeEnvelope] 序列化为 JSON 字符串。 */
    fun serialize(envelope: BridgeEnvelope): String =
        BridgeCoding.encodeToString(BridgeEnvelope.serializer(), envelope)

    /**
     * 将 JSON 字符串反序列化为经过校验的 [BridgeEnvelope]。
     *
     * 反序列化后执行 validate()。
     * 校验失败返回 Result.failure(BridgeError)。
     */
    fun deserialize(json: String): Result<BridgeEnvelope> {
        // Blank or whitespace-only input fails as invalid_envelope before the decoder runs.
        if (json.isBlank()) {
            return Result.failure(
                BridgeError(code = BridgeErrorCodes.invalidEnvelope, message = "empty message"),
            )
        }
        val envelope = try {
            BridgeCoding.json.decodeFromString(BridgeEnvelope.serializer(), json)
        } catch (ex: Exception) {
            return Result.failure(
                BridgeError(code = BridgeErrorCodes.invalidEnvelope, message = ex.toString()),
            )
        }
        // A non-null error from validate is returned as the failure unchanged.
        val validationError = envelope.validate()
        if (validationError != null) {
            return Result.failure(validationError)
        }
        return Result.success(envelope)
    }

    /**
     * 宽松反序列化 envelope，不做协议校验；解析失败时返回 null。
     */
    fun decodeLoosely(json: String): BridgeEnvelope? {
        // Unlike deserialize, this skips the blank check and validate; any throwable from decoding
        // yields null.
        val result = json.runCatching {
            BridgeCoding.json.decodeFromString(BridgeEnvelope.serializer(), json)
        }
        return result.getOrNull()
    }
}
