/*
 * Lists the background task kinds. Each pairs a wire kind string and a relative endpoint path with
 * user-facing titles, an icon name, an expected duration and step labels. The quiet flag is set
 * only on PART_PHOTO, FORM_FILL and FORM_SUGGEST.
 */
package xin.dwy520ryj.bagdesign.tasks

// 后台任务种类。每项携带 UI 元数据（标题、符号、预估、步骤）。
enum class BackgroundTaskKind(
    /** wire `kind` 字符串 */
    val wire: String,
    /** 任务接口的相对路径 */
    val path: String,
    /** 用户可读标题（「拍照识别」） */
    val title: String,
    /** 成功时的 toast（「照片识别完成」） */
    val doneTitle: String,
    /** 失败时的 toast（「照片没有识别成功」） */
    val failTitle: String,
    /** 图标名（SF Symbols 观感） */
    val symbol: String,
    /** 预估耗时——不是进度条 */
    val expected: Double,
    /** 诚实的阶段步骤 */
    val steps: List<String>,
    /** 静默任务标记 */
    val quiet: Boolean,
) {
    DESIGN_PHOTO("design.photo", "v1/design-intent/jobs/photo", "拍照识别", "照片识别完成", "照片没有识别成功", "camera.viewfinder", 45.0, listOf("读取照片", "识别包型与尺寸", "识别部件", "取样颜色与图案"), quiet = false),
    DESIGN_TEXT("design.text", "v1/design-intent/jobs/text", "生成方案", "方案已生成", "方案没有生成成功", "text.bubble", 20.0, listOf("理解你的描述", "匹配包型与尺寸", "挑选部件", "搭配颜色与五金"), quiet = false),
    PART_PHOTO("design.part-photo", "v1/design-intent/jobs/part-photo", "识别部件", "部件已识别", "部件没有识别成功", "puzzlepiece.extension", 25.0, listOf("读取照片", "比对部件库", "估算参数"), quiet = true),
    REVIEW("assistant.review", "v1/assistant/reviews/jobs", "项目评审", "评审完成", "评审没有完成", "checklist", 40.0, listOf("读取设计", "检查结构与尺寸", "检查用料与工序", "整理建议"), quiet = false),
    /**
     * FORM_FILL and FORM_SUGGEST share the same fail title, so that text alone does not identify
     * the kind.
     */
    FORM_FILL("form.fill", "v1/assistant/form/jobs/fill", "理解描述", "已填好", "AI 没有回应", "text.cursor", 10.0, listOf("理解你的描述", "填写表单"), quiet = true),
    FORM_SUGGEST("form.suggest", "v1/assistant/form/jobs/suggest", "AI 推荐", "推荐已就绪", "AI 没有回应", "sparkles", 8.0, listOf("分析当前设计", "挑选推荐"), quiet = true),
    ;

    companion object {
        /**
         * Scans entries in declaration order; an unknown wire string returns null, e.g.
         * of("design.photo") gives DESIGN_PHOTO.
         */
        fun of(wire: String): BackgroundTaskKind? = entries.firstOrNull { it.wire == wire }
    }
}
