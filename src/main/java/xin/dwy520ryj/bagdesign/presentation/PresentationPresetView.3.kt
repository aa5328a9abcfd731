package xin.dwy520ryj.bagdesign.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.panelCard

@Composable
private fun ViewList(state: PresentationPanelState, model: PresentationPresetModel) {
    Column(
        modifier = Modifier.fillMaxWidth().panelCard(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionHeader("视角")
        sections(state.views).forEach { section ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    section.title,
                    color = Color.Gray,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    section.items.forEach { option ->
                        val selected = option.view == state.view
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (selected) Theme.accent else Theme.field)
                                    .clickable(enabled = option.available && model.allows("presentation.setView")) {
                                        // Re-tapping Exploded / Interior jumps back to the
                                        // front-left three-quarter view.
                                        val target = if (selected && option.view in setOf("exploded", "interior")) {
                                            "threeQuarterFrontLeft"
                                        } else {
                                            // Re-tapping any other selected view sends the same
                                            // view again.
                                            option.view
                                        }
                                        model.selectView(target)
                                    }
                                    .padding(horizontal = 12.dp, vertical = 9.dp)
                                    .testTag("presentation.view.${option.view}"),
                            ) {
                                Text(
                                    viewName(option.view),
                                    color = if (selected) Color.White else Theme.ink.copy(alpha = if (option.available) 1f else 0.45f),
                                    fontSize = 14.sp,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                            // A reason is shown only for an unavailable view with a non-empty
                            // reason, so enabled chips never carry a message.
                            if (!option.reason.isNullOrEmpty() && !option.available) {
                                Text(option.reason, color = Theme.danger, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun actionFlag(flag: PresentationPanelState.ActionFlag) {
    when (flag) {
        is PresentationPanelState.ActionFlag.Enabled ->
            Text(if (flag.on) "开" else "关", color = Color.Gray, fontSize = 11.sp)

        is PresentationPanelState.ActionFlag.Dangerous ->
            Text("危险", color = Theme.danger, fontSize = 12.sp)

        PresentationPanelState.ActionFlag.None -> {
        }
    }
}

private data class ViewSection(val title: String, val items: List<PresentationPanelState.ViewOption>)

private fun sections(views: List<PresentationPanelState.ViewOption>): List<ViewSection> {
    /**
     * Only the ids listed here are ever shown. The chips keep the order of `state.views`, not the
     * order of these arguments, and a view listed twice in the state appears twice.
     */
    fun pick(vararg ids: String) = views.filter { it.view in ids }
    return listOf(
        ViewSection("姿态", pick("front", "back", "left", "right", "top", "bottom", "zipperOpen")),
        ViewSection("三视图", pick("threeQuarterFrontLeft", "threeQuarterFrontRight", "threeQuarterBackLeft", "threeQuarterBackRight")),
        ViewSection("交互", pick("exploded", "interior", "dieline")),
    ).filter { it.items.isNotEmpty() }
}

/**
 * Unknown ids fall back to the raw id as the label.
 */
private fun viewName(view: String): String = when (view) {
    "front" -> "正面"
    "back" -> "背面"
    "left" -> "左侧"
    "right" -> "右侧"
    "top" -> "顶部"
    "bottom" -> "底部"
    "threeQuarterFrontLeft" -> "左前视角"
    "threeQuarterFrontRight" -> "右前视角"
    "threeQuarterBackLeft" -> "左后视角"
    "threeQuarterBackRight" -> "右后视角"
    "zipperOpen" -> "开链"
    "exploded" -> "爆炸图"
    "interior" -> "内部"
    "dieline" -> "平面图"
    else -> view
}
