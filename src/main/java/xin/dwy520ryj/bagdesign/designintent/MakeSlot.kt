/*
 * Lists the five slots of a bag request, each with its wire key, display title, question and
 * example placeholder.
 */
package xin.dwy520ryj.bagdesign.designintent

enum class MakeSlot(
    val wire: String,
    val title: String,
    val question: String,
    val placeholder: String,
) {
    TEMPLATE_KEY("templateKey", "包型", "想做哪种包？", "例如：能背的双肩包"),
    MATERIAL("material", "材质", "用什么材质？", "例如：耐脏一点的帆布"),
    COLOR("color", "颜色", "什么颜色？", "例如：焦糖色"),
    SIZE("size", "尺寸", "尺寸要多大？", "例如：能放 14 寸电脑"),
    PARTS("parts", "部件", "要哪些部件？", "例如：加个可拆肩带，不要 Logo");

    /**
     * Only template key, material and color are asked for when missing; size and parts are not.
     */
    val asksWhenMissing: Boolean get() = this == TEMPLATE_KEY || this == MATERIAL || this == COLOR
    /**
     * Template key is the only slot that cannot be skipped.
     */
    val canSkip: Boolean get() = this != TEMPLATE_KEY
    // 尺寸的建议字段是 widthMm,其余槽位用 wire。
    val suggestField: String get() = if (this == SIZE) "widthMm" else wire
}
