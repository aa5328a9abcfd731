package xin.dwy520ryj.bagdesign.assembly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.Theme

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
    val state = model.state
    var partLibraryOpen by remember { mutableStateOf(false) }
    // 演示游标变化时推进演示。
    LaunchedEffect(model.demoCursor) { model.advanceDemo() }

    if (state != null) {
        // The tag follows the current screen so tests can tell which panel is showing.
        Box(
            modifier = modifier.fillMaxSize().testTag(screenID(model.screen)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The whole column scrolls, so the confirm bar sits after the screen content rather
            // than pinned to the bottom.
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
                    // Weight gives the picker the leftover width; the button keeps its own size.
                    DepthPicker(state, model, Modifier.weight(1f))
                    ActionButton(
                        "部件库",
                        { partLibraryOpen = true },
                        modifier = Modifier.testTag("assembly.partLibrary"),
                    )
                }
                when (model.screen) {
                    AssemblyTreeModel.Screen.FEATURES -> FeatureScreen(state, model)
                    AssemblyTreeModel.Screen.TREE -> TreeScreen(state, model)
                    AssemblyTreeModel.Screen.INSPECTOR ->
                        InspectorScreen(state, model, onEdit, onCommand) { partLibraryOpen = true }
                    // The loading spinner sits inside the column, so the depth row stays visible.
                    AssemblyTreeModel.Screen.LOADING -> Box(
                        Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = Theme.accent) }
                }
                // Copied to a local so the null check smart-casts for ConfirmBar.
                val ghost = state.ghost
                if (ghost != null) ConfirmBar(ghost, model)
            }
        }
    } else {
        // Keyed on Unit, the refresh runs once each time this branch enters composition, not on
        // every recomposition.
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Theme.accent)
        }
        // 状态未就绪时刷新一次。
        LaunchedEffect(Unit) { model.refreshState() }
    }

    // The library sheet is outside the state check, so it stays open even if state turns null. It
    // closes before the chosen variant is applied.
    if (partLibraryOpen) {
        PartLibraryView(
            onComplete = { variant ->
                partLibraryOpen = false
                model.applyPartVariant(variant)
            },
            onClose = { partLibraryOpen = false },
        )
    }
}
