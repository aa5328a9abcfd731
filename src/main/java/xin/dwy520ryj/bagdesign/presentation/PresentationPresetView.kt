/*
 * Renders the presentation panel from a PresentationPresetModel. Three LaunchedEffects, keyed on
 * the model's readiness, demo cursor and video key, start its open, demo and encode steps.
 * Everything else reads model.state and the model's flags on each recomposition. While state is
 * null, a centred spinner shows, plus the last error and a retry button when there is one.
 * Otherwise a scrolling column stacks cards for presets, turntable and exports, turntable video,
 * framing and aspect, views, and the last view-set export; nearly every control calls back into
 * the model, and most are gated by model.allows with a capability key. Private helpers group view
 * options into sections, choose the root test tag by a fixed priority and map internal keys to
 * display labels.
 */
package xin.dwy520ryj.bagdesign.presentation

import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import xin.dwy520ryj.bagdesign.share.shareFile
import xin.dwy520ryj.bagdesign.share.shareFiles
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.ActionSize
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

// Preset panel: a loading state, or the error and content views with preset, turntable,
// export, framing and aspect sections.
@Composable
fun PresentationPresetView(model: PresentationPresetModel, modifier: Modifier = Modifier) {
    // Read once per composition, so the whole panel reflects a single snapshot of the model's
    // state for this pass.
    val state = model.state
    val readiness = model.readiness
    // LaunchedEffect runs the block on first composition and again, after cancelling the previous
    // run, whenever readiness changes, so openIfNeeded is retried each time the model reports a
    // new readiness value.
    androidx.compose.runtime.LaunchedEffect(readiness) { model.openIfNeeded() }
    val demoCursor = model.demoCursor
    // Each change of demoCursor relaunches advanceDemo; an unchanged cursor across recompositions
    // does not start it again.
    androidx.compose.runtime.LaunchedEffect(demoCursor) { model.advanceDemo() }
    val videoKey = model.videoKey
    // Keyed on videoKey, so encodeVideoIfNeeded starts once per distinct key rather than on every
    // recomposition.
    androidx.compose.runtime.LaunchedEffect(videoKey) { model.encodeVideoIfNeeded() }
    val s = state
    // A null state means the panel is not open yet; the else branch shows the loading spinner
    // instead of any content.
    if (s != null) {
        // The root test tag is not fixed: screenID picks it from the current state, so tests can
        // tell which phase the panel is in.
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
                .testTag(screenID(s, model)),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The last error appears above all cards but does not hide them, so the panel stays
            // usable after a failed action.
            model.lastError?.let { error ->
                Text(text = error, color = Theme.danger, fontSize = 14.sp)
            }

            // 预设
            Column(
                modifier = Modifier.fillMaxWidth().panelCard(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                SectionHeader("预设")
                // The divider is inset 38dp, the 26dp swatch plus the row's 12dp spacing, so it
                // starts under the preset name rather than under the colour dot.
                s.presets.forEachIndexed { index, preset ->
                    if (index > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 38.dp),
                            color = Color.LightGray.copy(alpha = 0.3f),
                        )
                    }
                    // Selection is decided by id equality with the state's current preset. Every
                    // row shares one allows check, so either all rows are tappable or none are.
                    PresetRow(
                        preset = preset,
                        selected = preset.id == s.preset?.id,
                        onClick = { model.selectPreset(preset.id) },
                        enabledRow = model.allows("presentation.setPreset"),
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
                        // The status label only exists while the turntable runs; a paused
                        // turntable shows the paused text instead of its speed.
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
                    // The switch reads as on only when running and not paused, so a paused
                    // turntable shows as off and flipping it calls setTurntable(true).
                    val turntableOn = s.turntable.running && !s.turntable.paused
                    Switch(
                        checked = turntableOn,
                        onCheckedChange = { on -> model.setTurntable(on) },
                        enabled = model.allows("presentation.turntable"),
                    )
                }

                HorizontalDivider(color = Color.LightGray.copy(alpha = 0.3f))

                // The view-set button is blocked while any export runs or shots are still pending,
                // so a second view set cannot start over an unfinished one.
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
                    Box(modifier = Modifier.weight(1f)) {
                            // Uses the same condition as the view-set button, since both exports
                            // share the exporting flag and the pending count.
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
                            // The turntable video is gated only by videoBusy, so it can start
                            // while a view-set export is running.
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

                // The progress row appears while shots are pending or an export is marked running,
                // even if the pending count is still zero.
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
                        // With three shots pending the label reads "生成中 3"; with pending at zero
                        // but exporting set, the count is left off.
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
                // The card is left out only when both lists are empty; inside it, each segmented
                // row shows only if its own list has entries.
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
                            // Each option gets weight 1, so the segments split the row evenly
                            // whatever their label length. The selected one is found by equality
                            // with s.framing and drawn on white.
                            s.framings.forEach { framing ->
                                val selected = framing == s.framing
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
                    // Same segmented layout as framing, keyed on s.aspect; tapping calls setAspect
                    // with the raw aspect key, not its label.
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
                            // An aspect key that aspectName does not know still shows, using the
                            // key itself as its label.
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
                // The view card is composed only when the state lists views; sections() decides
                // how they are grouped.
                ViewList(state = s, model = model)
            }
            // 导出结果
            s.viewSet.last?.let { export ->
                ResultList(state = s, export = export, model = model)
            }
        }
    } else {
        // Loading layout, used while state is null. The spinner keeps turning even after an error,
        // next to the message and retry button.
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
                    // Retry passes true to openIfNeeded; the readiness effect above calls it
                    // without arguments.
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

private fun selectPresetOnClick(model: PresentationPresetModel, preset: PresentationPanelState.Preset) {
    // Tapping a row activates that preset.
    model.selectPreset(preset.id)
}

/**
 * One tappable preset row: colour swatch, name, then pin and check markers pushed to the trailing
 * edge by a weighted spacer.
 */
@Composable
private fun PresetRow(
    preset: PresentationPanelState.Preset,
    selected: Boolean,
    onClick: () -> Unit,
    enabledRow: Boolean,
) {
    // When enabledRow is false, clickable ignores taps, but the row is still drawn normally.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabledRow, onClick = onClick)
            .padding(vertical = 8.dp)
            .testTag("presentation.preset.${preset.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small colour swatch from the preset's background colour.
        // Six hex digits get full opacity; anything unparsable falls back to light gray.
        val bg = try {
            // Leading and trailing spaces and an optional leading "#" are removed, so "#1A2B3C"
            // and "1A2B3C" parse the same.
            val hex = preset.backgroundColor.trim().removePrefix("#")
            // toLong(16) throws NumberFormatException for any non-hex character; the catch below
            // turns that into the gray fallback.
            val value = hex.toLong(16)
            // For "1A2B3C" the result is 0xFF1A2B3C, opaque. An eight-digit value such as
            // "801A2B3C" is used as ARGB, so its first byte sets alpha (0x80, about half opaque).
            if (hex.length == 6) Color(0xFF000000L or value) else Color(value)
        } catch (e: Exception) {
            // Catches any Exception from parsing, so a malformed colour only changes the swatch
            // and never stops the row from rendering.
            Color.LightGray
        }
        // The faint circular border keeps a white or pale swatch visible against the card.
        Box(
            Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(bg)
                .border(1.dp, Color.Black.copy(alpha = 0.12f), CircleShape),
        )
        Text(
            text = preset.name,
            color = Theme.ink,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The weighted spacer takes the free width, pushing the pin and check icons to the end
        // whatever the name's length.
        Spacer(Modifier.weight(1f))
        // Pin marker and the active check.
        if (preset.pinned) {
            Icon(Icons.Filled.PushPin, contentDescription = "已固定",
                modifier = Modifier.size(16.dp), tint = Color.Gray)
        }
        // Both icons can show at once: a pinned preset that is also selected gets the pin followed
        // by the check.
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = "选中",
                modifier = Modifier.size(18.dp), tint = Theme.accent)
        }
    }
}

/**
 * Card listing every view option in titled sections; each option is a chip that selects that view
 * when tapped.
 */
@Composable
private fun ViewList(state: PresentationPanelState, model: PresentationPresetModel) {
    Column(
        modifier = Modifier.fillMaxWidth().panelCard(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionHeader("视角")
        // sections() orders and dedupes the options, so each view shows as exactly one chip here.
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
                    // A chip is selected when its view string equals state.view; at most one chip
                    // per distinct view string matches.
                    section.items.forEach { option ->
                        val selected = option.view == state.view
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // A chip takes taps only if the option is available and
                            // presentation.setView is allowed; a disabled chip still shows, dimmed
                            // below.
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
                                            option.view
                                        }
                                        model.selectView(target)
                                    }
                                    .padding(horizontal = 12.dp, vertical = 9.dp)
                                    .testTag("presentation.view.${option.view}"),
                            ) {
                                // Selected chips use white text on the accent colour; unavailable
                                // ones drop to 45% opacity on the field colour.
                                Text(
                                    viewName(option.view),
                                    color = if (selected) Color.White else Theme.ink.copy(alpha = if (option.available) 1f else 0.45f),
                                    fontSize = 14.sp,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                            // A reason shows only for unavailable options with a non-empty reason;
                            // isNullOrEmpty lets the compiler treat option.reason as non-null in
                            // the Text call.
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

/**
 * Draws a small label for an action flag: on/off text for Enabled, a red warning word for
 * Dangerous, nothing for None.
 */
@Composable
private fun actionFlag(flag: PresentationPanelState.ActionFlag) {
    when (flag) {
        is PresentationPanelState.ActionFlag.Enabled ->
            Text(if (flag.on) "开" else "关", color = Color.Gray, fontSize = 11.sp)

        is PresentationPanelState.ActionFlag.Dangerous ->
            Text("危险", color = Theme.danger, fontSize = 12.sp)

        // Written without "is" because None is matched as a single object, not as a type test.
        PresentationPanelState.ActionFlag.None -> {
        }
    }
}

/**
 * Titled group of view options built by sections() and drawn as one block in ViewList.
 */
private data class ViewSection(val title: String, val items: List<PresentationPanelState.ViewOption>)

// Lays out the share actions and the list of shot results for an export.
@Composable
private fun ResultList(
    state: PresentationPanelState,
    export: PresentationPanelState.Export,
    model: PresentationPresetModel,
) {
    /**
     * The context is captured here so the share lambdas below can use it when tapped, outside
     * composition.
     */
    val context = LocalContext.current
    /**
     * Only files already written by this export are shared or passed on; skipped or failed shots
     * add nothing to this list.
     */
    val files = export.writtenFiles
    Column(
        modifier = Modifier.fillMaxWidth().panelCard().testTag("presentation.result"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionHeader("视角组")
        // 分享按钮：分享全部已落盘的本次导出视角。
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With no written files, the share and AI buttons are hidden; only the share-link
            // button can still show.
            if (files.isNotEmpty()) {
                ActionButton(
                    "分享", onClick = { shareFiles(context, files, "image/*", "分享视角组") },
                    modifier = Modifier.testTag("presentation.share"), icon = "square.and.arrow.up",
                    size = ActionSize.SMALL,
                )
            }
            // The share-center button depends only on the model flag, not on whether this export
            // wrote any file.
            if (model.canOpenShareCenter) {
                ActionButton(
                    "分享链接", onClick = { model.openShareCenter() },
                    modifier = Modifier.testTag("presentation.shareLink"), icon = "link",
                    size = ActionSize.SMALL,
                )
            }
            // Copying openProjectId into a local val lets the null check below smart-cast it for
            // use in the click lambda.
            val projectId = model.openProjectId
            // The AI button needs all three: a non-null aiImage, an open project id and at least
            // one written file.
            if (model.aiImage != null && projectId != null && files.isNotEmpty()) {
                // aiImage is read again with a safe call at tap time, so if it has become null by
                // then, the tap does nothing.
                ActionButton(
                    "AI 出图", onClick = { model.aiImage?.present(projectId, files) },
                    modifier = Modifier.testTag("presentation.aiImage"), icon = "wand.and.stars",
                    size = ActionSize.SMALL,
                )
            }
        }
        // One row per shot, written, skipped or failed, each tagged by shot.key so tests can find
        // a given shot.
        for (shot in export.shots) {
            Column(
                modifier = Modifier.testTag("presentation.shot.${shot.key}"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text(viewName(shot.view), modifier = Modifier.weight(1f), color = Theme.ink, fontSize = 15.sp)
                    Text(
                        statusName(shot.status),
                        color = if (shot.status == "failed") Theme.danger else Theme.ink,
                        fontSize = 14.sp,
                    )
                    // Size shows only for written shots with positive width and height, e.g.
                    // "1080×1350"; skipped or failed shots never show a size.
                    if (shot.status == "written" && shot.width > 0 && shot.height > 0) {
                        Text("${shot.width}×${shot.height}", color = Theme.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                    }
                }
                val reason = shot.reason
                // The reason text is shown for every status except written, including skipped,
                // provided it is non-empty.
                if (!reason.isNullOrEmpty() && shot.status != "written") {
                    Text(reason, color = Theme.danger, fontSize = 13.sp)
                }
            }
        }
    }
}

// Turntable video card: share button, rendering or encoding progress, failure text,
// or a looping preview of the finished movie.
@Composable
private fun VideoSection(state: PresentationPanelState, model: PresentationPresetModel) {
    // Turntable video card. Its branches below are checked in a fixed order, so only one status
    // line shows at a time.
    val v = state.video
    // Idle means no render, no encode, no error and no previous result. In that case the function
    // returns before composing anything, so the card is absent.
    val idle = !v.rendering && model.videoEncoding == null && model.videoError == null
        && v.last == null
    if (idle) return
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().panelCard().testTag("presentation.video"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SectionHeader("转台视频")
            Spacer(Modifier.weight(1f))
            // Sharing needs a finished movie file and is hidden while a new render runs, even if
            // an older movie is still kept.
            model.videoMovie?.let { movie ->
                if (!v.rendering) {
                    // remember keyed on context and movie keeps the same click lambda across
                    // recompositions until either value changes.
                    ActionButton(
                        text = "分享",
                        icon = "square.and.arrow.up",
                        modifier = Modifier.testTag("presentation.video.share"),
                        size = ActionSize.SMALL,
                        onClick = remember(context, movie) { { shareFile(context, movie, "video/*", "分享视频") } },
                    )
                }
            }
        }
        val progress = v.progress
        // The total > 0 check keeps the fraction from dividing by zero; done 12 of total 48 fills
        // a quarter of the bar and reads "渲染 12/48".
        if (v.rendering && progress != null && progress.total > 0) {
            LinearProgressIndicator(
                progress = { progress.done.toFloat() / progress.total },
                modifier = Modifier.fillMaxWidth().testTag("presentation.video.rendering"),
                color = Theme.accent,
            )
            Text(
                "渲染 ${progress.done}/${progress.total}", color = Theme.ink, fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
        } else if (v.rendering) {
            // Rendering without usable progress numbers falls back to an indeterminate spinner
            // with a plain label.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.testTag("presentation.video.rendering"),
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), color = Theme.accent, strokeWidth = 2.dp,
                )
                Text("渲染中", color = Theme.ink, fontSize = 15.sp)
            }
        } else if (model.videoEncoding != null) {
            // The encode value is read as a 0–1 fraction: 0.427 fills the bar to about 43% and the
            // label truncates to "编码 42%".
            val pct = model.videoEncoding ?: 0.0
            LinearProgressIndicator(
                progress = { pct.toFloat() },
                modifier = Modifier.fillMaxWidth().testTag("presentation.video.encoding"),
                color = Theme.accent,
            )
            Text("编码 ${(pct * 100).toInt()}%", color = Theme.ink, fontSize = 14.sp,
                fontFamily = FontFamily.Monospace)
        } else if (v.last?.status == "failed") {
            // A failed last render shows its reason, or a generic render-failed text when the
            // reason is null.
            Text(
                state.video.last?.reason ?: "渲染失败", color = Theme.danger, fontSize = 14.sp,
            )
        } else if (model.videoError != null && model.videoMovie == null) {
            // This branch is reached only if there is no render, no encode and no failed summary,
            // and only while no movie exists, so an old movie's preview wins over a later error.
            Text(model.videoError ?: "", color = Theme.danger, fontSize = 14.sp)
            // Re-encoding needs the last render summary, so without it the error text shows with
            // no retry button.
            if (v.last != null) {
                ActionButton(
                    "重新编码", modifier = Modifier.testTag("presentation.video.retry"),
                    onClick = remember(model) { { model.retryEncoding() } },
                )
            }
        } else if (model.videoMovie != null && v.last != null) {
            // The branch condition has already checked both values, so the non-null assertions
            // cannot fail here.
            val summary = v.last!!
            val movie = model.videoMovie!!
            // A 1080×1920 render gives about 0.56; a zero height falls back to square.
            val aspect = if (summary.height > 0) summary.width.toFloat() / summary.height
                else 1f
            // coerceAtLeast(0.5f) caps the preview's height at twice its width, so a 720×1920
            // video (0.375) is drawn at 0.5.
            AndroidView(
                factory = remember(movie) {
                    { ctx ->
                        VideoView(ctx).apply {
                            // FileProvider.getUriForFile needs a provider declared with the
                            // authority "<package>.fileprovider" whose paths cover the movie file;
                            // otherwise it throws.
                            setVideoURI(
                                FileProvider.getUriForFile(
                                    ctx, "${ctx.packageName}.fileprovider", movie
                                )
                            )
                            // Looping is set once the player is prepared, and start() is called on
                            // the VideoView itself, so the preview plays in a loop with no
                            // controls.
                            setOnPreparedListener { player ->
                                player.isLooping = true; start()
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().aspectRatio(aspect.coerceAtLeast(0.5f)),
            )
            // For 6.0 seconds at 1080×1080 and 30 fps this reads "6 秒  1080×1080  30 fps".
            Text(
                "${secondsText(summary.seconds)}  ${summary.width}×${summary.height}  " +
                    "${summary.fps} fps",
                color = Theme.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.testTag("presentation.video.info"),
            )
        }
    }
}

// Groups view options into sections: standard, 3/4 and detail first, then the remaining groups
// in order of appearance. Each view lands in the first section that claims it.
private fun sections(views: List<PresentationPanelState.ViewOption>): List<ViewSection> {
    // A linked set records each view already placed, so later sections skip it and no view appears
    // twice.
    val handled = linkedSetOf<String>()

    // Takes every not-yet-handled view matching the predicate, marks them handled, and returns
    // null when nothing matched so empty sections are dropped.
    fun take(title: String, predicate: (PresentationPanelState.ViewOption) -> Boolean): ViewSection? {
        // The filter checks handled before this call adds anything, so entries sharing a view
        // string are all taken together.
        val items = views.filter { predicate(it) && it.view !in handled }
        handled += items.map { it.view }
        return items.takeIf { it.isNotEmpty() }?.let { ViewSection(title, it) }
    }

    return buildList {
        // The standard section leaves out three-quarter views, even in the standard group, so they
        // go to the 3/4 section.
        take("标准") { it.group == "standard" && !it.view.contains("threeQuarter") }?.let(::add)
        // The 3/4 section matches on the view name alone, so a threeQuarter view from any group
        // ends up here.
        take("3/4") { it.view.contains("threeQuarter") }?.let(::add)
        take("细节") { it.group == "detail" }?.let(::add)
        // Remaining groups keep the order of their first appearance in views, and groups with
        // nothing left are filtered out. For front(standard), threeQuarterFrontLeft(standard),
        // hardwareDetail(detail), exploded(exploded), the result is 标准[front],
        // 3/4[threeQuarterFrontLeft], 细节[hardwareDetail], then exploded under groupTitle's label.
        views.map { it.group }.filter { group ->
            views.any { it.group == group && it.view !in handled }
        }.distinct().forEach { group ->
            val items = views.filter { it.group == group && it.view !in handled }
            handled += items.map { it.view }
            // The emptiness check repeats the group filter's guard, so a group can never produce
            // an empty section.
            if (items.isNotEmpty()) add(ViewSection(groupTitle(group), items))
        }
    }
}

/**
 * The first matching case wins, so video progress takes precedence over everything else, including
 * a running view-set export.
 */
private fun screenID(state: PresentationPanelState, model: PresentationPresetModel): String = when {
    state.video.rendering || model.videoEncoding != null -> "presentation.video.progress"
    model.videoMovie != null -> "presentation.video.ready"
    state.viewSet.pending > 0 || model.exporting -> "presentation.progress"
    state.viewSet.last != null -> "presentation.result"
    state.turntable.running && !state.turntable.paused -> "presentation.turntable"
    // Falls back to the views tag only when the current view's name ends in "Detail"; any other
    // view gives the presets tag.
    state.view.endsWith("Detail") -> "presentation.views"
    else -> "presentation.presets"
}

/**
 * Maps view keys to display labels; an unknown key is shown as-is, so new views still appear, just
 * untranslated.
 */
private fun viewName(view: String): String = when (view) {
    "opening" -> "开口"
    "front" -> "正面"
    "left" -> "左侧"
    "right" -> "右侧"
    "back" -> "背面"
    "threeQuarterFrontLeft" -> "3/4 前左"
    "threeQuarterFrontRight" -> "3/4 前右"
    "threeQuarterBackLeft" -> "3/4 后左"
    "threeQuarterBackRight" -> "3/4 后右"
    "interior" -> "内里"
    "hardwareDetail" -> "五金特写"
    "zipperDetail" -> "拉链特写"
    "logoDetail" -> "Logo 特写"
    "exploded" -> "爆炸"
    else -> view
}

/**
 * Labels for groups that land in the trailing sections; unknown group keys are used as their own
 * titles.
 */
private fun groupTitle(group: String): String = when (group) {
    "standard" -> "标准"
    "detail" -> "细节"
    "interior" -> "内里"
    "exploded" -> "爆炸"
    else -> group
}

/**
 * Labels for shot statuses; unknown statuses pass through unchanged. ResultList compares against
 * the raw keys, not these labels.
 */
private fun statusName(status: String): String = when (status) {
    "skipped" -> "已跳过"
    "written" -> "已生成"
    "failed" -> "失败"
    else -> status
}

/**
 * Whole values drop the decimals, 6.0 to "6 秒", while others keep one decimal, 2.5 to "2.5 秒".
 * format uses the default locale, so the decimal separator can vary.
 */
private fun secondsText(seconds: Double): String =
    if (seconds.toInt().toDouble() == seconds) "${seconds.toInt()} 秒" else "%.1f 秒".format(seconds)

/**
 * Same rounding as secondsText: 30.0 becomes "30°/s" and 22.5 becomes "22.5°/s".
 */
private fun speedText(speed: Double): String =
    if (speed.toInt().toDouble() == speed) "${speed.toInt()}°/s" else "%.1f°/s".format(speed)

/**
 * Framing keys shown in the segmented control; unknown keys display unchanged.
 */
private fun framingName(framing: String): String = when (framing) {
    "wholeProduct" -> "整体"
    "bodyPriority" -> "主体"
    "close" -> "特写"
    "medium" -> "半身"
    "wide" -> "全景"
    else -> framing
}

/**
 * "1:1" maps to itself; the other known ratios get a descriptive suffix, and unknown keys display
 * unchanged.
 */
private fun aspectName(aspect: String): String = when (aspect) {
    "1:1" -> "1:1"
    "4:3" -> "4:3 标准"
    "16:9" -> "16:9 宽屏"
    "device" -> "设备"
    else -> aspect
}
