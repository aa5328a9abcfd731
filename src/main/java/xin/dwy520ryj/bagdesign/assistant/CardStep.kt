package xin.dwy520ryj.bagdesign.assistant

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * A single plan step, addressed by [verb] and [channel], or carrying a [special] action instead.
 */
data class CardStep(
    val verb: String,
    val channel: String,
    val target: String?,
    val args: Map<String, JSONValue>,
    val joinsHistory: Boolean,
    val special: Special? = null,
) {
    /**
     * Sealed, so an exhaustive `when` must handle all four subclasses, and adding one breaks those
     * matches until they are updated.
     */
    sealed class Special {
        data class CreateProject(val templateKey: String, val name: String, val recipe: JSONValue) : Special()
        data class CreateCustomShape(val name: String) : Special()
        /** Place a logo onto a panel. */
        data class PlaceLogo(
            val logoId: String?,
            val panelId: String,
            val regionKey: String,
            /** The logo's width in mm. */
            val widthMm: Double?,
        ) : Special()
        /** Request an image generation of the given [kind], optionally for a [scene]. */
        data class GenerateImage(val kind: String, val scene: String?) : Special()
    }

    /**
     * Verb and channel are empty, target is null and args are empty; joinsHistory is the only step
     * field the caller still chooses.
     */
    companion object {
        /** A step with no verb, channel or args that only carries [special]. */
        fun special(special: Special, joinsHistory: Boolean) =
            CardStep("", "", null, emptyMap(), joinsHistory, special)
    }
}
