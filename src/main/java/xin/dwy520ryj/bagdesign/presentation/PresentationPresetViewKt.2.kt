package xin.dwy520ryj.bagdesign.presentation

// Groups view options into sections: standard, 3/4 and detail first, then the remaining groups
// in order of appearance. Each view lands in the first section that claims it.
private fun sections(views: List<PresentationPanelState.ViewOption>): List<ViewSection> {
    // Each view key is recorded once it is placed, so an earlier section wins any view that a
    // later predicate also matches.
    val handled = linkedSetOf<String>()

    fun take(title: String, predicate: (PresentationPanelState.ViewOption) -> Boolean): ViewSection? {
        val items = views.filter { predicate(it) && it.view !in handled }
        handled += items.map { it.view }
        return items.takeIf { it.isNotEmpty() }?.let { ViewSection(title, it) }
    }

    return buildList {
        // Three-quarter views are excluded here even when grouped as "standard", so they appear
        // only under 3/4.
        take("标准") { it.group == "standard" && !it.view.contains("threeQuarter") }?.let(::add)
        take("3/4") { it.view.contains("threeQuarter") }?.let(::add)
        take("细节") { it.group == "detail" }?.let(::add)
        // Groups whose views were all taken earlier are dropped, and the rest keep their
        // first-appearance order.
        views.map { it.group }.filter { group ->
            views.any { it.group == group && it.view !in handled }
        }.distinct().forEach { group ->
            val items = views.filter { it.group == group && it.view !in handled }
            handled += items.map { it.view }
            if (items.isNotEmpty()) add(ViewSection(groupTitle(group), items))
        }
    }
}

/**
 * Branch order is priority: video state outranks image export, which outranks results, turntable
 * and view browsing.
 */
private fun screenID(state: PresentationPanelState, model: PresentationPresetModel): String = when {
    state.video.rendering || model.videoEncoding != null -> "presentation.video.progress"
    model.videoMovie != null -> "presentation.video.ready"
    state.viewSet.pending > 0 || model.exporting -> "presentation.progress"
    state.viewSet.last != null -> "presentation.result"
    // A paused turntable falls through to the views or presets screen.
    state.turntable.running && !state.turntable.paused -> "presentation.turntable"
    state.view.endsWith("Detail") -> "presentation.views"
    else -> "presentation.presets"
}

/**
 * Unknown keys are shown as the raw key.
 */
private fun viewName(view: String): String = when (view) {
    "opening" -> "开口"
    "front" -> "正面"
    "left" -> "左侧"
    "right" -> "右侧"
    "back" -> "背面"
    "threeQuarterFrontLeft" -> "3/4 前左"
    "threeQuarterFrontRight" -> "3/4 前右"
    "threeQuarterBackLeft" -> "3/4 后左"
    "threeQuarterBackRight" -> "3/4 后右"
    "interior" -> "内里"
    "hardwareDetail" -> "五金特写"
    "zipperDetail" -> "拉链特写"
    "logoDetail" -> "Logo 特写"
    "exploded" -> "爆炸"
    else -> view
}

private fun groupTitle(group: String): String = when (group) {
    "standard" -> "标准"
    "detail" -> "细节"
    "interior" -> "内里"
    "exploded" -> "爆炸"
    else -> group
}

private fun statusName(status: String): String = when (status) {
    "skipped" -> "已跳过"
    "written" -> "已生成"
    "failed" -> "失败"
    else -> status
}

/**
 * Whole values drop the decimal: 3.0 gives "3 秒", 1.5 gives "1.5 秒".
 */
private fun secondsText(seconds: Double): String =
    if (seconds.toInt().toDouble() == seconds) "${seconds.toInt()} 秒" else "%.1f 秒".format(seconds)

private fun speedText(speed: Double): String =
    if (speed.toInt().toDouble() == speed) "${speed.toInt()}°/s" else "%.1f°/s".format(speed)

private fun framingName(framing: String): String = when (framing) {
    "wholeProduct" -> "整体"
    "bodyPriority" -> "主体"
    "close" -> "特写"
    "medium" -> "半身"
    "wide" -> "全景"
    else -> framing
}

private fun aspectName(aspect: String): String = when (aspect) {
    "1:1" -> "1:1"
    "4:3" -> "4:3 标准"
    "16:9" -> "16:9 宽屏"
    "device" -> "设备"
    else -> aspect
}
