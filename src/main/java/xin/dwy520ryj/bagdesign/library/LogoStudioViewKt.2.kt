package xin.dwy520ryj.bagdesign.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.panelCard
import kotlin.math.roundToInt

private val logoPalette = listOf("#2B2118", "#8C5A2B", "#B23A2E", "#D97E33", "#E3B23C", "#5B7E46", "#2E7D6B", "#2F6690", "#4A4E9E", "#8E4B8E", "#8A8A8A", "#FFFFFF")

// Editor for one logo layer: text and font (text layers only), fill, stroke, opacity, and move/copy/delete actions.
@Composable
private fun LogoLayerPanel(index: Int, layer: LogoLayer, count: Int, onChange: (LogoLayer) -> Unit, onMove: (Int) -> Unit, onCopy: () -> Unit, onDelete: () -> Unit) {
    Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (layer.kind == "text") {
            // A null text shows as an empty field.
            TextField(layer.text ?: "", { onChange(layer.copy(text = it)) }, Modifier.fillMaxWidth().testTag("logoComposer.text"), placeholder = { Text("在此输入品牌字样") }, singleLine = true, shape = RoundedCornerShape(10.dp), colors = TextFieldDefaults.colors(focusedContainerColor = Theme.field, unfocusedContainerColor = Theme.field, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // A null font selects the "sans" segment.
                LogoComposition.fonts.forEachIndexed { i, f -> SegmentedButton((layer.font ?: "sans") == f, { onChange(layer.copy(font = f)) }, SegmentedButtonDefaults.itemShape(i, LogoComposition.fonts.size), label = { Text(fontLabel(f)) }) }
            }
            // A null bold shows as off.
            Row(verticalAlignment = Alignment.CenterVertically) { Text("粗体", color = Theme.ink, fontSize = 15.sp); Spacer(Modifier.weight(1f)); Switch(layer.bold == true, { onChange(layer.copy(bold = it)) }, colors = SwitchDefaults.colors(checkedTrackColor = Theme.accent)) }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The highlighted swatch is found by exact string equality with layer.fill, so a fill
            // written in another form matches no swatch. An unparsable hex falls back to opaque
            // black.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { logoPalette.forEach { hex -> Box(Modifier.size(24.dp).clip(CircleShape).background(Color(LogoComposition.parseHexColor(hex) ?: 0xFF000000L.toInt())).border(if (hex == layer.fill) 2.dp else 1.dp, Theme.ink.copy(alpha = if (hex == layer.fill) 0.8f else 0.12f), CircleShape).clickable { onChange(layer.copy(fill = hex)) }) } }
            Row(verticalAlignment = Alignment.CenterVertically) { Text("填充", color = Theme.ink, fontSize = 14.sp); Spacer(Modifier.weight(1f)) }
        }
        // Turning the stroke on keeps any earlier colour and width, otherwise defaulting to
        // "#2B2118" and 0.02. Turning it off clears both fields together.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("描边", color = Theme.ink, fontSize = 15.sp); Spacer(Modifier.weight(1f)); Switch(layer.stroke != null, { onChange(layer.copy(stroke = if (it) (layer.stroke ?: "#2B2118") else null, strokeWidth = if (it) (layer.strokeWidth ?: 0.02) else null)) }, colors = SwitchDefaults.colors(checkedTrackColor = Theme.accent)) }
        // Width runs 0 to 0.1 and is shown as a rounded percentage, e.g. 0.02 → "2%". These
        // controls exist only while a stroke colour is set.
        if (layer.stroke != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("#2B2118", "#8C5A2B", "#FFFFFF", "#B23A2E").forEach { hex -> Box(Modifier.size(20.dp).clip(CircleShape).background(Color(LogoComposition.parseHexColor(hex) ?: 0xFF000000L.toInt())).border(1.dp, Theme.hairline, CircleShape).clickable { onChange(layer.copy(stroke = hex)) }) } }; Slider((layer.strokeWidth ?: 0.02).toFloat(), { onChange(layer.copy(strokeWidth = it.toDouble())) }, Modifier.weight(1f), valueRange = 0f..0.1f, colors = SliderDefaults.colors(thumbColor = Theme.accent, activeTrackColor = Theme.accent)); Text("${((layer.strokeWidth ?: 0.02) * 100).roundToInt()}%", color = Theme.ink, fontSize = 12.sp) }
        // A missing opacity reads as 1.0. The slider cannot go below 0.1, so a layer edited here
        // never becomes fully invisible.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("不透明度", color = Theme.ink, fontSize = 14.sp); Slider((layer.opacity ?: 1.0).toFloat(), { onChange(layer.copy(opacity = it.toDouble())) }, Modifier.weight(1f).padding(start = 8.dp), valueRange = 0.1f..1f, colors = SliderDefaults.colors(thumbColor = Theme.accent, activeTrackColor = Theme.accent)) }
        // Raising a layer sends +1 and is disabled on the last index; lowering sends -1 and is
        // disabled at index 0. Copy is disabled once 20 layers exist. Delete is always enabled.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { CompactButton("上移", { onMove(1) }, enabled = index < count - 1); CompactButton("下移", { onMove(-1) }, enabled = index > 0); CompactButton("复制", onCopy, enabled = count < 20); CompactButton("删除", onDelete) }
    }
}
