package xin.dwy520ryj.bagdesign.assistant

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * AI 助手 `/turn` 快照的解析模型：
 *   TurnSnapshot = { turnId, sessionId, status, segments, pending?, rounds?, degraded?, error? }
 *
 *   - [pending] 的元素为 [AssistantPendingCall]。
 *   - [status] 为 SUCCEEDED / FAILED / CANCELLED 时视为已结束（[finished]）；
 *     WAITING_CLIENT 时等待客户端决断（[waiting]）。
 */
@Serializable
data class AssistantTurn(
    val turnId: String,
    val sessionId: String,
    val status: String,
    /** 当前轮 RoundSegment 列表 */
    val segments: List<Segment>,
    /** 待客户端决断的工具调用 */
    val pending: List<AssistantPendingCall>? = null,
    /** 已用轮数 */
    val rounds: Int? = null,
    val degraded: Boolean? = null,
    /** 失败信息（业务码 + 可选说明） */
    val error: Failure? = null,
) {
    /**
     * Exact, case-sensitive match against the three terminal statuses. Any other value, including
     * an unknown or differently cased one, leaves the turn unfinished, so polling continues.
     */
    val finished: Boolean get() = this.status in listOf("SUCCEEDED", "FAILED", "CANCELLED")

    /**
     * WAITING_CLIENT is not terminal, so a waiting turn is never also finished. Any other status
     * leaves both flags false.
     */
    val waiting: Boolean get() = this.status == "WAITING_CLIENT"

    /**
     * The code field is required, so an error object without it fails to decode. The message field
     * is optional.
     */
    @Serializable
    data class Failure(
        val code: String,
        val message: String? = null,
    )

    /**
     * 单条 RoundSegment：
     *   { round, text, tools[{id, name, status?, arguments?, executor?, confirm?}], selfCheck? }
     */
    @Serializable
    data class Segment(
        val round: Int,
        val text: String,
        /** 本轮工具链节点 */
        val tools: List<ToolMark> = emptyList(),
        val selfCheck: Boolean? = null,
    )

    /**
     * 本轮工具链节点：id / name / status / arguments / executor / confirm。
     */
    @Serializable
    data class ToolMark(
        val id: String,
        val name: String,
        val status: String? = null,
        /** 入参（可空） */
        @Serializable(with = JSONValueSerializer::class)
        val arguments: JSONValue? = null,
        val executor: String? = null,
        val confirm: Boolean? = null,
    )
}
