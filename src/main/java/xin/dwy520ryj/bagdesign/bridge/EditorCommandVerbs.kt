/*
 * Holds the command verb strings that editor payloads are matched against.
 */
package xin.dwy520ryj.bagdesign.bridge

object EditorCommandVerbs {
    const val setMode = "setMode"
    const val camera = "camera"
    /**
     * EditorCommandPayload.isPreview compares its verb against this exact string.
     */
    const val preview = "preview"
    const val commit = "commit"
    const val cancelPreview = "cancelPreview"
    const val select = "select"

    /** Verbs that clear active previews. */
    fun clearsPreviews(verb: String): Boolean = verb == commit || verb == cancelPreview
}
