/*
 * Draws the camera panel as a scrolling column with an optional error banner, a card of standard
 * views with a reset button, and a card of mode switches. The view keeps no state of its own. Each
 * control reads the CameraPanelModel's fields, is enabled only when model.allows returns true for
 * that action's key, and sends every change back through a model method.
 */
package xin.dwy520ryj.bagdesign.viewer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.ActionSize
import xin.dwy520ryj.bagdesign.shell.FilterChip
import xin.dwy520ryj.bagdesign.shell.FlowLayout
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.SwitchRow
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/** 标准视角及其中文名。 */
private val standardViews = listOf(
    "front" to "正面", "back" to "背面", "left" to "左侧", "right" to "右侧", "top" to "顶部",
    "threeQuarterFrontLeft" to "3/4 前左", "threeQuarterFrontRight" to "3/4 前右",
)

/** 视图面板：标准视角、复位、看内部、局部编辑、爆炸视图与转台。 */
@Composable
fun CameraPanelView(model: CameraPanelModel, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The banner shows only while lastError is non-null, and it sits above both cards.
        model.lastError?.let { StatusBanner(it, isError = true) }

        Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionHeader("视角") {
                ActionButton("复位", model::reset, Modifier.testTag("camera.reset"),
                    enabled = model.allows("reset"), size = ActionSize.SMALL)
            }
            FlowLayout(spacing = 8.dp, runSpacing = 8.dp) {
                // There are seven chips, one for each standardViews pair. Because the keys differ,
                // at most one chip is selected, and none is when model.standardView matches no
                // key.
                standardViews.forEach { (view, title) ->
                    FilterChip(title, selected = model.standardView == view, enabled = model.allows("standardView")) {
                        model.standard(view)
                    }
                }
            }
        }

        Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Turning interior off goes back to design, which is offered whenever interior is on.
            SwitchRow("看内部", model.interior, "camera.interior",
                enabled = if (model.interior) model.allows("design") else model.allows("interior")) { model.setInterior(it) }
            // Local edit counts as on whenever a target is set, whatever the current selection.
            val editing = model.localEditTarget != null
            // Entering local edit needs both a selection and the localEdit action. Leaving needs
            // only exitLocalEdit, so the switch can still be turned off after the selection is
            // cleared.
            SwitchRow("局部编辑所选部件", editing, "camera.localEdit",
                enabled = if (editing) model.allows("exitLocalEdit") else model.selection != null && model.allows("localEdit")) {
                if (it) model.surfaceEdit() else model.exitSurfaceEdit()
            }
            SwitchRow("爆炸视图", model.explodedOn, "camera.exploded", enabled = model.allows("exploded")) { model.setExploded(it) }
            // The amount slider exists only while exploded view is on. A drag calls
            // previewExploded for each value and commitExploded once when it ends.
            if (model.explodedOn) {
                Slider(
                    value = model.exploded.toFloat(),
                    onValueChange = { model.previewExploded(it.toDouble()) },
                    onValueChangeFinished = model::commitExploded,
                    modifier = Modifier.fillMaxWidth().testTag("camera.explodeAmount"),
                    colors = SliderDefaults.colors(thumbColor = Theme.accent, activeTrackColor = Theme.accent),
                )
            }
            // The callback ignores the switch's new value and toggles, so the result follows the
            // model's own running state.
            SwitchRow("转台", model.turntableRunning, "camera.turntable", enabled = model.allows("turntable")) {
                model.toggleTurntable()
            }
        }
    }
}
