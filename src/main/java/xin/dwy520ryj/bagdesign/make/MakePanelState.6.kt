package xin.dwy520ryj.bagdesign.make

data class MakePanelState(
    var preflight: Preflight? = null,
    var position: Position? = null,
) {
    data class Part(
        val name: String,
        val quantity: Int,
    )

    /**
     * Keeps the last file even after it is deleted. filePath checks the disk on every read, so it
     * can become null without any new state being set.
     */
    data class PatternPdf(
        val last: File? = null,
    ) {
        // Path of the last generated PDF, only while it still exists on disk.
        val filePath: String?
            get() = last?.path?.takeIf { java.io.File(it).exists() }
    }

    /**
     * allReady is stored, not derived from ready and total, so set it together with them.
     */
    data class Preparation(
        val ready: Int = 0,
        val total: Int = 0,
        val allReady: Boolean = false,
    )

    data class Preflight(
        var status: String = "",
        var blockers: List<Finding> = emptyList(),
        var warnings: List<Finding> = emptyList(),
    )

    data class Position(
        var index: Int = 0,
        var count: Int = 0,
        var previous: String? = null,
        var next: String? = null,
    )

    data class Production(
        var id: String = "",
        var status: String = "",
        var sourceRevision: Int = 0,
        var makePlanVersion: Int = 0,
        var completed: Int = 0,
        var total: Int = 0,
        var cutCompleted: Int = 0,
        var sewCompleted: Int = 0,
        var irreversibleCompleted: Int = 0,
        var impact: Impact? = null,
        var finished: Boolean = false,
        var actualVariants: Map<String, String> = emptyMap(),
        var passedCheckpoints: Set<String> = emptySet(),
    )
}
