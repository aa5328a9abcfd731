/*
 * Draws a 34dp ellipsis button that opens a dropdown of actions for one template. The open flag is
 * local state. The caller's details, rename text and dialog states are passed on, together with
 * that flag, to PersonalTemplateMenuItems, which fills the menu.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ShapeTemplateSummary

@Composable
fun TemplateItemMenu(
    template: ShapeTemplateSummary,
    scope: CoroutineScope,
    session: EngineSession,
    details: MutableState<ShapeTemplateSummary?>,
    renameText: MutableState<String?>,
    dialog: MutableState<AppDialog?>,
) {
    // Keyed on the template id, so a reused slot that now shows another template starts closed
    // instead of inheriting the open flag.
    val expanded = remember(template.templateId) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.size(34.dp).clickable { expanded.value = true },
            contentAlignment = Alignment.Center,
        ) {
            AppIcon("ellipsis", Modifier.size(16.dp), Theme.ink.copy(alpha = 0.55f))
        }
        // Tapping outside or pressing back only clears the flag here.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            PersonalTemplateMenuItems(
                expanded = expanded,
                template = template,
                scope = scope,
                session = session,
                details = details,
                renameText = renameText,
                dialog = dialog,
            )
        }
    }
}
