package xin.dwy520ryj.bagdesign.assembly

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.DisplayName
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

// Add-function panel: the catalog grouped by category, each entry with its
// status tag and any issues. Available entries can be tapped to add them.
@Composable
private fun FeatureScreen(state: AssemblyPanelState, model: AssemblyTreeModel) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("添加功能", color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // groupBy keeps categories in the order they first appear in the catalog, and entries keep
        // their catalog order. An empty catalog shows only the title.
        state.addCatalog.groupBy { it.category }.forEach { (category, entries) ->
            Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader(AssemblyCopy.category(category))
                // The index check puts dividers only between entries, never above the first one.
                entries.forEachIndexed { index, entry ->
                    if (index > 0) HorizontalDivider(color = Color.LightGray.copy(alpha = .3f))
                    // Tapping needs both an "available" status and the "assembly.add.preview"
                    // permission. The grey text, tag and add icon below depend only on status, so
                    // an entry can look addable while taps do nothing.
                    val enabled = entry.status == "available" && model.allows("assembly.add.preview")
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = enabled) { model.add(entry) }
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                DisplayName.zh(entry.name),
                                color = if (entry.status == "available") Theme.ink else Color.Gray,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                AssemblyTag(
                                    AssemblyCopy.status(entry.status),
                                    entry.status == "available"
                                )
                                // The add icon appears only for available entries, matching the
                                // status colour.
                                if (entry.status == "available") {
                                    Icon(Icons.Filled.Add, "添加", tint = Theme.accent)
                                }
                            }
                        }
                        // Reasons are listed whatever the status is. An empty list adds no rows.
                        entry.reasons.forEach { reason ->
                            Text(reason.message, color = Theme.danger, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
