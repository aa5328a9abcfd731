package xin.dwy520ryj.bagdesign.artwork

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.Theme

// 毫米数值输入框：按下完成键时调用校验，不通过则显示危险色边框，重新输入后复位。
@Composable
private fun MmInputField(
    label: String,
    initial: Double?,
    placeholder: String,
    isValid: (String) -> Boolean,
) {
    // Keyed on initial, so a new initial value replaces whatever the user typed; a null initial
    // leaves the field empty so the placeholder shows.
    var text by remember(initial) { mutableStateOf(initial?.let { formatNumber(it) } ?: "") }
    // Not keyed on initial, so an error border stays after initial changes until the next edit.
    var isError by remember { mutableStateOf(false) }
    Column(modifier = Modifier.width(90.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = label, fontSize = 12.sp, color = Color.Gray)
        // Validation runs only when the Done key is pressed, on the raw text, which may be empty.
        // Any edit clears the error until Done is pressed again.
        TextField(
            value = text,
            onValueChange = {
                text = it
                isError = false
            },
            placeholder = { Text(placeholder, fontSize = 12.sp, color = Color.LightGray) },
            modifier = Modifier.fillMaxWidth().height(44.dp)
                .border(1.dp, if (isError) Theme.danger else Color.Transparent, RoundedCornerShape(8.dp)),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { isError = !isValid(text) }),
            shape = RoundedCornerShape(8.dp),
            colors = TextFieldDefaults.colors(focusedContainerColor = Theme.field, unfocusedContainerColor = Theme.field, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
        )
    }
}
