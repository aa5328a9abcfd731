/*
 * Lays out the assistant sheet's scrollable content: a loading view, a load error, or suggestion
 * chips when there are no items, then one row per item and any block notice. A block notice with
 * its flag set offers an upgrade, which sets the shared showingPaywall state. While that state is
 * true, PaywallView is drawn after the Box, and its dismiss callback clears the state again. A
 * small engine preview overlays the top-end corner.
 */
package xin.dwy520ryj.bagdesign.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.bridge.UnityHost
import xin.dwy520ryj.bagdesign.canvas.EnginePreviewView
import xin.dwy520ryj.bagdesign.membership.MembershipModel
import xin.dwy520ryj.bagdesign.membership.PaywallView
import xin.dwy520ryj.bagdesign.shell.FilterChip
import xin.dwy520ryj.bagdesign.shell.LoadingStateView
import xin.dwy520ryj.bagdesign.shell.PaywallCard
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme

/**
 * 助手面板主体：对话列表、提示词、引擎预览与付费墙。
 */
@Composable
fun AssistantSheetBody(
    membership: MembershipModel,
    showPreview: Boolean,
    host: UnityHost?,
    model: AssistantModel,
    scope: CoroutineScope,
    showingPaywall: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // The caller's padding wraps both the scrolling column and the preview overlay.
    Box(Modifier.fillMaxSize().padding(padding)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Theme.pagePadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Only one of these branches runs, and loading takes priority over an error.
            if (model.loading) {
                LoadingStateView("载入对话")
            } else if (model.loadError != null) {
                StatusBanner(model.loadError!!, isError = true)
            } else if (model.items.isEmpty()) {
                // 空态提示词（单列按钮）
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 24.dp).testTag("assistant.suggestions"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Chips are disabled while the model is busy or sending, so a second tap
                    // cannot start another send. Each tap launches the suspend send in the
                    // caller's scope.
                    AssistantModel.suggestions.forEach { s ->
                        FilterChip(s, enabled = !model.busy && !model.sending, onClick = {
                            scope.launch { model.sendSuggestion(s) }
                        })
                    }
                }
            }
            // Rows render after whichever branch ran, so items already held still show while
            // loading or after an error.
            for (item in model.items) AssistantRow(item, model)
            // The pair's second value picks the form: true shows a paywall card whose upgrade
            // opens the paywall, and false shows an error banner with the same message.
            model.blocked?.let { b ->
                if (b.second) PaywallCard(message = b.first, onUpgrade = { showingPaywall.value = true })
                else StatusBanner(b.first, isError = true)
            }
        }
        // 引擎预览（仅在宿主已有根视图时显示）
        if (showPreview && host?.rootView != null) {
            // Because it is drawn after the Column in the Box, the preview sits on top at a fixed
            // 88dp size and does not scroll with the content.
            EnginePreviewView(host, modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .size(88.dp)
                .testTag("assistant.preview"))
        }
    }
    // explicit paywall sheet
    if (showingPaywall.value) PaywallView(membership) { showingPaywall.value = false }
}
