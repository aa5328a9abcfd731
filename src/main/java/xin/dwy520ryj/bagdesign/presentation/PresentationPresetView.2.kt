package xin.dwy520ryj.bagdesign.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.Theme

private fun selectPresetOnClick(model: PresentationPresetModel, preset: PresentationPanelState.Preset) {
    // Tapping a row activates that preset.
    model.selectPreset(preset.id)
}

@Composable
private fun PresetRow(
    preset: PresentationPanelState.Preset,
    selected: Boolean,
    onClick: () -> Unit,
    enabledRow: Boolean,
) {
    // Clickable is applied before padding, so the vertical padding is part of the tap area. When
    // enabledRow is false the row still draws but ignores taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabledRow, onClick = onClick)
            .padding(vertical = 8.dp)
            .testTag("presentation.preset.${preset.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small colour swatch from the preset's background colour.
        // Six hex digits get full opacity; anything unparsable falls back to light gray.
        val bg = try {
            val hex = preset.backgroundColor.trim().removePrefix("#")
            // An empty string, non-hex text or more than 16 digits throws here and lands in the
            // catch below.
            val value = hex.toLong(16)
            // For a 6-digit value the alpha byte is forced opaque, so "#FF8800" becomes
            // 0xFFFF8800. Any other length goes to Color unchanged, so 8 digits are read as ARGB.
            if (hex.length == 6) Color(0xFF000000L or value) else Color(value)
        } catch (e: Exception) {
            Color.LightGray
        }
        Box(
            Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(bg)
                .border(1.dp, Color.Black.copy(alpha = 0.12f), CircleShape),
        )
        Text(
            text = preset.name,
            color = Theme.ink,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        // This weighted spacer pushes the pin and check icons to the row's end edge.
        Spacer(Modifier.weight(1f))
        // Pin marker and the active check.
        if (preset.pinned) {
            Icon(Icons.Filled.PushPin, contentDescription = "已固定",
                modifier = Modifier.size(16.dp), tint = Color.Gray)
        }
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = "选中",
                modifier = Modifier.size(18.dp), tint = Theme.accent)
        }
    }
}
