package xin.dwy520ryj.bagdesign.assembly

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

/** 胶囊形小标签，active 时使用强调色。 */
@Composable
private fun AssemblyTag(text: String, active: Boolean = false, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill follows the capsule outline; padding comes last so
    // it sits inside the fill.
    Box(
        modifier
            .clip(CircleShape)
            .background(if (active) Theme.accent.copy(0.12f) else Color.LightGray.copy(0.25f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(
            text,
            color = if (active) Theme.accent else Color.Gray,
            fontSize = 11.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun DepthPicker(state: AssemblyPanelState, model: AssemblyTreeModel, modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Theme.field)
            .padding(3.dp)
            .testTag("assembly.depth"),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keys are compared with state.depth, but a tap writes model.depth, so the highlight moves
        // only once state reports the new key. If state.depth matches none of the three keys, no
        // segment is highlighted.
        listOf("beginner" to "入门", "advanced" to "进阶", "professional" to "专业").forEach { (key, label) ->
            val on = state.depth == key
            // Equal weights split the width into three equal segments. Putting clickable before
            // padding makes the padded area tappable too.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) Color.White else Color.Transparent)
                    .clickable { model.depth = key }
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) Theme.ink else Color.Gray, fontSize = 13.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}
