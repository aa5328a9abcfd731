package xin.dwy520ryj.bagdesign.artwork

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.CircleIconButton
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

// Editor panel for the selected item: mode switch, position, size, rotation, alignment,
// anchor and crop/remove controls.
@Composable
private fun SelectedEditor(
    state: ArtworkPanelState,
    selected: ArtworkPanelState.Selected,
    model: LogoEditorModel,
    onCrop: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().panelCard(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The status line shows only while the item is unplaced. A non-null detail is appended
        // after a " · " separator, and a null detail adds nothing.
        if (!selected.isPlaced) {
            Text(
                statusName(selected.status) + (selected.detail?.let { " · $it" } ?: ""),
                color = Color(0xFFFF9500),
                fontSize = 14.sp
            )
        }
        // The mode switch is drawn only when there is more than one mode to choose from.
        if (state.options.modes.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Theme.field)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                for (mode in state.options.modes) {
                    // Only the segment equal to selected.mode gets the white background and
                    // semibold text. If selected.mode matches no listed mode, no segment is
                    // highlighted.
                    val active = mode == selected.mode
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (active) Color.White else Color.Transparent)
                            .clickable { model.setMode(mode) }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            modeName(mode),
                            fontSize = 12.sp,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
            }
        }
        // Position, size, rotation, alignment, anchor and the action row exist only for placed
        // items.
        if (selected.isPlaced) {
            val centerMm = selected.centerMm
            // The position fields need exactly two values, X then Y. Any other length hides the
            // whole section. Each field changes only its own axis.
            if (centerMm != null && centerMm.size == 2) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SectionHeader("位置")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        MmInputField("中心 X", centerMm[0], "例如：190") { model.setCenterMm(x = it) }
                        MmInputField("中心 Y", centerMm[1], "例如：242") { model.setCenterMm(y = it) }
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionHeader("尺寸")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // getOrNull means a short sizeMm list gives an empty field instead of
                    // throwing.
                    MmInputField("宽", selected.sizeMm.getOrNull(0), "例如：65") { model.setWidthMm(it) }
                    // With the aspect ratio locked only the width is editable.
                    if (!selected.aspectLock) {
                        MmInputField("高", selected.sizeMm.getOrNull(1), "例如：32.5") { model.setHeightMm(it) }
                    }
                    // The lock toggle is shown only when the options allow changing it. Toggling
                    // it also shows or hides the height field.
                    if (state.options.aspectLockEditable) {
                        CircleIconButton(
                            onClick = { model.setAspectLock(!selected.aspectLock) },
                            icon = if (selected.aspectLock) "lock.closed" else "lock.open"
                        )
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionHeader("旋转")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    MmInputField("角度", selected.rotationDeg, "例如：-15") { model.setRotationDeg(it) }
                    // These rotate by a quarter turn relative to the current angle, not to an
                    // absolute value.
                    CircleIconButton(onClick = { model.rotateBy(-90.0) }, icon = "rotate.left")
                    CircleIconButton(onClick = { model.rotateBy(90.0) }, icon = "rotate.right")
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader("对齐")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) { ActionButton("靠左", { model.edgeAlign("left") }) }
                    Box(Modifier.weight(1f)) { ActionButton("水平居中", { model.center("horizontal") }) }
                    Box(Modifier.weight(1f)) { ActionButton("靠右", { model.edgeAlign("right") }) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) { ActionButton("靠上", { model.edgeAlign("top") }) }
                    Box(Modifier.weight(1f)) { ActionButton("垂直居中", { model.center("vertical") }) }
                    Box(Modifier.weight(1f)) { ActionButton("靠下", { model.edgeAlign("bottom") }) }
                }
            }
            // Only the emptiness of options.anchors is checked. The grid always offers the same
            // nine fixed keys.
            if (selected.mode == "anchored" && state.options.anchors.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionHeader("锚点")
                    // 3x3 grid of anchor keys and their labels.
                    val rows = listOf(
                        listOf("top-left" to "左上", "top-center" to "上中", "top-right" to "右上"),
                        listOf("center-left" to "左中", "center" to "正中", "center-right" to "右中"),
                        listOf("bottom-left" to "左下", "bottom-center" to "下中", "bottom-right" to "右下")
                    )
                    for (row in rows) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for ((anchor, label) in row) {
                                // A button is highlighted only when its key equals selected.anchor
                                // exactly.
                                val active = selected.anchor == anchor
                                Box(Modifier.weight(1f)) {
                                    ActionButton(label, { model.setAnchor(anchor) }, selected = active)
                                }
                            }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Crop is left out entirely when setCrop can't run. Delete stays visible and is
                // only disabled.
                if (model.canRun("setCrop")) {
                    ActionButton("裁剪", onCrop, icon = "crop")
                }
                // The weighted spacer keeps delete at the right edge whether or not the crop
                // button is present.
                Spacer(Modifier.weight(1f))
                val canRemove = model.canRun("remove")
                ActionButton(
                    "删除",
                    { model.removeSelected() },
                    icon = "trash",
                    destructive = true,
                    enabled = canRemove
                )
            }
        }
    }
}
