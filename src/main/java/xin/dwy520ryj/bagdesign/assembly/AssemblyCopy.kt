/*
 * Turns internal assembly keys into Chinese display labels. The keys cover categories, add
 * statuses, ghost states, snap kinds, section and item names, and node levels. Each lookup is a
 * plain when over fixed strings. Any key not listed falls through to DisplayName.zh, except in
 * confirm, which has its own generic fallback label.
 */
package xin.dwy520ryj.bagdesign.assembly

import xin.dwy520ryj.bagdesign.shell.DisplayName

object AssemblyCopy {
    fun category(value: String): String = when (value) {
        "storage" -> "收纳"
        "carry" -> "携带"
        "hardware" -> "五金"
        "structure" -> "结构"
        "interior" -> "里布"
        "closure" -> "开合"
        else -> DisplayName.zh(value)
    }

    fun status(value: String): String = when (value) {
        "available" -> "可添加"
        "blocked" -> "不可添加"
        "present" -> "已有"
        else -> DisplayName.zh(value)
    }

    /**
     * Keys here are hyphenated state names, so a differently spelled key misses the table and is
     * passed to DisplayName.zh instead.
     */
    fun ghostState(value: String): String = when (value) {
        "valid" -> "可确认"
        "warning" -> "需要确认"
        "requires-supporting-component" -> "将补齐配件"
        "missing-dependency" -> "缺少依赖"
        "invalid" -> "不能确认"
        else -> DisplayName.zh(value)
    }

    fun snap(value: String): String = when (value) {
        "anchor" -> "锚点"
        "edge" -> "边缘"
        "centerline" -> "中线"
        "symmetry" -> "对称"
        else -> DisplayName.zh(value)
    }

    /**
     * Unlike the other lookups, flows not listed here, such as attach or parameter, never reach
     * DisplayName.zh and all show the generic confirm label.
     */
    fun confirm(flow: String): String = when (flow) {
        "add" -> "添加"
        "replace" -> "替换"
        "delete" -> "确认删除"
        else -> "确认"
    }

    fun section(value: String): String = when (value) {
        "geometry" -> "版型"
        "size" -> "尺寸"
        "width" -> "宽度"
        "pocket" -> "口袋"
        "length" -> "长度"
        "material" -> "材质"
        "style" -> "样式"
        "color" -> "颜色"
        "pattern" -> "图案"
        "zipper" -> "拉链"
        "logo" -> "Logo"
        "position" -> "位置"
        "hardware" -> "五金"
        "region" -> "区域"
        "attachment" -> "连接"
        "replace" -> "替换"
        "remove" -> "删除"
        else -> DisplayName.zh(value)
    }

    /**
     * width, innerWidth and strapWidth all map to the same width label, so items shown together
     * cannot be told apart by label alone.
     */
    fun item(value: String): String = when (value) {
        "width" -> "宽度"
        "height" -> "高度"
        "innerWidth" -> "宽度"
        "variant" -> "样式"
        "preset" -> "预设"
        "liningStyle" -> "里布"
        "strapLength" -> "背带长度"
        "strapMinLength" -> "最短"
        "strapMaxLength" -> "最长"
        "strapWidth" -> "宽度"
        "alignment" -> "对齐"
        "hardwareSet" -> "五金"
        "handleWidth" -> "提手宽度"
        "handleDrop" -> "提手高度"
        "horizontalOffset" -> "左右偏移"
        "topOffset" -> "上边距"
        "replace" -> "替换"
        "remove" -> "删除"
        else -> DisplayName.zh(value)
    }

    /**
     * anchor and region also appear as keys in snap and section with the same labels, so renaming
     * one label leaves the others unchanged.
     */
    fun level(value: String): String = when (value) {
        "primitive" -> "零件"
        "composite" -> "组合"
        "feature" -> "功能"
        "anchor" -> "锚点"
        "region" -> "区域"
        else -> DisplayName.zh(value)
    }
}
