package xin.dwy520ryj.bagdesign.assembly

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.DisplayName
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

@Composable
private fun TreeScreen(
  state: AssemblyPanelState,
  model: AssemblyTreeModel
) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text("部件", color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
      // Offer "show all" only while something is isolated or hidden
      if (state.tree.isolated != null || state.tree.hidden.isNotEmpty()) {
        ActionButton(
          "全部显示",
          { model.showAll() }
        )
      }
    }

    Column(
      modifier = Modifier.fillMaxWidth().panelCard(4.dp),
      verticalArrangement = Arrangement.Top
    ) {
      // Rows are drawn flat in list order, and depth alone shows nesting. A divider goes above
      // every row except the first, so there is none at the top or bottom edge.
      state.tree.rows.forEachIndexed { index, row ->
        if (index > 0) {
          // The divider starts at the same inset as the row content below it, so it lines up under
          // the text. For example, depth 2 gives 2*16+12 = 44dp.
          HorizontalDivider(
            modifier = Modifier.padding(start = (row.depth * 16 + 12).dp),
            color = Color.LightGray.copy(alpha = 0.3f)
          )
        }
        // clickable comes before padding, so the padded area also selects the row.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .clickable {
              model.select(row.id)
            }
            .padding(
              start = (row.depth * 16 + 12).dp,
              top = 10.dp,
              end = 12.dp,
              bottom = 10.dp
            ),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            Text(DisplayName.zh(row.name), color = Theme.ink, fontSize = 14.sp)
            // Rows with an empty level get no tag.
            if (row.level.isNotEmpty()) {
              AssemblyTag(AssemblyCopy.level(row.level))
            }
          }
          Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            // This button handles its own taps, so toggling visibility does not also select the
            // row.
            IconButton(
              onClick = { model.toggleVisibility(row) },
              modifier = Modifier.size(28.dp)
            ) {
              // Icon and tint both follow row.visible, so hidden rows show a crossed, greyed eye.
              Icon(
                imageVector = if (!row.visible) {
                  Icons.Filled.VisibilityOff
                } else {
                  Icons.Filled.Visibility
                },
                contentDescription = "显隐",
                modifier = Modifier.size(16.dp),
                tint = if (!row.visible) Color.LightGray else Theme.ink
              )
            }
            // The chevron is decorative, so it has no content description.
            Icon(
              imageVector = Icons.Filled.ChevronRight,
              contentDescription = null,
              modifier = Modifier.size(16.dp),
              tint = Color.LightGray
            )
          }
        }
      }
    }
  }
}
