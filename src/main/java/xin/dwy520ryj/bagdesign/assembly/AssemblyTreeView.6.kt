package xin.dwy520ryj.bagdesign.assembly

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.DisplayName
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.FlowLayout
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.panelCard

// Lays out the selected assembly: the action bar, the title, the breadcrumb chain and the sections.
@Composable
private fun InspectorScreen(
    state: AssemblyPanelState,
    model: AssemblyTreeModel,
    onSelect: (String, String) -> Unit,
    onAskAi: ((String) -> Unit)?,
    onPartLibrary: () -> Unit,
) {
    // With no selection nothing is drawn, and the effect below is never started.
    val selection = state.selection ?: return
    // Keyed on the id, so details load once per newly selected item, not on every recomposition;
    // selecting another id cancels the previous call.
    LaunchedEffect(selection.id) {
        model.openDetails(selection.id)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Detail header: back · title · AI explain
        Column(
            modifier = Modifier.fillMaxWidth().panelCard(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back clears the selection; only its label depends on whether depth is
                // "beginner".
                ActionButton(
                    text = if (state.depth == "beginner") {
                        "\u6dfb\u52a0"
                    } else {
                        "\u90e8\u4ef6"
                    },
                    onClick = {
                        model.select(null)
                    },
                    modifier = Modifier.testTag("assembly.back"),
                    icon = "chevron.left",
                )
                // The AI button appears only when a handler is supplied.
                onAskAi?.let { action ->
                    ActionButton(
                        text = "\u95ee AI",
                        onClick = {
                            askAi(action, state = state, selection = selection)
                        },
                        modifier = Modifier.testTag("assembly.askAI"),
                        icon = "sparkles",
                    )
                }
            }
            Text(
                text = DisplayName.zh(state.context?.title ?: selection.name),
                color = Theme.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // Breadcrumb (only when nested).
            if (selection.chain.size > 1) {
                FlowLayout(
                    spacing = 4.dp,
                    runSpacing = 6.dp,
                ) {
                    selection.chain.forEachIndexed { index, link ->
                        if (index > 0) {
                            Text(
                                text = "\u203a",
                                color = Color.Gray,
                                fontSize = 13.sp,
                            )
                        }
                        Text(
                            text = DisplayName.zh(link.name),
                            color = if (
                                link.id == selection.id
                            ) {
                                Theme.ink
                            } else {
                                Theme.accent
                            },
                            fontSize = 13.sp,
                            modifier = Modifier.clickable(
                                enabled = link.id != selection.id,
                            ) {
                                model.select(link.id)
                            },
                        )
                    }
                }
            }
        }
        // A null context still shows the header, titled with the selection's own name, but no
        // sections.
        val sections = state.context?.sections ?: emptyList()
        sections.forEach { section ->
            Column(
                modifier = Modifier.fillMaxWidth().panelCard(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionHeader(title = section.title)
                section.items.forEach { item ->
                    when (item.kind) {
                        "action" -> ActionButton(
                            text = item.title,
                            onClick = {
                                if (item.id == "partLibrary") {
                                    // This one id opens the part library through the callback
                                    // instead of being treated as a selectable node.
                                    onPartLibrary()
                                } else {
                                    model.select(item.id)
                                }
                            },
                        )

                        "link" -> Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { openItem(onSelect, item) }
                                .padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = item.title,
                                color = Theme.ink,
                                fontSize = 14.sp,
                            )
                            // The chevron is decorative, so it has no content description and the
                            // title text carries the meaning.
                            Icon(
                                imageVector = Icons.Filled.ChevronRight,
                                contentDescription = null,
                                tint = Color.LightGray,
                            )
                        }

                        else -> Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = item.title,
                                color = Theme.ink,
                                fontSize = 14.sp,
                            )
                            // A null value leaves only the title, pushed to the start of the row.
                            item.value?.let { value ->
                                Text(
                                    text = value,
                                    color = Color.Gray,
                                    fontSize = 14.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
