package xin.dwy520ryj.bagdesign.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.panelCard

// Preset panel: a loading state, or the error and content views with preset, turntable,
// export, framing and aspect sections.
@Composable
fun PresentationPresetView(model: PresentationPresetModel, modifier: Modifier = Modifier) {
    val state = model.state
    val readiness = model.readiness
    // Keyed on readiness, so openIfNeeded runs on first composition and again each time readiness
    // changes. A change cancels any run still in progress and starts a new one.
    androidx.compose.runtime.LaunchedEffect(readiness) { model.openIfNeeded() }
    val demoCursor = model.demoCursor
    // Runs advanceDemo once for each distinct demoCursor value. Recomposing with the same value
    // does not run it again.
    androidx.compose.runtime.LaunchedEffect(demoCursor) { model.advanceDemo() }
    val videoKey = model.videoKey
    // Runs encodeVideoIfNeeded once for each distinct videoKey, with the same cancel-and-restart
    // behaviour as the effects above.
    androidx.compose.runtime.LaunchedEffect(videoKey) { model.encodeVideoIfNeeded() }
    // Copying the state into a local lets the null check smart-cast it. Every section below then
    // reads that one value.
    val s = state
    if (s != null) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
                .testTag(screenID(s, model)),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Errors stay visible above the content even after state has loaded, so a failed
            // action does not replace the panel.
            model.lastError?.let { error ->
                Text(text = error, color = Theme.danger, fontSize = 14.sp)
            }

            // 预设
            Column(
                modifier = Modifier.fillMaxWidth().panelCard(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                SectionHeader("预设")
                s.presets.forEachIndexed { index, preset ->
                    if (index > 0) {
                        // Dividers go between rows only, never above the first preset. The 38dp
                        // start inset keeps them clear of the row's leading area.
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 38.dp),
                            color = Color.LightGray.copy(alpha = 0.3f),
                        )
                    }
                    // A row is selected by matching ids. When no preset is set, no row is
                    // selected. Every row shares the same enabled flag.
                    PresetRow(
                        preset = preset,
                        selected = preset.id == s.preset?.id,
                        onClick = { model.setPreset(preset.id) },
                        enabled = model.allows("presentation.setPreset"),
                    )
                }
            }

            // 转台 + 视角组
            Column(
                modifier = Modifier.fillMaxWidth().panelCard(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("presentation.turntable"),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = "转台", color = Theme.ink, fontSize = 16.sp)
                        if (s.turntable.running) {
                            val statusText = when {
                                s.turntable.paused -> "已暂停"
                                else -> speedText(s.turntable.speed)
                            }
                            Text(
                                text = statusText,
                                modifier = Modifier.testTag("presentation.turntable.status"),
                                color = Theme.ink,
                                fontSize = 14.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                    // The switch is on only while the turntable is running and not paused. A
                    // paused turntable shows the switch off, and its status text reads paused
                    // instead of a speed.
                    val turntableOn = s.turntable.running && !s.turntable.paused
                    Switch(
                        checked = turntableOn,
                        onCheckedChange = { on -> model.setTurntable(on) },
                        enabled = model.allows("presentation.turntable"),
                    )
                }

                HorizontalDivider(color = Color.LightGray.copy(alpha = 0.3f))

                // Blocked while any export runs or view-set renders are still pending. This stops
                // a second view-set request from starting on top of the first.
                val viewSetEnabled = !model.exporting && s.viewSet.pending == 0 && model.allows("presentation.exportViewSet")
                PrimaryButton(
                    text = "生成视角组",
                    onClick = { model.exportViewSet() },
                    modifier = Modifier.testTag("presentation.exportViewSet"),
                    icon = "square.grid.2x2",
                    enabled = viewSetEnabled,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both export buttons use weight 1f, so they split the row evenly.
                    Box(modifier = Modifier.weight(1f)) {
                            // Uses the same condition as the view-set button, so both view-set
                            // exports are enabled or disabled together.
                            val transparentEnabled =
                                !model.exporting && s.viewSet.pending == 0 && model.allows("presentation.exportViewSet")
                            ActionButton(
                                text = "导出透明底",
                                onClick = { model.exportTransparentViewSet() },
                                modifier = Modifier.testTag("presentation.exportTransparent"),
                                icon = "square.dashed",
                                enabled = transparentEnabled,
                            )
                    }
                    Box(modifier = Modifier.weight(1f)) {
                            // Depends only on videoBusy. A turntable video can start while a
                            // view-set export is running, and the reverse is also true.
                            val turntableEnabled = !model.videoBusy && model.allows("presentation.exportTurntable")
                            ActionButton(
                                text = "转台视频",
                                onClick = { model.exportTurntable() },
                                modifier = Modifier.testTag("presentation.exportTurntable"),
                                icon = "video",
                                enabled = turntableEnabled,
                            )
                    }
                }

                // The progress row appears while renders are pending or an export is running. It
                // shows a count only when pending is above zero. When only exporting is true, it
                // shows the bare label.
                if (s.viewSet.pending > 0 || model.exporting) {
                    Row(
                        modifier = Modifier.testTag("presentation.progress"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Theme.accent,
                        )
                        val text = when {
                            s.viewSet.pending > 0 -> "生成中 ${s.viewSet.pending}"
                            else -> "生成中"
                        }
                        Text(text = text, color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // 视频
            VideoSection(state = s, model = model)

            // 构图 / 比例
            if (s.framings.isNotEmpty() || s.aspects.isNotEmpty()) {
                // The card is left out when both lists are empty. Each of its sub-sections is also
                // left out on its own when its list is empty.
                Column(
                    modifier = Modifier.fillMaxWidth().panelCard(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (s.framings.isNotEmpty()) {
                        SectionHeader("构图")
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Theme.field)
                                .padding(3.dp)
                                .testTag("presentation.framing"),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // An option is highlighted when it equals s.framing. When s.framing
                            // matches no option, nothing is highlighted.
                            s.framings.forEach { framing ->
                                val selected = framing == s.framing
                                // Each option takes weight 1f, so all options share the row width
                                // equally whatever their label length. Taps are not gated by
                                // allows, unlike the preset rows.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (selected) Color.White else Color.Transparent)
                                        .clickable { model.setFraming(framing) }
                                        .padding(vertical = 6.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = framingName(framing),
                                        fontSize = 12.sp,
                                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                    }
                    if (s.aspects.isNotEmpty()) {
                        SectionHeader("比例")
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Theme.field)
                                .padding(3.dp)
                                .testTag("presentation.aspect"),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // An option is highlighted when it equals s.aspect, the same rule as
                            // framing.
                            s.aspects.forEach { aspect ->
                                val selected = aspect == s.aspect
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (selected) Color.White else Color.Transparent)
                                        .clickable { model.setAspect(aspect) }
                                        .padding(vertical = 6.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = aspectName(aspect),
                                        fontSize = 12.sp,
                                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // 视角列表
            if (s.views.isNotEmpty()) {
                // The view list is left out when there are no views. Results appear only once a
                // last view-set export exists.
                ViewList(state = s, model = model)
            }
            // 导出结果
            s.viewSet.last?.let { export ->
                ResultList(state = s, export = export, model = model)
            }
        }
    } else {
        // Shown while state is null. The spinner keeps turning even when an error is shown.
        Box(
            modifier = modifier.fillMaxSize().testTag("presentation.loading"),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = Theme.accent)
                model.lastError?.let { error ->
                    Text(text = error, color = Theme.danger, fontSize = 14.sp)
                    // The retry button appears only together with an error. It calls
                    // openIfNeeded(true), unlike the readiness effect, which calls it with no
                    // argument.
                    ActionButton(
                        text = "重试",
                        onClick = { model.openIfNeeded(true) },
                        modifier = Modifier.testTag("presentation.retry"),
                    )
                }
            }
        }
    }
}
