/*
 * Tags each trial value with the make slot it fills: the three fixed kinds map to their own slot,
 * while a Candidate carries its slot with it.
 */
package xin.dwy520ryj.bagdesign.designintent

/** A trial value for one make slot. */
sealed class MakeTrial {
    val slot: MakeSlot
        get() = when (this) {
            is Template -> MakeSlot.TEMPLATE_KEY
            is Material -> MakeSlot.MATERIAL
            is Color -> MakeSlot.COLOR
            is Candidate -> candidateSlot
        }

    data class Template(val key: String) : MakeTrial()
    data class Material(val key: String) : MakeTrial()
    data class Color(val hex: String) : MakeTrial()
    data class Candidate(
        val candidate: MakeFormSuggestions.Candidate,
        val candidateSlot: MakeSlot
    ) : MakeTrial()
}
