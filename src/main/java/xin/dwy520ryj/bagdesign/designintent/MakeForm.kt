/*
 * Holds a bag-making form whose nullable fields are filled one at a time by name from JSON values
 * through the indexed `set` operator. The companion object supplies the accepted field names, a
 * display title for each name, and (value, label) option lists for material, difficulty and parts.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * 制作表单（MakeForm）
 * 字段都是可空的，`set` 按字段名写入。
 */
@Serializable
data class MakeForm(
    var purpose: String? = null,
    var templateKey: String? = null,
    var widthMm: Double? = null,
    var heightMm: Double? = null,
    var depthMm: Double? = null,
    var material: String? = null,
    var color: String? = null,
    var parts: List<String>? = null,
    var budget: Double? = null,
    var difficulty: String? = null,
) {
    /** 按字段名把值写进表单，未知字段忽略 */
    operator fun set(field: String, value: JSONValue) {
        // Each branch assigns whatever `stringValue` or `doubleValue` yields, so a null result
        // overwrites an earlier value. A `parts` value that is not a `JSONValue.Arr` sets `parts`
        // to null, and array elements without a `stringValue` are dropped.
        when (field) {
            "purpose" -> purpose = value.stringValue
            "templateKey" -> templateKey = value.stringValue
            "widthMm" -> widthMm = value.doubleValue
            "heightMm" -> heightMm = value.doubleValue
            "depthMm" -> depthMm = value.doubleValue
            "material" -> material = value.stringValue
            "color" -> color = value.stringValue
            "parts" -> parts = (value as? JSONValue.Arr)?.value?.mapNotNull { it.stringValue }
            "budget" -> budget = value.doubleValue
            "difficulty" -> difficulty = value.stringValue
        }
    }

    /**
     * `fields` must match the branches of `set`, so adding a field means updating the constructor,
     * `set`, `fields` and `fieldTitle` together. `fieldTitle` gives all three size fields the same
     * title and returns an unknown name unchanged.
     */
    companion object {
        /** 表单的全部字段名 */
        val fields: List<String> = listOf(
            "purpose", "templateKey", "widthMm", "heightMm", "depthMm",
            "material", "color", "parts", "budget", "difficulty",
        )

        /** 字段对应的中文标题 */
        fun fieldTitle(field: String): String = when (field) {
            "purpose" -> "用途"
            "templateKey" -> "包型"
            "widthMm", "heightMm", "depthMm" -> "尺寸"
            "material" -> "材质"
            "color" -> "颜色"
            "parts" -> "部件"
            "budget" -> "预算"
            "difficulty" -> "难度"
            else -> field
        }

        /** 材质选项 (value, label) */
        val materials: List<Pair<String, String>> = listOf(
            "pebbled-leather" to "荔枝纹皮",
            "smooth-leather" to "光面皮",
            "fabric" to "帆布",
        )

        /** 难度选项 (value, label) */
        val difficulties: List<Pair<String, String>> = listOf(
            "easy" to "简单",
            "medium" to "中等",
            "advanced" to "进阶",
        )

        /** 部件选项 (value, 中文标签) */
        val partOptions: List<Pair<String, String>> = listOf(
            "top-handles" to "双提手",
            "single-handle" to "单根提带",
            "shoulder-strap" to "可拆肩带",
            "backpack-straps" to "双肩背带",
            "wrist-strap" to "腕带",
            "waist-strap" to "腰带",
            "flap" to "翻盖",
            "top-zipper" to "包口拉链",
            "drawstring" to "抽绳",
            "front-pocket" to "前拉链袋",
            "logo" to "正面 Logo",
        )
    }
}
