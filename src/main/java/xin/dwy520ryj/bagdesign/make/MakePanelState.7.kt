package xin.dwy520ryj.bagdesign.make

class MakePanelState() {
    /**
     * Reading this before it has been assigned throws UninitializedPropertyAccessException, so any
     * reader must run after a Rework is set.
     */
    private lateinit var rework: Rework

    /**
     * As a data class, two Refs are equal only when key, index and title all match, so the same
     * key with a different title counts as distinct.
     */
    data class Ref(val key: String, val index: Int, val title: String)

    /** 纯可购买标准件/外购件一步。 */
    data class PurchaseStep(
        val kind: String,
        val label: String,
        val amount: Double,
        val unitText: String,
    )

    /** 返工说明：出错的步骤、返回点、失效与需重做的步骤及部件。 */
    data class Rework(
        val step: String,
        val failure: String?,
        val returnTo: Ref,
        /** 失效的既有下游。 */
        val undo: List<Ref>,
        /** 改后必须重做的一切。 */
        val redo: List<Ref>,
        /** 返工是否需新采材料。 */
        val needsNewMaterial: Boolean,
        /** 需重做的部件。 */
        val recut: List<String>,
        val leavesMarks: Boolean,
    )

    /** 专业版工序说明。 */
    data class Professional(
        var operationCode: String = "",
        /** 缝份（mm）。 */
        var seamAllowanceMm: Double? = null,
        var stitch: Stitch? = null,
        var workLengthMm: Double? = null,
        /** 对合缝边的 key。 */
        var seamPairs: List<String> = emptyList(),
        /** 涉及的边的 key。 */
        var edgeRefs: List<String> = emptyList(),
        /** 材料行。 */
        var materialLines: List<String> = emptyList(),
        /** 可逆性标识。 */
        var reversibility: String = "",
        var estimatedMinutes: Double = 0.0,
        var difficulty: Int = 0,
        var prerequisiteCodes: List<String> = emptyList(),
        /** 规则来源标识。 */
        var provenance: String = "",
    )

}
