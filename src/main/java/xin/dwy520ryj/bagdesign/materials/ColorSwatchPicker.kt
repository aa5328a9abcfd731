/*
 * Renders color swatches as a wrapping grid in which each cell paints its color, shows its name
 * beneath, and passes the whole swatch to the caller when tapped. ColorSwatchPicker only lays out
 * the cells and decides which are selected, while ColorSwatchCell parses the hex and draws. No
 * selection state is held here: the caller supplies selectedHex and updates it from onSelect.
 */
package xin.dwy520ryj.bagdesign.materials

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.Theme

/**
 * 颜色卡片选择器：以流式网格渲染 [cards]，点击某格时回传该颜色卡片。
 *
 * @param cards     颜色卡片列表。
 * @param selectedHex 当前选中颜色十六进制（回显选中态，不区分大小写比较）。null=未选。
 * @param onSelect  选中回调，回传该颜色卡片。
 * @param modifier  外部布局 Modifier。
 */
@Composable
fun ColorSwatchPicker(
    cards: List<ColorSwatch>,
    selectedHex: String?,
    onSelect: (ColorSwatch) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 多列横向流式铺排；每格下方颜色名小字。
    androidx.compose.foundation.layout.FlowRow(
        modifier = modifier.fillMaxWidth().testTag("material.color"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Every card gets a 56dp cell. A null selectedHex leaves all cells unselected, and cards
        // sharing a hex are highlighted together.
        cards.forEach { card ->
            ColorSwatchCell(
                swatch = card,
                selected = selectedHex != null && card.hex.equals(selectedHex, ignoreCase = true),
                onClick = { onSelect(card) },
                modifier = Modifier.width(56.dp),
            )
        }
    }
}

/** 单个颜色格：圆角色块+下方颜色名小字（色块按 hex 填色）。 */
@Composable
fun ColorSwatchCell(
    swatch: ColorSwatch,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The test tag comes from the id, not the hex, so id "#A1" yields "material.color.A1".
    val tid = swatch.id.removePrefix("#")
    // 颜色填色：6 位 hex 视为不透明 RGB，其余按 ARGB 解析；解析失败时用浅灰。
    val fill = try {
        // Trimming and dropping "#" lets " #FF8800" parse the same as "FF8800".
        val v = swatch.hex.trim().removePrefix("#")
        // Empty or non-hex text throws here and falls to the LightGray fallback.
        val argb = v.toLong(16)
        // "FF8800" has length 6, so 0xFF000000 or 0xFF8800 gives opaque 0xFFFF8800, whereas
        // "80FF8800" keeps its own alpha byte 0x80.
        if (v.length == 6) Color(0xFF000000L or argb) else Color(argb)
    } catch (_: Exception) { Color.LightGray }

    // The click target spans both the swatch block and its name.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .testTag("material.color.$tid"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping precedes background so the fill follows the rounded corners, and the border
        // reuses that shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(fill)
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) Theme.accent else Color.Black.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(8.dp),
                ),
        )
        // One ellipsized line keeps long names within the 56dp cell width.
        Text(
            text = swatch.name,
            color = Theme.ink,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
