/*
 * Renders the material panel for the component picked on the canvas, driven entirely by the
 * `MaterialPickerModel` passed in. `MaterialPickerView` reads `model.state` and branches three
 * ways. While the state is null it shows a spinner and asks the model to load. When no target is
 * picked it shows a hint. Otherwise it stacks panels: target and current material, then scope and
 * preset, then errors, color swatches with hex entry, the user's fabrics, and the card grids.
 * Imported fabric photos travel from the system photo picker through `pickFabric`, on the IO
 * dispatcher, into `FabricLibrary` and then `model.applyFabric`. The small helpers at the end turn
 * hex strings into colors and state codes into Chinese labels.
 */
package xin.dwy520ryj.bagdesign.materials

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/**
 * Wraps decode, library insert and JPEG fetch in `runCatching` on the IO dispatcher, so a failure
 * comes back as a `Result` instead of throwing. The `onSuccess` and `onFailure` handlers run after
 * `withContext` returns, back on the caller's dispatcher, so the writes to `state` and the call
 * into the model happen outside IO. `state` is the error holder owned by `FabricSection`; its text
 * is what the section prints.
 */
private suspend fun pickFabric(
    context: Context,
    uri: Uri,
    library: FabricLibrary,
    model: MaterialPickerModel,
    state: MutableState<String?>,
) {
    withContext(Dispatchers.IO) {
        runCatching {
            // The elvis applies to the whole chain, so either a null stream from the resolver or a
            // null bitmap from `decodeStream` raises the failure. `use` closes the stream once
            // decoding finishes.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw FabricLibraryFailure("照片无法读取")
            // The library entry is created first, and its JPEG bytes are read back from the
            // library afterwards. The model therefore receives the stored bytes rather than the
            // original photo stream.
            val fabric = library.add(bitmap)
            val bytes = library.jpeg(fabric) ?: throw FabricLibraryFailure("布料图片缺失")
            // Pairs the fabric with its bytes so both survive the `Result` and can be destructured
            // in `onSuccess`.
            fabric to bytes
        }
    }.onSuccess { (fabric, bytes) ->
        state.value = null
        // The error is cleared before the fabric is applied, so an earlier import failure
        // disappears on the next success.
        model.applyFabric(fabric, bytes)
    }.onFailure { state.value = it.message }
}

/**
 * The material panel for the selected component: the target, current material,
 * scope and preset status block, a color path with hex entry, the user's fabrics,
 * and recommended / recent / favorite / categorized cards.
 *
 * Every action calls a `MaterialPickerModel` verb.
 */
@Composable
fun MaterialPickerView(model: MaterialPickerModel, modifier: Modifier = Modifier) {
    // Two nulls mean different things here: a null `state` means nothing is loaded yet, while a
    // loaded state with a null `target` means no component is picked.
    val state = model.state
    // `hexText` and `hexError` live only in this composition and are never pushed into the model.
    // Typing resets the error flag; applying sets it to the negation of `applyHex`'s result.
    var hexText by remember { mutableStateOf("") }
    var hexError by remember { mutableStateOf(false) }
    val target = state?.target

    // The loading branch returns early, so the panels below never see a null state.
    // `LaunchedEffect(Unit)` calls `refreshState` once each time this branch enters composition.
    if (state == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Theme.accent)
        }
        LaunchedEffect(Unit) { model.refreshState() }
        return
    }
    // A loaded state with no target shows the tap hint in place of the panels.
    if (target == null) {
        EmptyStateView("hand.tap", "在画布上点选一个部件")
        return
    }

    // The bottom padding sits after `verticalScroll`, so it is part of the scrolled content and
    // keeps the last panel clear of the edge.
    Box(modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            verticalArrangement = spacedBy(12.dp),
        ) {
            Column(
                Modifier.fillMaxWidth().panelCard(),
                verticalArrangement = spacedBy(12.dp),
            ) {
                // ── Target strip: part name + translated slot, and the
                //    neutral-light suggestion when the state asks for it. ─────
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(horizontalArrangement = spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The part name leads; the slot is turned into its
                        // Chinese trunk word so the tray stays Chinese.
                        Text(target.componentName, color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // `slotName` can return the same word as the part name. For example, a
                        // part named "包身" on slot "exterior.main" would read "包身 包身", which is why
                        // the check below suppresses the duplicate.
                        val slot = slotName(target.slot)
                        if (slot.isNotEmpty() && slot != target.componentName) {
                            Text(slot, color = Color.Gray, fontSize = 14.sp)
                        }
                    }
                    // The neutral-lighting shortcut appears only when the state flags it, and
                    // tapping it goes straight to the model.
                    if (state.suggestNeutral) {
                        ActionButton("中性光", { model.useNeutralLighting() }, icon = "sun.max")
                    }
                }

                // ── Current material: its swatch and name, beside a
                //    control-status tag. ───────────────────────────────────────
                state.current?.let { cur ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 28 dp swatch of the committed color, beside a label that
                        // `ColorSwatchCatalog` builds from the name and swatch together.
                        SwatchCircle(cur.swatch, 28.dp)
                        Text(
                            ColorSwatchCatalog.labeledName(cur.name, cur.swatch),
                            color = Theme.ink,
                            fontSize = 14.sp,
                        )
                        // Only the "customized" status lights the tag in accent color. Every other
                        // status, including ones `statusName` doesn't know, shows grey.
                        StatusTag(statusName(cur.status), active = cur.status == "customized")
                        Spacer(Modifier.weight(1f))
                        // The weighted spacer above pushes this button to the trailing edge. The
                        // button appears only when the model says following can be restored.
                        if (cur.canRestoreFollow) {
                            ActionButton("恢复跟随", { model.restoreFollow() })
                        }
                    }
                }

                // ── Scope segmented control ───────────────────────────────────
                if (state.scopes.isNotEmpty()) {
                    // A null scope becomes "", which matches no option unless one has an empty
                    // scope id, so normally no segment is highlighted.
                    SegmentedScopePicker(state.scopes, state.scope ?: "") { model.setScope(it) }
                }

                // ── Applied preset status ─────────────────────────────────────
                state.preset?.let { preset ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A "diverged" preset reads "已偏离", in accent color, with a reset button.
                        // Any other status reads "已应用" and offers no action.
                        Row(horizontalArrangement = spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(preset.name, color = Theme.ink, fontSize = 14.sp)
                            StatusTag(
                                if (preset.status == "diverged") "已偏离" else "已应用",
                                active = preset.status == "diverged",
                            )
                        }
                        if (preset.status == "diverged") ActionButton("重置预设", { model.resetPreset() })
                    }
                }
            }

            // The model's last error and the state's issues sit outside the panels, between the
            // header card and the color section.
            model.lastError?.let { Text(it, color = Theme.danger, fontSize = 14.sp) }
            // Issues with severity "error" are shown in the danger color. Any other severity falls
            // back to orange.
            state.issues.forEach {
                Text(
                    it.message,
                    color = if (it.severity == "error") Theme.danger else Color(0xFFFF9500),
                    fontSize = 14.sp,
                )
            }

            // ── Color section: category swatches, plus hex entry when the
            //    state allows raw hex colors. ──────────────────────────────────
            state.color?.let { section ->
                Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = spacedBy(10.dp)) {
                    SectionHeader("颜色")
                    // The live color prefers the preview card over the committed material. This is
                    // the same precedence `CardSection` uses for its highlight, so swatches and
                    // cards agree while the user is previewing.
                    val live = state.preview.card?.swatch ?: state.current?.swatch
                    // The swatch list is built from the section's presets, whether hex entry is
                    // allowed, and the recent colors.
                    val swatches = ColorSwatchCatalog.cards(
                        section.presets, section.hexAllowed, section.recentColors,
                    )
                    // A tapped swatch goes to `applySwatch` together with the whole color section,
                    // not just the swatch's color.
                    ColorSwatchPicker(
                        cards = swatches,
                        selectedHex = live,
                        onSelect = { model.applySwatch(it, section) },
                    )
                    if (section.hexAllowed) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The preview circle follows the text as it is typed. Input that
                            // `normalizedHex` rejects (returns null for) shows white.
                            SwatchCircle(MaterialPanelState.normalizedHex(hexText) ?: "#FFFFFF", 28.dp)
                            // The keyboard's Done action and the 应用 button run the same `applyHex`
                            // call, so both paths set `hexError` the same way.
                            TextField(
                                value = hexText,
                                onValueChange = { hexText = it; hexError = false },
                                modifier = Modifier.weight(1f).height(48.dp),
                                placeholder = { Text("#RRGGBB") },
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = {
                                    hexError = !model.applyHex(hexText)
                                }),
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Theme.field,
                                    unfocusedContainerColor = Theme.field,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                ),
                            )
                            // Disabled while the field is empty, so an empty string never reaches
                            // `applyHex` from this button. The keyboard Done action has no such
                            // guard.
                            ActionButton("应用", { hexError = !model.applyHex(hexText) }, enabled = hexText.isNotEmpty())
                        }
                        // The error line stays until the next edit, because `onValueChange` resets
                        // `hexError`.
                        if (hexError) {
                            Text("颜色格式不对，应为 # 加 6 位十六进制", color = Theme.danger, fontSize = 13.sp)
                        }
                    }
                }
            }

            // ── Fabric section: only where hex colors are allowed. ────────────
            if (state.color?.hexAllowed == true) {
                // `== true` treats a missing color section as false, so fabrics appear only when a
                // color section exists and allows hex.
                FabricSection(state, model)
            }

            // ── Card sections ─────────────────────────────────────────────────
            CardSection("推荐", state.recommended, state, model)
            // `CardSection` returns early on an empty list, so an empty recommended, recent or
            // favorites list leaves no panel.
            CardSection("最近", state.recent, state, model)
            CardSection("收藏", state.favorites, state, model)
            // One panel per family. The title comes from `familyName`, which falls back to the
            // family's own name.
            state.families.forEach { family ->
                CardSection(familyName(family), family.cards, state, model)
            }
        }
    }
}

/**
 * A titled panel of material cards at a fixed 92 dp width that wrap across rows. It emits nothing
 * at all for an empty list.
 */
@Composable
private fun CardSection(
    title: String,
    cards: List<MaterialPanelState.Card>,
    state: MaterialPanelState,
    model: MaterialPickerModel,
) {
    if (cards.isEmpty()) return
    // Highlight the material actually painting: a live preview pick while the
    // user thumbs cards, else the committed card.
    val liveCardId = state.preview.card?.cardId ?: state.current?.cardId
    Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = spacedBy(10.dp)) {
        SectionHeader(title)
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = spacedBy(10.dp),
            verticalArrangement = spacedBy(12.dp),
        ) {
            cards.forEach { card ->
                // A card is highlighted by its own `selected` flag or when its
                // id matches the live card.
                val isCurrent = card.selected || card.cardId == liveCardId
                // Tapping a card applies it through the model, and the star toggles it as a
                // favorite. Both receive the card object itself.
                MaterialCardCell(
                    card = card,
                    selected = isCurrent,
                    onClick = { model.apply(card) },
                    onFavorite = { model.toggleFavorite(card) },
                    modifier = Modifier.width(92.dp),
                )
            }
        }
    }
}

/** One card: a swatch chip with a favorite star, and its label beneath. */
@Composable
private fun MaterialCardCell(
    card: MaterialPanelState.Card,
    selected: Boolean,
    onClick: () -> Unit,
    onFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An unparsable swatch shows light grey rather than failing.
    val swatchColor = parseHexColor(card.swatch)
    // The clip comes before `clickable`, so the press ripple follows the rounded corners. Cards
    // that are not `usable` ignore taps on the body.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).clickable(enabled = card.usable, onClick = onClick),
        verticalArrangement = spacedBy(6.dp),
    ) {
        // A selected card gets a 3 dp accent border; any other card gets a 1 dp faint one.
        Box(
            Modifier.fillMaxWidth().height(64.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(swatchColor)
                .border(if (selected) 3.dp else 1.dp, if (selected) Theme.accent else Color.Black.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
        ) {
            // The star is its own button inside the swatch. A tap on it is handled here and does
            // not also apply the card, and it still works on a card that is not usable.
            IconButton(
                onClick = onFavorite,
                modifier = Modifier.size(28.dp).align(Alignment.TopEnd).padding(4.dp),
            ) {
                // A favorite shows a filled yellow star; otherwise the star is outlined white. The
                // content description flips to match.
                Icon(
                    imageVector = if (card.favorite) Icons.Filled.Star else Icons.Outlined.OutlinedStar,
                    contentDescription = if (card.favorite) "取消收藏" else "收藏",
                    modifier = Modifier.size(18.dp),
                    tint = if (card.favorite) Color(0xFFFFCC00) else Color.White,
                )
            }
        }
        // The readable label under the swatch, at most two lines.
        Text(
            ColorSwatchCatalog.labeledName(card.name, card.swatch),
            color = Theme.ink,
            fontSize = 12.sp,
            lineHeight = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The user's own uploaded fabrics. Tap applies, long press deletes; the active
 *  fabric is outlined by its stored id. The thumbs show the fabric image decoded
 *  locally over its average tint. */
@Composable
private fun FabricSection(state: MaterialPanelState, model: MaterialPickerModel) {
    // The shared library is looked up once per composition of this section. Its `fabrics` and
    // `lastError` are read on every recomposition.
    val context = LocalContext.current
    val library = remember { FabricLibrary.shared(context) }
    val scope = rememberCoroutineScope()
    // The raw `MutableState` is kept so `pickFabric` can write to it from the coroutine. `error`
    // is a delegate onto the same state, for use in the UI.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // The photo picker reports a null uri when the user backs out, so nothing runs then. The
    // import runs in this section's coroutine scope and reports failures through the error state.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickFabric(context, uri, library, model, errorState) }
    }

    // The error line at the bottom prefers this section's own error over `library.lastError`, so
    // an import or delete failure hides the library's message.
    Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = spacedBy(10.dp)) {
        SectionHeader("我的布料")
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = spacedBy(10.dp),
            verticalArrangement = spacedBy(12.dp),
        ) {
            // Upload cell, first.
            Column(
                Modifier.width(92.dp).testTag("material.fabric.upload").clickable {
                    // Restricts the system picker to images. Videos never reach `pickFabric`.
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                verticalArrangement = spacedBy(6.dp),
            ) {
                Box(
                    Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(12.dp)).background(Theme.field),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, contentDescription = null, tint = Theme.ink) }
                Text("上传布料", color = Theme.ink, fontSize = 13.sp)
            }
            // Uploaded fabrics. A real photo paints its thumb; a flat average
            // tint is the fallback when the image cannot decode.
            library.fabrics.forEach { fabric ->
                val selected = state.current?.photoHash == fabric.id
                // The thumbnail is decoded once per fabric id and reused across recompositions. It
                // is null when the library has no image, leaving only the tint.
                val thumb = remember(fabric.id) { library.image(fabric)?.asImageBitmap() }
                // Tap re-reads the stored JPEG and applies it; if the bytes are gone, nothing
                // happens. Long press deletes the fabric, and a thrown error lands in the
                // section's error state. The test tag uses the first eight characters of the id.
                Column(
                    Modifier.width(92.dp).testTag("material.fabric.${fabric.id.take(8)}").combinedClickable(
                        onClick = {
                            library.jpeg(fabric)?.let { model.applyFabric(fabric, it) }
                        },
                        onLongClick = { runCatching { library.delete(fabric.id) }.onFailure { error = it.message } },
                    ),
                    verticalArrangement = spacedBy(6.dp),
                ) {
                    // The average tint paints under the image, so it shows while there is no
                    // thumbnail. The border marks the fabric whose id equals the current
                    // material's `photoHash`.
                    Box(
                        Modifier.fillMaxWidth().height(64.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(parseHexColor(fabric.averageHex))
                            .border(
                                if (selected) 3.dp else 1.dp,
                                if (selected) Theme.accent else Color.Black.copy(alpha = 0.12f),
                                RoundedCornerShape(12.dp),
                            ),
                    ) {
                        // `Crop` fills the whole 64 dp box whatever the photo's aspect ratio.
                        if (thumb != null) {
                            Image(
                                bitmap = thumb,
                                contentDescription = fabric.name,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                    // Names are cut to one line with an ellipsis, so every fabric cell keeps the
                    // same height.
                    Text(fabric.name, color = Theme.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The delete hint shows only while at least one fabric exists.
        if (library.fabrics.isNotEmpty()) {
            Text("长按布料可删除", color = Color.Gray, fontSize = 12.sp)
        }
        (error ?: library.lastError)?.let { Text(it, color = Theme.danger, fontSize = 13.sp) }
    }
}

/** A flat circle of a `#RRGGBB` colour, optionally ringed when selected. */
@Composable
private fun SwatchCircle(hex: String, size: Dp, selected: Boolean = false) {
    // Clipping before the background makes the fill circular, and the border is drawn on the same
    // `CircleShape` outline.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(parseHexColor(hex))
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) Theme.accent else Color.Black.copy(alpha = 0.15f),
                CircleShape,
            ),
    )
}

/** A small rounded status tag (default / customized / independent). */
@Composable
private fun StatusTag(text: String, active: Boolean) {
    // The background is the foreground hue at 12 % alpha, so active tags tint in accent color and
    // inactive tags in grey.
    val bg = (if (active) Theme.accent else Color.Gray).copy(alpha = 0.12f)
    val fg = if (active) Theme.accent else Color.Gray
    Text(
        text,
        modifier = Modifier.clip(CircleShape).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        fontSize = 12.sp,
    )
}

/**
 * Scope segmented control — equal-width segments in a soft track, the
 * selected one a white pill.
 */
@Composable
private fun SegmentedScopePicker(
    scopes: List<MaterialPanelState.ScopeOption>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // The 3 dp padding forms the track around the segments. Each segment takes `weight(1f)`, so
    // all segments share the width equally whatever their label length.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Theme.field).padding(3.dp),
        horizontalArrangement = spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        scopes.forEach { scope ->
            val active = scope.scope == selected
            // The padding comes after `clickable`, so the whole pill is the tap target. Tapping
            // the active segment still calls `onSelect`.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (active) Color.White else Color.Transparent)
                    .clickable { onSelect(scope.scope) }
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Labels come from `scopeName`; an unknown scope id is shown raw.
                Text(
                    scopeName(scope.scope),
                    color = if (active) Theme.ink else Color.Gray,
                    fontSize = 12.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/** Decode a `#RRGGBB` (or `#AARRGGBB`) hex string to a [Color]; a six-digit value
 *  is made opaque, and an unparsable one falls back to light gray. */
private fun parseHexColor(hex: String): Color {
    // Surrounding spaces and one leading "#" are removed before parsing.
    val clean = hex.trim().removePrefix("#")
    return try {
        // `toLong(16)` throws on an empty string or any non-hex character, which lands in the
        // light-grey fallback.
        val value = clean.toLong(16)
        // Six digits get full alpha OR-ed in: "#3366CC" gives 0x3366CC, which becomes 0xFF3366CC.
        // Eight digits are used as given, so "#803366CC" comes out about half transparent.
        val argb = if (clean.length == 6) value or 0xFF000000 else value
        Color(argb)
    } catch (e: Exception) {
        Color.LightGray
    }
}

/**
 * Maps scope ids to their segment labels. Any other id is returned unchanged.
 */
private fun scopeName(scope: String): String = when (scope) {
    "component" -> "这个部件"
    "style-group" -> "整个包身"
    "region" -> "只改这里"
    "symmetric" -> "对称部件"
    "same-kind" -> "同类部件"
    else -> scope
}

/**
 * Any status other than the three listed, including an empty one, reads "默认".
 */
private fun statusName(status: String): String = when (status) {
    "follows" -> "跟随"
    "customized" -> "已自定义"
    "independent" -> "独立"
    else -> "默认"
}

/** A user-facing part name for the targeted slot. A `semantic.` prefix is dropped,
 *  the first dot-separated segment is translated to its Chinese trunk word, and
 *  an unknown slot comes back as-is. */
fun slotName(slot: String): String {
    // The `semantic.` prefix is removed only for choosing the trunk word. Example:
    // "semantic.trim.top" gives "trim.top", whose trunk "trim" maps to "包边".
    val bare = if (slot.startsWith("semantic.")) slot.removePrefix("semantic.") else slot
    val trunk = bare.split(".").firstOrNull() ?: return slot
    // An unknown trunk returns the original slot with any prefix still on it, so "semantic.strap"
    // comes back unchanged.
    return when (trunk) {
        "exterior", "body" -> "包身"
        "trim" -> "包边"
        "stitch" -> "缝线"
        "hardware" -> "五金"
        "reinforcement" -> "衬料"
        "edgePaint" -> "油边"
        "zipper" -> "拉链"
        "lining" -> "里布"
        else -> slot
    }
}

/**
 * Matches on the family code and uses the family's own `name` for any other code.
 */
private fun familyName(family: MaterialPanelState.Family): String = when (family.family) {
    "lining" -> "里布"
    "thread" -> "缝线"
    "leather" -> "皮革"
    "metal" -> "金属"
    else -> family.name
}
