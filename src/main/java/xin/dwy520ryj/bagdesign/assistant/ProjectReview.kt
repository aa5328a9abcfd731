/*
 * Serializable data model of a project review, split into highlights, improvement suggestions and
 * an optional re-check of an earlier review's suggestions. Each improvement may carry a list of
 * assistant tool calls as its fix, and fixable is derived from that list. A shared helper maps
 * category keys, as used by Improvement and Resolved, to Chinese display names.
 */
package xin.dwy520ryj.bagdesign.assistant

import kotlinx.serialization.Serializable

/**
 * 一次项目评审：
 *
 * - [summary]：一段总评；
 * - [highlights]：设计亮点；
 * - [improvements]：改进建议，[Improvement.fixable] 为真的建议带可应用的 [Improvement.fix]；
 * - [resolved]：对「上一次评审」（[previousReviewId]）建议的复核。
 */
@Serializable
data class ProjectReview(
    val reviewId: String,
    val projectId: String,

    val revisionId: String? = null,
    val createdAt: String,

    val cached: Boolean? = null,
    /** 评审的「包型标准」，可选。 */
    val bagType: BagType? = null,

    val summary: String,
    val highlights: List<Highlight>,
    val improvements: List<Improvement>,

    /** 对「上一次评审」建议的复核结果，可为 null。 */
    val resolved: List<Resolved>? = null,
    /** 上一次评审 ID（resolved 对应的参照）。 */
    val previousReviewId: String? = null
) {
    /**
     * Alias of reviewId computed on each access; having no backing field, it is not serialized.
     */
    val id: String get() = reviewId

    /** 包型标准：[title] 为款式类型标题，[source] 为其来源。 */
    @Serializable
    data class BagType(
        val title: String,
        val source: String
    )

    /** 一条改进建议。 */
    @Serializable
    data class Improvement(
        val id: String,
        val category: String,
        val text: String,
        val evidence: String,
        val evidenceText: String? = null,
        /** 可应用的一批修复指令；为空视为不可执行。 */
        val fix: List<AssistantToolCall>? = null
    ) {
        /** 该建议是否带可应用的修复方案（[fix] 非空）。 */
        val fixable: Boolean get() = fix.orEmpty().isNotEmpty()
    }

    /** 一条设计亮点，[target] 为其指向的对象。 */
    @Serializable
    data class Highlight(
        val text: String,
        val target: String
    ) {
        /**
         * Joins target and text with no separator, e.g. target "strap" and text "wide" give
         * "strapwide"; it is not serialized.
         */
        val id: String get() = target + text
    }

    /** 对一条历史建议的复核结果。 */
    @Serializable
    data class Resolved(
        val id: String,
        val text: String,
        val category: String
    )

    /**
     * categoryName maps five known keys; any other key, e.g. "size", is returned unchanged as
     * "size".
     */
    companion object {
        /** 返回分类的中文名；未知分类原样返回。 */
        fun categoryName(category: String): String = when (category) {
            "proportion" -> "比例"
            "color" -> "配色"
            "craft" -> "工艺"
            "cost" -> "成本"
            "function" -> "功能"
            else -> category
        }
    }
}
