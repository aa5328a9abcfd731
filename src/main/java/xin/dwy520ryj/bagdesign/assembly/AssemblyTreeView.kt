/*
 * Renders an assembly panel from a model's state: a depth picker and part-library button sit above
 * one of four screens chosen by `model.screen`, and a confirm bar appears while a ghost preview
 * exists. Every tap is passed on to the model (setDepth, add, select, toggleVisibility, showAll,
 * cancelPreview, commitGhost, applyPartVariant) or to the host callbacks `onEdit` and `onCommand`.
 * The view itself holds only the part-library open flag. While the state is null, a spinner shows
 * and `refreshState` runs once, and the inspector calls `openDetails` each time the selected id
 * changes.
 */
package xin.dwy520ryj.bagdesign.assembly

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.DisplayName
import xin.dwy520ryj.bagdesign.shell.FlowLayout
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/** 胶囊形小标签，active 时使用强调色。 */
@Composable
private fun AssemblyTag(text: String, active: Boolean = false, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the clip, so any size or weight the caller gives
    // sits outside the tinted pill, while the 8/3 dp padding sits inside the background.
    Box(
        modifier
            .clip(CircleShape)
            .background(if (active) Theme.accent.copy(0.12f) else Color.LightGray.copy(0.25f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        // Text colour and weight follow `active` in the same way as the background, so an inactive
        // tag is grey text on a pale grey pill.
        Text(
            text,
            color = if (active) Theme.accent else Color.Gray,
            fontSize = 11.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Segmented control with three equal-width segments (each weighted 1f) inside a rounded track in
 * the field colour. The segment whose key equals `state.depth` is drawn as a white chip with ink
 * text.
 */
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
        // Keys are compared with state.depth, but a tap calls model.setDepth, so the highlight moves
        // only once state reports the new key. If state.depth matches none of the three keys, no
        // segment is highlighted.
        listOf("beginner" to "入门", "advanced" to "进阶", "professional" to "专业").forEach { (key, label) ->
            val on = state.depth == key
            // `clickable` comes before `padding`, so the whole padded segment is the tap target.
            // Tapping the segment that is already selected still calls `setDepth` with the same
            // key, because nothing checks it against the current depth.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) Color.White else Color.Transparent)
                    .clickable { model.setDepth(key) }
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) Theme.ink else Color.Gray, fontSize = 13.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}

/// 装配树视图。三屏面板：特征(feature) ↔ 树(tree) ↔ 监管(inspector)，加载页(loading)为过渡；
/// 层级选择器 + 「部件库」入口；有幽灵时显示确认条；演示游标变化时推进演示。
/// 点「部件库」打开 PartLibraryView；选中变体后由 [AssemblyTreeModel.applyPartVariant] 写入。
@Composable
fun AssemblyTreeView(
    model: AssemblyTreeModel,
    onEdit: (anchorId: String, text: String) -> Unit = { _, _ -> },
    onCommand: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Read again on every recomposition. A null value means the panel state is not available yet
    // and selects the spinner branch below.
    val state = model.state
    // Kept with `remember`, so the flag survives recompositions but is local to this composition
    // and starts false again when the view re-enters.
    var partLibraryOpen by remember { mutableStateOf(false) }
    // 演示游标变化时推进演示。
    LaunchedEffect(model.demoCursor) { model.advanceDemo() }

    if (state != null) {
        // The test tag follows the current screen, so tests can tell which of the four screens is
        // shown, including loading.
        Box(
            modifier = modifier.fillMaxSize().testTag(screenID(model.screen)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The scroll is applied before the padding, so the 24 dp bottom padding is part of the
            // scrolled content and the last card clears the bottom when scrolled to the end.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With weight 1f, the picker takes all the width the part-library button
                    // leaves over.
                    DepthPicker(state, model, Modifier.weight(1f))
                    // This button only sets the flag. The library itself is drawn at the end of
                    // `AssemblyTreeView`, outside this Box.
                    ActionButton(
                        "部件库",
                        { partLibraryOpen = true },
                        modifier = Modifier.testTag("assembly.partLibrary"),
                    )
                }
                // The `when` covers all four Screen values. The header row above stays visible and
                // usable on every screen, including loading.
                when (model.screen) {
                    AssemblyTreeModel.Screen.FEATURES -> FeatureScreen(state, model)
                    AssemblyTreeModel.Screen.TREE -> TreeScreen(state, model)
                    // `onEdit` is passed as the inspector's `onSelect`, and `onCommand` as its
                    // `onAskAi`. When `onCommand` is null, the inspector shows no ask-AI button.
                    // The trailing lambda lets inspector actions open the part library.
                    AssemblyTreeModel.Screen.INSPECTOR ->
                        InspectorScreen(state, model, onEdit, onCommand) { partLibraryOpen = true }
                    // The loading screen shows a 160 dp-high centred spinner in place of a screen,
                    // inside the same scrolling column.
                    AssemblyTreeModel.Screen.LOADING -> Box(
                        Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = Theme.accent) }
                }
                // Copied to a local val so that the null check smart-casts `ghost` for the call
                // below.
                val ghost = state.ghost
                // The confirm bar is added under whichever screen is active, loading included,
                // whenever the state carries a ghost.
                if (ghost != null) ConfirmBar(ghost, model)
            }
        }
    } else {
        // In this branch neither the header nor any screen is drawn, only a full-size spinner.
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Theme.accent)
        }
        // 状态未就绪时刷新一次。
        LaunchedEffect(Unit) { model.refreshState() }
    }

    // Placed outside the state check, so the library stays open even if the state turns null while
    // it is showing.
    if (partLibraryOpen) {
        // Choosing a variant closes the library before handing the variant to `applyPartVariant`.
        // Closing without a choice only clears the flag.
        PartLibraryView(
            onSelect = { variant ->
                partLibraryOpen = false
                model.applyPartVariant(variant)
            },
            onClose = { partLibraryOpen = false },
        )
    }
}

// Confirm strip for a ghost preview: label, state tag, supporting summary, snap tags and
// the cancel-preview and commit buttons.
@Composable
private fun ConfirmBar(ghost: AssemblyPanelState.Ghost, model: AssemblyTreeModel, modifier: Modifier = Modifier) {
    // A white rounded card with 16 dp padding. The caller's modifier goes first, so outer spacing
    // stays outside the card.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // An empty label is left out; the Row then holds only the tag.
            if (ghost.label.isNotEmpty()) {
                Text(ghost.label, color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // The tag is highlighted for the states "valid" and "requires-supporting-component".
            // Any other state string gets the grey style.
            AssemblyTag(
                AssemblyCopy.ghostState(ghost.state),
                ghost.state == "valid" || ghost.state == "requires-supporting-component",
            )
        }
        // Shown only when a supporting entry exists and its summary is not empty. Null at either
        // step skips the text.
        ghost.supporting?.summary?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = Color.Gray, fontSize = 13.sp)
        }
        if (ghost.snaps.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each snap becomes a grey tag in a single non-wrapping Row.
                ghost.snaps.forEach { AssemblyTag(AssemblyCopy.snap(it)) }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // The permission key is built from the ghost's channel. For example, a channel
            // "assembly.add" is checked as "assembly.add.cancelPreview".
            if (model.allows("${ghost.channel}.cancelPreview")) {
                ActionButton("取消", { model.cancelPreview() })
            }
            // The weighted spacer pushes the commit button to the right end, even when no cancel
            // button is shown.
            Spacer(Modifier.weight(1f))
            // Commit needs both the ghost's own `canCommit` and the channel's ".commit"
            // permission. The button label comes from the ghost's flow.
            if (ghost.canCommit && model.allows("${ghost.channel}.commit")) {
                PrimaryButton(AssemblyCopy.confirm(ghost.flow), { model.commitGhost() })
            }
        }
    }
}

// Add-function panel: the catalog grouped by category, each entry with its
// status tag and any issues. Available entries can be tapped to add them.
@Composable
private fun FeatureScreen(state: AssemblyPanelState, model: AssemblyTreeModel) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("添加功能", color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // `groupBy` keeps categories in the order they first appear, and entries in their original
        // order within each group. For example, [a in X, b in Y, c in X] gives X:[a, c] and then
        // Y:[b].
        state.addCatalog.groupBy { it.category }.forEach { (category, entries) ->
            Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader(AssemblyCopy.category(category))
                entries.forEachIndexed { index, entry ->
                    if (index > 0) HorizontalDivider(color = Color.LightGray.copy(alpha = .3f))
                    // A tap needs both "available" status and the "assembly.add.preview"
                    // permission. An available entry without the permission still shows ink text
                    // and the add icon, but ignores taps.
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
                            // Names are shown through `DisplayName.zh`. Only "available" entries
                            // use the ink colour; every other status is grey.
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
                                // Same status test as the text colour, so only available entries
                                // get the highlighted tag.
                                AssemblyTag(
                                    AssemblyCopy.status(entry.status),
                                    entry.status == "available"
                                )
                                if (entry.status == "available") {
                                    Icon(Icons.Filled.Add, "添加", tint = Theme.accent)
                                }
                            }
                        }
                        // Reasons are listed in the danger colour under the entry, whatever its
                        // status.
                        entry.reasons.forEach { reason ->
                            Text(reason.message, color = Theme.danger, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lists the tree rows as an indented list. Tapping a row selects it, the eye button toggles its
 * visibility, and "show all" appears while any row is isolated or hidden.
 */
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
      // Indent is `depth * 16 + 12` dp; for example, depth 2 gives 44 dp. The divider above each
      // row uses the same start inset as that row, and no divider is drawn before the first row.
      state.tree.rows.forEachIndexed { index, row ->
        if (index > 0) {
          HorizontalDivider(
            modifier = Modifier.padding(start = (row.depth * 16 + 12).dp),
            color = Color.LightGray.copy(alpha = 0.3f)
          )
        }
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .clickable {
              // Selecting goes through the model by row id; the chevron at the end is only
              // decoration and has no handler of its own.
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
            // The IconButton handles its own tap, so tapping the eye toggles visibility without
            // selecting the row.
            IconButton(
              onClick = { model.toggleVisibility(row) },
              modifier = Modifier.size(28.dp)
            ) {
              // The icon and its tint both follow `row.visible`: a hidden row shows the crossed
              // eye in light grey.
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

// Lays out the selected assembly: the action bar, the title, the breadcrumb chain and the sections.
@Composable
private fun InspectorScreen(
    state: AssemblyPanelState,
    model: AssemblyTreeModel,
    onSelect: (String, String) -> Unit,
    onAskAi: ((String) -> Unit)?,
    onPartLibrary: () -> Unit,
) {
    // With no selection, the function returns before drawing anything or starting the details
    // effect, so only the header and any confirm bar remain.
    val selection = state.selection ?: return
    // Keyed on the selected id, so `openDetails` runs when the inspector first shows a selection
    // and again each time the selection changes.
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
                // The back label is one of two strings, chosen by whether the depth is "beginner".
                // Either way, the tap clears the selection with `select(null)`.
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
                // Drawn only when a host callback was given. The tap sends the same title text
                // that the heading below displays.
                onAskAi?.let { action ->
                    ActionButton(
                        text = "\u95ee AI",
                        onClick = {
                            inspectorTitleAction(action, state = state, selection = selection)
                        },
                        modifier = Modifier.testTag("assembly.askAI"),
                        icon = "sparkles",
                    )
                }
            }
            // The heading prefers the loaded context's title and falls back to the selection's
            // name while no context is present.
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
                    // A separator precedes every link but the first. The link for the current
                    // selection is ink-coloured and not clickable; ancestor links are
                    // accent-coloured and select their id.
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
        // A null context gives no section cards, leaving only the header card.
        val sections = state.context?.sections ?: emptyList()
        sections.forEach { section ->
            Column(
                modifier = Modifier.fillMaxWidth().panelCard(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionHeader(title = section.title)
                // Items are drawn by kind: "action" as a button, "link" as a tappable row with a
                // chevron, and any other kind as a title with an optional value.
                section.items.forEach { item ->
                    when (item.kind) {
                        "action" -> ActionButton(
                            text = item.title,
                            onClick = {
                                if (item.id == "partLibrary") {
                                    // The id "partLibrary" is handled here and opens the library
                                    // instead of being sent to `select`.
                                    onPartLibrary()
                                } else {
                                    // Any other action id is treated as a node id and selected.
                                    model.select(item.id)
                                }
                            },
                        )

                        "link" -> Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { inspectorItemAction(onSelect, item) }
                                .padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = item.title,
                                color = Theme.ink,
                                fontSize = 14.sp,
                            )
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
                            // Items whose value is null show only their title.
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

/**
 * Section headings are never stored on the section itself; they are looked up from the key each
 * time.
 */
val AssemblyPanelState.Section.title: String
    get() = AssemblyCopy.section(key)

val AssemblyPanelState.Item.title: String
    get() = AssemblyCopy.item(key)

/**
 * Text wins over number: if `valueText` is null and `valueNumber` is 3, the result is 3's
 * `toString()`. If both are null, the result is null and no value is shown.
 */
val AssemblyPanelState.Item.value: String?
    get() = valueText ?: valueNumber?.toString()

/**
 * The tags returned here are set on the root Box, so the current screen can be found by tests.
 */
private fun screenID(screen: AssemblyTreeModel.Screen): String = when (screen) {
    AssemblyTreeModel.Screen.FEATURES -> "assembly.features"
    AssemblyTreeModel.Screen.TREE -> "assembly.tree"
    AssemblyTreeModel.Screen.INSPECTOR -> "assembly.inspector"
    AssemblyTreeModel.Screen.LOADING -> "assembly.loading"
}

/**
 * Uses the same title fallback as the inspector heading, so the host receives the text the user
 * sees.
 */
private fun inspectorTitleAction(
    onTitleClick: (String) -> Unit,
    state: AssemblyPanelState,
    selection: AssemblyPanelState.Selection,
) {
    onTitleClick(state.context?.title ?: selection.name)
}

/**
 * Link rows call this with the inspector's `onSelect`, which is the host's `onEdit`, so the
 * channel arrives as `anchorId` and the target as `text`.
 */
private fun inspectorItemAction(
    onItemClick: (String, String) -> Unit,
    item: AssemblyPanelState.Item,
) {
    // A null channel is reported as "assembly". The row's target is the part its editor opens on;
    // the item's own id ("target:key") is no component id.
    onItemClick(item.channel ?: "assembly", item.target ?: item.id)
}
