package xin.dwy520ryj.bagdesign.make

/** 阶段分组结果。 */
private data class StepGroup(
    val title: String,
    val steps: List<MakePanelState.StepSummary>,
)
