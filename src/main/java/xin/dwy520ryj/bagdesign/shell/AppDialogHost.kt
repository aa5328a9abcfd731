package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows [dialog] while it is non-null. Every action first dismisses (so an action may open the
 * next dialog), then runs; a tap outside or back only dismisses.
 */
@Composable
fun AppDialogHost(dialog: AppDialog?, onDismiss: () -> Unit) {
    if (dialog == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Theme.card,
        title = { Text(dialog.title, color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        text = if (dialog.message == null && dialog.field == null) null else {
            {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    dialog.message?.let { Text(it, color = Theme.ink.copy(alpha = 0.7f), fontSize = 14.sp) }
                    dialog.field?.let { field ->
                        OutlinedTextField(
                            value = field.text.value,
                            onValueChange = {
                                field.text.value = it
                                field.onChange?.invoke(it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text(field.placeholder) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = field.keyboardType, imeAction = field.submitLabel),
                        )
                    }
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                dialog.actions.forEach { action ->
                    TextButton(onClick = { onDismiss(); action.run() }) {
                        Text(
                            action.title,
                            color = when {
                                action.destructive -> Theme.danger
                                action.prominent -> Theme.accent
                                else -> Theme.ink.copy(alpha = 0.7f)
                            },
                            fontWeight = if (action.prominent || action.destructive) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        },
    )
}
