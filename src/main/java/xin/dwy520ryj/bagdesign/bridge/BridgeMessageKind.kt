package xin.dwy520ryj.bagdesign.bridge

/** 消息 kind 字面量。 */
object BridgeMessageKind {
    /**
     * isKnown accepts only these three strings; a new kind must be added there too.
     */
    const val request = "request"
    const val response = "response"
    const val event = "event"

    /** 验证 [kind] 是否为已知消息类型。 */
    fun isKnown(kind: String): Boolean =
        kind == request || kind == response || kind == event
}
