package xin.dwy520ryj.bagdesign.make

data class MakePanelState(
    val projectId: String,
    val designName: String,
    val planId: String,
    val presetText: String,
    val presetMissing: Boolean,
    val allocationMode: String,
    val steps: List<StepSummary>,
    val running: RunningState?,
    val terminal: TerminalState?,
    val substitutions: List<Substitute>,
    val materialCopies: List<MaterialCopyLine>,
    val tools: List<Tool>
) {
    data class StepSummary(
        val key: String,
        val index: Int,
        val title: String,
        val group: String,
        val groupTitle: String,
        val irreversible: Boolean,
        val hasCheckpoint: Boolean,
        val status: String = ""
    )

    /**
     * Properties are var, so mutating one changes hashCode and can lose an instance stored in a
     * set or as a map key.
     */
    data class Stitch(
        var kind: String = "",
        var stitchesPerInch: Double? = null,
        var edgeOffsetMm: Double? = null,
        var rows: Int? = null,
        var thread: String? = null
    )

    data class Substitute(
        val componentId: String,
        val name: String,
        val definitionKey: String,
        val version: String? = null,
        val actualVariant: String? = null,
        val options: List<Option>
    )

    /**
     * available is Boolean?, so null must be handled apart from false before using it as a
     * condition.
     */
    data class Tool(
        val key: String,
        val name: String,
        val optional: Boolean,
        val available: Boolean?
    )
}
