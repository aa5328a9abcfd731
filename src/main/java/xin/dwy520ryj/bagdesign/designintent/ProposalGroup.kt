package xin.dwy520ryj.bagdesign.designintent

/**
 * 把扁平的 [DesignProposalItem] 归到 4 组（包型 / 尺寸 / 外观 / 部件）：
 *  - isPart → 部件；模板换型（edit.kind == "template"）→ 包型；
 *  - featureKey == "color:exterior"、edit.path 以 exteriorAppearance 开头或为 hardwareFinish → 外观；
 *  - 其余 → 尺寸。每项恰属其一。
 */
enum class ProposalGroup(val title: String) {
    TYPE("包型"),
    SIZE("尺寸"),
    LOOK("外观"),
    PARTS("部件");

    companion object {
        fun of(item: DesignProposalItem): ProposalGroup {
            // With no edit the path is empty, so only featureKey can make it LOOK.
            val path = item.edit?.path ?: ""
            // Order decides overlaps: a part with a template edit is PARTS, and a template edit on
            // an exterior path is TYPE.
            return when {
                item.isPart -> PARTS
                item.edit?.kind == "template" -> TYPE
                item.featureKey == "color:exterior" ||
                    path.startsWith("exteriorAppearance") ||
                    path == "hardwareFinish" -> LOOK
                else -> SIZE
            }
        }
    }
}
