/*
 * Saves the model as a template under the given name and records whether the save succeeded.
 */
package xin.dwy520ryj.bagdesign.inspector

import androidx.compose.runtime.MutableState

internal class SaveTemplateAction(
    private val model: ShapeInspectorModel,
    private val name: String,
    private val templateSaved: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val saved = model.saveTemplate(name)
        // Set after saveTemplate returns, so anything reading this Compose state sees that call's
        // outcome.
        templateSaved.value = saved
    }
}
