/*
 * Holds the editable state of a design-intent proposal: per-item selection and values, per-part
 * library variants with resolved or dismissed parts, and the photo-texture crop settings. The
 * companion factory seeds it from a response. Later edits mutate the var fields in place.
 * bodyWidthMm reads the live value of the cmd_shape_width item.
 */
package xin.dwy520ryj.bagdesign.designintent

import xin.dwy520ryj.bagdesign.assembly.PartVariant
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * 提案卡的可变草稿（选择勾 / 数值滑块 / 配方微调 / 部件代换）。各卡的选择与数值在这里。
 */
data class ProposalDraft(
    val response: DesignIntentResponse,
    val items: List<ProposalItemDraft>,
    /** 各部件锁定的库件变体（part→variant），由 partRecognition 预填。 */
    var partVariants: Map<String, PartVariant> = emptyMap(),
    /** 已处理过（选过库件）的部件。 */
    var resolvedParts: Set<String> = emptySet(),
    /** 被用户否掉的部件。 */
    var dismissedParts: Set<String> = emptySet(),
    /** 参考图裁出的花纹贴图字节。 */
    var photoTexture: ByteArray? = null,
    /** 采纳时是否使用这张花纹贴图。 */
    var usePhotoTexture: Boolean = false,
    /** 花纹估计的重复间距（mm）。 */
    var photoRepeatMm: Double = 40.0,
    /** 当前在看的裁剪窗索引。 */
    var photoIndex: Int = 0,
    /** 当前窗的归一化裁剪 [x,y,w,h]。 */
    var photoCrop: List<Double> = listOf(0.25, 0.25, 0.5, 0.5),
    /** 估到的 mm/归一化宽。 */
    var photoMmPerWidth: Double? = null,
) {
    /** 「主体尺寸」提案（cmd_shape_width）当前值；没找到该提案则 null。 */
    val bodyWidthMm: Double?
        get() = items.firstOrNull { it.item.commandId == "cmd_shape_width" }?.value?.doubleValue

    companion object {
        /** 由响应构建草稿，并从 partRecognition 预填每个部件的推荐库件（part→variant）。 */
        fun of(response: DesignIntentResponse): ProposalDraft {
            // Each item starts selected unless the response explicitly sets selected to false. A
            // missing edit value becomes JSONValue.Null rather than Kotlin null.
            val items = response.proposal.items.map {
                ProposalItemDraft(item = it, selected = it.selected ?: true, value = it.edit?.value ?: JSONValue.Null)
            }
            // associate keeps the last entry per key, so a later match for the same part overrides
            // an earlier one. Without partRecognition, the map is empty.
            val partVariants = response.proposal.partRecognition?.matches
                ?.associate { it.variant.part to it.variant }
                ?: emptyMap()
            // All other fields keep their defaults, such as the centred half-size crop [0.25,
            // 0.25, 0.5, 0.5].
            return ProposalDraft(response, items, partVariants)
        }
    }
}
