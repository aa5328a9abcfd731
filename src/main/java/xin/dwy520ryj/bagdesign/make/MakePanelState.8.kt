package xin.dwy520ryj.bagdesign.make

class MakePanelState {
    var totalSteps: Int = 23
    var current: Step? = null
    var stages: List<Stage> = emptyList()
    var allPartsComplete: Boolean = false

    enum class Status {
        PLANNING, CUTTING, LINING_AND_STAFF, HARDWARE_AND_ASSEMBLY, COMPLETED
    }

    data class Stage(
        val key: String,
        val title: String,
        val current: Boolean,
        val steps: List<StepSummary>
    )

    data class StepSummary(
        val key: String,
        val index: Int,
        val title: String,
        val status: Status
    )

    /**
     * Every field has a default, so Step() builds an empty step. Fields are var, so equals and
     * hashCode change after mutation, and a mutated Step is lost as a map key.
     */
    data class Step(
        var key: String = "",
        var index: Int = 0,
        var stage: String = "",
        var group: String = "",
        var groupTitle: String = "",
        var title: String = "",
        var goal: String = "",
        var parts: List<Part> = emptyList(),
        var tools: List<Tool> = emptyList(),
        var inputSteps: List<String> = emptyList(),
        var instruction: String = "",
        var irreversible: Boolean = false,
        var checkpoint: Checkpoint? = null,
        var commonMistakes: List<String> = emptyList(),
        var professional: Professional? = null,
        var highlightPartIds: List<String> = emptyList(),
        var status: String = ""
    )

    data class Tool(val icon: Icon? = null)
    data class Part(val icon: Icon? = null)
    data class Checkpoint(val bullets: List<String>)
    data class Professional(val body: String)
}
