package xin.dwy520ryj.bagdesign.shell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

/**
 * An in-app dialog: a [title], an optional [message], an optional text
 * [field] and its [actions].
 */
class AppDialog(
    val title: String,
    val message: String? = null,
    val field: Field? = null,
    val actions: List<AppDialogAction>,
) {
    /**
     * A single text field shown inside a dialog.
     *
     * @param placeholder The placeholder shown while empty.
     * @param text The field's bound content.
     * @param submitLabel The keyboard's send action (default `ImeAction.Done`).
     * @param keyboardType The field's keyboard (default [KeyboardType.Text]).
     * @param onChange Optional callback for text changes.
     */
    class Field(
        val placeholder: String,
        val text: MutableState<String>,
        val submitLabel: ImeAction = ImeAction.Done,
        val keyboardType: KeyboardType = KeyboardType.Text,
        val onChange: ((String) -> Unit)? = null,
    )
}
