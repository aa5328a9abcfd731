/*
 * Models the kinds of entries in an assistant conversation as one sealed type, so a `when` over it
 * must handle every variant. Each entry exposes a string id: most variants take it as a
 * constructor argument, while Card derives it from its wrapped confirmation card.
 */
package xin.dwy520ryj.bagdesign.assistant

/**
 * 助手对话条目的判别联合:
 * 用户 / 助手 / 处理中 / 失败 / 确认卡 / 审阅 / 已结案卡。
 */
sealed class AssistantItem {
    abstract val id: String

    /** 用户发言:文本 + 随发照片张数。 */
    data class User(override val id: String, val text: String, val photos: Int) : AssistantItem()
    /** 助手发言。 */
    data class Assistant(override val id: String, val text: String) : AssistantItem()
    /** 处理中提示。 */
    data class Working(override val id: String, val text: String) : AssistantItem()
    /** 失败提示。 */
    data class Failure(override val id: String, val text: String) : AssistantItem()
    /** 待确认卡。 */
    data class Card(val card: ConfirmationCard) : AssistantItem() {
        /**
         * Computed on each read rather than stored, so a card whose id is "7" yields "card-7".
         */
        override val id: String get() = "card-${card.id}"
    }
    /** 审阅条。 */
    data class Review(override val id: String, val review: ProjectReview) : AssistantItem()
    /** 已结案卡:改动列表 + 状态。 */
    data class PastCard(override val id: String, val changes: List<String>, val status: String) : AssistantItem()
}
