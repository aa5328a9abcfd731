/*
 * Builds the logo and image panel for a design: importing artwork, listing staged and placed
 * logos, and editing the selected placement, all drawn from the model's state snapshot. Taps,
 * typed numbers and gestures go straight to LogoEditorModel methods, and the panel redraws from
 * the state the model publishes next. Imports flow from a system picker or the logo library
 * through readPicked on the IO dispatcher into model.importArtwork, tagged "photo", "file" or
 * "library". The view itself keeps only two remembered flags, one for the library picker and one
 * for crop mode, and crop mode swaps the placement pad and numeric editor for the crop editor.
 * Gesture edits on the placement pad call the preview methods repeatedly and then endGesture once
 * when the gesture finishes.
 */
package xin.dwy520ryj.bagdesign.artwork

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.designintent.CropEditor
import xin.dwy520ryj.bagdesign.designintent.NewDesignModel
import xin.dwy520ryj.bagdesign.library.LogoAsset
import xin.dwy520ryj.bagdesign.library.LogoLibrary
import xin.dwy520ryj.bagdesign.library.LogoPickerView
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.CircleIconButton
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SecondaryButton
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/**
 * Composes the whole panel from model.state. Every visible control either forwards to a model
 * method or flips one of the two local flags, so the model stays the only owner of artwork data.
 */
@Composable
fun LogoEditorView(model: LogoEditorModel, modifier: Modifier = Modifier) {
    // The context is used twice: for content resolver reads during import, and to resolve the
    // relative preview and thumbnail paths against filesDir.
    val context = LocalContext.current
    // Import coroutines run in this composition-bound scope, so they are cancelled if the panel
    // leaves composition before the read finishes.
    val scope = rememberCoroutineScope()
    val isPickerOpen = remember { mutableStateOf(false) }
    val isCropping = remember { mutableStateOf(false) }
    // Both launchers use the GetContent contract and differ only in the MIME filter passed at
    // launch and the source tag used later. A cancelled pick delivers a null Uri, which the
    // handlers ignore.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onImagePicked(scope, context, model, uri)
    }
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onDocumentPicked(scope, context, model, uri)
    }
    // With no state yet, a spinner is drawn and a refresh is requested. LaunchedEffect(Unit) fires
    // once while this branch stays composed, not on every recomposition.
    val state = model.state ?: run {
        androidx.compose.foundation.layout.Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.material3.CircularProgressIndicator(color = Theme.accent)
        }
        LaunchedEffect(Unit) { model.refreshState() }
        // The launchers and flags are created above this early return, so they exist whether or
        // not state has arrived.
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .panelCard(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Logo / 图片",
                    color = Theme.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // This menu flag is remembered inside the header row and is independent of the
                // picker and crop flags.
                val isProfileMenuOpen = remember { mutableStateOf(false) }
                Box(contentAlignment = Alignment.TopStart) {
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Theme.field)
                            .clickable { isProfileMenuOpen.value = true }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // profileName shows the beginner label for any profile key it does not
                        // list.
                        Text(profileName(state.profile), color = Theme.ink, fontSize = 12.sp)
                        Icon(Icons.Filled.UnfoldMore, contentDescription = null, modifier = Modifier.size(14.dp))
                    }
                    DropdownMenu(
                        expanded = isProfileMenuOpen.value,
                        onDismissRequest = { isProfileMenuOpen.value = false },
                    ) {
                        // The first element of each pair is the key passed to setProfile; the
                        // second is only the visible label.
                        listOf("beginner" to "新手", "advanced" to "进阶", "professional" to "专业")
                            .forEach { (key, label) ->
                                DropdownMenuItem(
                                    text = { Text(label) },
                                    onClick = {
                                        isProfileMenuOpen.value = false
                                        model.setProfile(key)
                                    },
                                )
                            }
                    }
                }
            }
            // Target line example: displayName empty, regionKey "front", sizeMm [65.0, 32.5] gives
            // "front · 65×32.5 mm". A missing size entry prints as a dash through mm().
            state.target?.let { target ->
                Text(
                    "${target.displayName.ifEmpty { target.regionKey }} · " +
                        "${mm(target.sizeMm.getOrNull(0))}×${mm(target.sizeMm.getOrNull(1))} mm",
                    color = Color.Gray,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // Import buttons.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // All three import buttons share one canRun("import") check, so they are enabled
                // or disabled together.
                ActionButton(
                    text = "相册导入",
                    onClick = { imageLauncher.launch("image/*") },
                    modifier = Modifier.fillMaxWidth(),
                    icon = "photo.on.rectangle",
                    enabled = model.canRun("import"),
                )
                ActionButton(
                    text = "文件导入",
                    onClick = { documentLauncher.launch("*/*") },
                    modifier = Modifier.fillMaxWidth(),
                    icon = "folder",
                    enabled = model.canRun("import"),
                )
                // This only sets the flag; LogoPickerView itself is composed after the scrolling
                // column, at the end of this function.
                ActionButton(
                    text = "我的 Logo",
                    onClick = { isPickerOpen.value = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("artwork.myLogos"),
                    icon = "seal",
                    enabled = model.canRun("import"),
                )
                // The spinner follows model.importing, so it appears and disappears with the
                // model's import state, not with the launched coroutine.
                if (model.importing) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(20.dp)
                            .align(Alignment.CenterHorizontally),
                        color = Theme.accent,
                    )
                }
            }
        }
        // lastError is also written here by the import helpers when a picked Uri cannot be read.
        model.lastError?.let { Text(it, color = Theme.danger, fontSize = 14.sp) }

        // Selected logo status and actions.
        state.selected?.let { selected ->
            if (selected.issues.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .panelCard(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    selected.issues.forEach { issue ->
                        Text(issue.message, color = if (issue.severity == "hard") Theme.danger else Color(0xFFFF9500), fontSize = 14.sp)
                    }
                    // Keeping the current position needs both the options flag and pending soft
                    // issues; either one alone hides the button.
                    if (state.options.canConfirmWarnings && state.hasPendingSoftIssues) {
                        ActionButton("保留这个位置", { model.acceptWarnings() })
                    }
                    // The move button appears whenever the model offers a suggested center,
                    // whatever the issue severities are.
                    if (selected.suggestedCenterMm != null) {
                        ActionButton("移到建议位置", { model.moveToSuggestedCenter() })
                    }
                }
            }
        }

        // Staged logos.
        if (state.staged.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .panelCard(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SectionHeader("待放置")
                // With no target, accepts becomes an empty list, which hides the hint. The hint
                // shows only when the target lists accepted kinds and "logo" is not among them.
                val accepts = state.target?.accepts.orEmpty()
                if (accepts.isNotEmpty() && "logo" !in accepts) {
                    Text(
                        "这里放不了 Logo：点前片或后片放 Logo，或把这张图设为背景图铺满这块。",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
                // Each staged row looks its thumbnail up on disk through stagedThumbUri, because
                // Staged entries are keyed by artwork key, not by a file path.
                state.staged.forEach { logo ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ArtworkThumbView(stagedThumbUri(context, logo))
                        Text(if (logo.format == "vector") "矢量图" else "位图", color = Color.Gray, fontSize = 14.sp)
                        val target = state.target
                        // Without a target, neither place button is offered, but replacing the
                        // current selection below is still possible.
                        if (target == null) {
                            Text("先在画布上点选要放的区域", color = Color.Gray, fontSize = 12.sp)
                        } else {
                            // Each place button needs both the target's accepts entry and
                            // canRun("place"). The kind string passed to place matches the accepts
                            // entry that enabled the button.
                            if ("logo" in target.accepts && model.canRun("place")) {
                                ActionButton("放 Logo", { model.place(logo, "logo") })
                            }
                            if ("full-image" in target.accepts && model.canRun("place")) {
                                ActionButton("设为背景图", { model.place(logo, "full-image") }, modifier = Modifier.testTag("artwork.placeBackground"))
                            }
                        }
                        // Replace depends only on having a selection and canRun("replace"), not on
                        // the target.
                        if (state.selected != null && model.canRun("replace")) {
                            ActionButton("替换当前", { model.replaceSelected(logo) })
                        }
                    }
                }
            }
        }

        // Placed items.
        if (state.items.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .panelCard(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SectionHeader("已放置")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Placed items are laid out in a single non-scrolling row of fixed 72 dp
                    // columns.
                    state.items.forEach { item ->
                        Column(
                            modifier = Modifier
                                .width(72.dp)
                                .clickable {
                                    // Tapping an item toggles it: a selected item is deselected,
                                    // and any other item becomes the selection.
                                    if (item.selected) model.deselect() else model.select(item)
                                },
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The selected item is marked by a thicker accent border, 3 dp instead
                            // of 1 dp.
                            Box(
                                modifier = Modifier
                                    .size(64.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .border(
                                        width = if (item.selected) 3.dp else 1.dp,
                                        color = if (item.selected) Theme.accent else Color.Black.copy(alpha = 0.12f),
                                        shape = RoundedCornerShape(8.dp),
                                    ),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                ArtworkThumbView(item.thumbnail)
                            }
                            Text(
                                item.name,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Every status except "resolved" gets an orange label; statusName maps
                            // unlisted statuses to the normal label.
                            if (item.status != "resolved") {
                                Text(statusName(item.status), color = Color(0xFFFF9500), fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
        }

        // Crop editor or placement editor for the selection.
        state.selected?.let { selected ->
            if (isCropping.value) {
                ArtworkFileStore(context.filesDir)
                // The decode is keyed on previewUri, a path relative to filesDir, so the file is
                // read again only when the path changes. A missing path or file passes a null
                // source to the crop editor.
                val cropBitmap = remember(selected.previewUri) {
                    val file = selected.previewUri?.let { java.io.File(context.filesDir, it) }
                    if (file != null && file.exists()) android.graphics.BitmapFactory.decodeFile(file.absolutePath) else null
                }
                // Preview and reset go straight to the model. The commit is routed through
                // onCropModeChanged together with the isCropping flag that decides whether this
                // editor is shown.
                CropEditor(
                    source = cropBitmap,
                    aspectRatio = artworkAspect(selected),
                    cropRatio = selected.crop,
                    onCropChange = { model.previewCrop(it) },
                    onClose = { onCropModeChanged(model, isCropping, it) },
                    onReset = { model.previewCrop(listOf(0.0, 0.0, 1.0, 1.0)) },
                    modifier = Modifier.panelCard(),
                )
            } else {
                // The drag pad needs a placed selection; an unplaced one shows only the editor
                // card below, which then carries its status line.
                if (selected.isPlaced) {
                    LogoPlacementPad(
                        selected = selected,
                        minSizeMm = state.options.minSizeMm,
                        onPreviewMove = { model.previewMove(it) },
                        onPreviewSize = { w, h -> model.previewSize(w, h) },
                        onPreviewScale = { model.previewScale(it) },
                        onEnd = { model.endGesture() },
                        modifier = Modifier.panelCard(),
                    )
                }
                // onCrop only sets the flag. On the next recomposition this branch is replaced by
                // the crop editor until onCropModeChanged clears the flag.
                SelectedEditor(state, selected, model, onCrop = { isCropping.value = true })
            }
        } ?: run {
            // The empty hint appears only when there is no selection, nothing staged, nothing
            // placed and no target.
            if (state.staged.isEmpty() && state.items.isEmpty() && state.target == null) {
                EmptyStateView(
                    icon = "hand.tap",
                    title = "在画布上点选要放 Logo 的区域",
                )
            }
        }
    }

    // The picker is composed outside the scrolling column, so it does not scroll with the panel
    // content.
    if (isPickerOpen.value) {
        LogoPickerView(
            onPick = { asset -> onLogoPicked(context, scope, isPickerOpen, model, asset) },
            onClose = { isPickerOpen.value = false },
        )
    }
}

private fun isPickerShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPickerShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun isPreviewShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun onImagePicked(
    scope: CoroutineScope,
    context: Context,
    model: LogoEditorModel,
    uri: Uri?,
) {
    // A null Uri means the user backed out of the picker, so nothing is launched and no error is
    // set.
    val picked = uri ?: return
    scope.launch { importPhotoFromUri(context, picked, model) }
}

private fun onDocumentPicked(
    scope: CoroutineScope,
    context: Context,
    model: LogoEditorModel,
    uri: Uri?,
) {
    // Same as the image path, but the import is tagged as a file.
    val picked = uri ?: return
    scope.launch { importFileFromUri(context, picked, model) }
}

private fun isSelectorExpanded(open: MutableState<Boolean>): Boolean = open.value

private fun setSelectorExpanded(open: MutableState<Boolean>, expanded: Boolean) {
    open.value = expanded
}

// 收起预览；committed 为真时结束手势并提交，否则撤销预览。
private fun onCropModeChanged(
    model: LogoEditorModel,
    previewOpen: MutableState<Boolean>,
    committed: Boolean,
) {
    // The flag is cleared before the model call, so the crop editor closes whether the crop is
    // committed or the preview is cancelled.
    previewOpen.value = false
    if (committed) model.endGesture() else model.cancelPreview()
}

/**
 * 选中库内一个 Logo：收起选择器，读出其 PNG 字节后套用；读不到字节就什么也不做。
 */
private fun onLogoPicked(
    context: Context,
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    model: LogoEditorModel,
    logo: LogoAsset,
) {
    // The picker closes first. If png() returns null, the function stops there without setting
    // lastError.
    pickerOpen.value = false
    // The library read happens synchronously here; only the import call is launched in the
    // coroutine.
    val png = LogoLibrary.shared(context).png(logo) ?: return
    scope.launch { applyLogoPng(model, png, logo) }
}

// 相册选图：读出字节后按来源 "photo" 导入；读不出时把原因写进 lastError。
private suspend fun importPhotoFromUri(context: Context, uri: Uri, model: LogoEditorModel) {
    // When readPicked returns null, the elvis branch sets the error text and returns before the
    // destructuring is used.
    val (data, name) = readPicked(context, uri, "photo") ?: run { model.lastError = "读不出选中的图片"; return }
    model.importArtwork(data, name, "photo")
}

// 文件导入：同上，来源为 "file"；格式由 ArtworkUpload 按文件头认出，不认的文件由它报错。
private suspend fun importFileFromUri(context: Context, uri: Uri, model: LogoEditorModel) {
    val (data, name) = readPicked(context, uri, "file") ?: run { model.lastError = "读不出选中的文件"; return }
    model.importArtwork(data, name, "file")
}

// 库内 Logo：PNG 以 Logo 名为文件名、来源 "library" 导入（与助手放 Logo 相同）。
private suspend fun applyLogoPng(model: LogoEditorModel, png: ByteArray, logo: LogoAsset) {
    // Example: a library logo named "Star" is imported with the file name "Star.png".
    model.importArtwork(png, logo.name + ".png", "library")
}

// 在 IO 线程读出 Uri 的字节与显示名；没有显示名时用 Uri 末段。读不出返回 null。
private suspend fun readPicked(context: Context, uri: Uri, fallbackName: String): Pair<ByteArray, String>? =
    withContext(Dispatchers.IO) {
        // runCatching turns any exception from the resolver or stream into null. A null stream
        // also ends the lambda early with null, so the caller treats both cases the same way.
        runCatching {
            // The whole content is read into memory at once and handed on as a single byte array.
            val data = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
            // The display name comes from a one-column cursor. A null cursor or an empty result
            // gives null, which the fallback chain below handles.
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
            // The name falls back from the display name to the Uri's last path segment, and then
            // to the source word "photo" or "file".
            data to (name ?: uri.lastPathSegment ?: fallbackName)
        }.getOrNull()
    }

// Editor panel for the selected item: mode switch, position, size, rotation, alignment,
// anchor and crop/remove controls.
@Composable
private fun SelectedEditor(
    state: ArtworkPanelState,
    selected: ArtworkPanelState.Selected,
    model: LogoEditorModel,
    onCrop: () -> Unit
) {
    // Every control in this card calls the model directly. The only local state lives inside each
    // MmInputField.
    Column(
        modifier = Modifier.fillMaxWidth().panelCard(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Example status line for an unplaced item: status "stale" with detail "X" reads "区域已过期 ·
        // X".
        if (!selected.isPlaced) {
            Text(
                statusName(selected.status) + (selected.detail?.let { " · $it" } ?: ""),
                color = Color(0xFFFF9500),
                fontSize = 14.sp
            )
        }
        // The mode switch is hidden when the options offer one mode or none.
        if (state.options.modes.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Theme.field)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                for (mode in state.options.modes) {
                    // The active segment is matched by key string, so a selected.mode missing from
                    // options.modes highlights no segment.
                    val active = mode == selected.mode
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (active) Color.White else Color.Transparent)
                            .clickable { model.setMode(mode) }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            modeName(mode),
                            fontSize = 12.sp,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
            }
        }
        if (selected.isPlaced) {
            val centerMm = selected.centerMm
            // Position fields appear only when centerMm holds exactly two values; size and
            // rotation below are shown whenever the item is placed.
            if (centerMm != null && centerMm.size == 2) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SectionHeader("位置")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each setter is called with only the edited axis and returns a Boolean.
                        // MmInputField uses that Boolean to show or clear its error border.
                        MmInputField("中心 X", centerMm[0], "例如：190") { model.setCenterMm(x = it) }
                        MmInputField("中心 Y", centerMm[1], "例如：242") { model.setCenterMm(y = it) }
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionHeader("尺寸")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // getOrNull leaves the field empty when sizeMm has no width entry, rather than
                    // failing on the index.
                    MmInputField("宽", selected.sizeMm.getOrNull(0), "例如：65") { model.setWidthMm(it) }
                    // With the aspect ratio locked only the width is editable.
                    if (!selected.aspectLock) {
                        MmInputField("高", selected.sizeMm.getOrNull(1), "例如：32.5") { model.setHeightMm(it) }
                    }
                    // The lock button is shown only when the options allow editing the lock. It
                    // sends the inverse of the current lock.
                    if (state.options.aspectLockEditable) {
                        CircleIconButton(
                            onClick = { model.setAspectLock(!selected.aspectLock) },
                            icon = if (selected.aspectLock) "lock.closed" else "lock.open"
                        )
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionHeader("旋转")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // The angle field sets an absolute rotation, while the two buttons pass
                    // relative steps of minus and plus 90 degrees to rotateBy.
                    MmInputField("角度", selected.rotationDeg, "例如：-15") { model.setRotationDeg(it) }
                    CircleIconButton(onClick = { model.rotateBy(-90.0) }, icon = "rotate.left")
                    CircleIconButton(onClick = { model.rotateBy(90.0) }, icon = "rotate.right")
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader("对齐")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Edges go through edgeAlign with a side name, while centering goes through
                    // center with an axis name.
                    Box(Modifier.weight(1f)) { ActionButton("靠左", { model.edgeAlign("left") }) }
                    Box(Modifier.weight(1f)) { ActionButton("水平居中", { model.center("horizontal") }) }
                    Box(Modifier.weight(1f)) { ActionButton("靠右", { model.edgeAlign("right") }) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) { ActionButton("靠上", { model.edgeAlign("top") }) }
                    Box(Modifier.weight(1f)) { ActionButton("垂直居中", { model.center("vertical") }) }
                    Box(Modifier.weight(1f)) { ActionButton("靠下", { model.edgeAlign("bottom") }) }
                }
            }
            // The grid needs anchored mode and a non-empty options.anchors. It always shows all
            // nine keys, whatever entries that list holds.
            if (selected.mode == "anchored" && state.options.anchors.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionHeader("锚点")
                    // 3x3 grid of anchor keys and their labels.
                    val rows = listOf(
                        listOf("top-left" to "左上", "top-center" to "上中", "top-right" to "右上"),
                        listOf("center-left" to "左中", "center" to "正中", "center-right" to "右中"),
                        listOf("bottom-left" to "左下", "bottom-center" to "下中", "bottom-right" to "右下")
                    )
                    for (row in rows) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for ((anchor, label) in row) {
                                // The highlighted button is the one whose key equals
                                // selected.anchor.
                                val active = selected.anchor == anchor
                                Box(Modifier.weight(1f)) {
                                    ActionButton(label, { model.setAnchor(anchor) }, selected = active)
                                }
                            }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The crop button is hidden without canRun("setCrop"), while delete always shows
                // and is only disabled when removal is not allowed.
                if (model.canRun("setCrop")) {
                    ActionButton("裁剪", onCrop, icon = "crop")
                }
                Spacer(Modifier.weight(1f))
                val canRemove = model.canRun("remove")
                ActionButton(
                    "删除",
                    { model.removeSelected() },
                    icon = "trash",
                    destructive = true,
                    enabled = canRemove
                )
            }
        }
    }
}

// 毫米数值输入框：按下完成键时调用校验，不通过则显示危险色边框，重新输入后复位。
@Composable
private fun MmInputField(
    label: String,
    initial: Double?,
    placeholder: String,
    isValid: (String) -> Boolean,
) {
    // The text is keyed on initial. When the model publishes a new value, the field resets to its
    // formatted form; if the value is unchanged, what the user typed stays in the field.
    var text by remember(initial) { mutableStateOf(initial?.let { NewDesignModel.formatNumber(JSONValue.Double64(it)) } ?: "") }
    // The error flag is not keyed on initial. It is cleared by any keystroke and set again only by
    // the Done action.
    var isError by remember { mutableStateOf(false) }
    Column(modifier = Modifier.width(90.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = label, fontSize = 12.sp, color = Color.Gray)
        // The raw text goes to isValid unparsed when Done is pressed, so parsing and range checks
        // belong to the callback; its false result paints the danger border.
        TextField(
            value = text,
            onValueChange = {
                text = it
                isError = false
            },
            placeholder = { Text(placeholder, fontSize = 12.sp, color = Color.LightGray) },
            modifier = Modifier.fillMaxWidth().height(44.dp)
                .border(1.dp, if (isError) Theme.danger else Color.Transparent, RoundedCornerShape(8.dp)),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { isError = !isValid(text) }),
            shape = RoundedCornerShape(8.dp),
            colors = TextFieldDefaults.colors(focusedContainerColor = Theme.field, unfocusedContainerColor = Theme.field, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
        )
    }
}

/** 裁剪编辑器：显示原图或占位图标，并提供取消、复原和完成按钮。 */
@Composable
fun CropEditor(
    bitmap: Bitmap?,
    ratio: Double,
    crop: List<Double>,
    onPreview: (List<Double>) -> Unit,
    onDone: (applied: Boolean) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 四边裁剪值（左、上、右、下），缺省为整幅图
    val left = remember { mutableDoubleStateOf(crop.getOrElse(0) { 0.0 }) }
    // These edge values are remembered once from the first crop list. Later changes to crop do not
    // reset them.
    val top = remember { mutableDoubleStateOf(crop.getOrElse(1) { 0.0 }) }
    val right = remember { mutableDoubleStateOf(crop.getOrElse(2) { 1.0 }) }
    val bottom = remember { mutableDoubleStateOf(crop.getOrElse(3) { 1.0 }) }

    // The editor is a fixed 220 dp preview box above a row with cancel, reset and done.
    androidx.compose.foundation.layout.Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionHeader("裁剪")
        Box(
            modifier = Modifier.fillMaxWidth().height(220.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black.copy(alpha = 0.05f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null bitmap, such as a missing preview file, shows a gray photo icon in place of
            // the image.
            if (bitmap != null) {
                Image(bitmap = bitmap.asImageBitmap(), contentDescription = "裁剪原图")
            } else {
                Icon(Icons.Filled.Photo, contentDescription = null, tint = Color.Gray)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cancel reports false through onDone and leaves committing or discarding to the
            // caller.
            SecondaryButton(
                "取消", onClick = { onDone(false) },
            )
            // Reset first puts the local edges back to the full frame, then calls onReset, then
            // sends the full-frame crop [0, 0, 1, 1] as a preview.
            SecondaryButton(
                "复原",
                onClick = {
                    left.doubleValue = 0.0
                    top.doubleValue = 0.0
                    right.doubleValue = 1.0
                    bottom.doubleValue = 1.0
                    onReset()
                    onPreview(listOf(0.0, 0.0, 1.0, 1.0))
                },
            )
            Spacer(Modifier.weight(1f))
            // Done reports true through onDone.
            PrimaryButton(
                "完成",
                onClick = { onDone(true) },
            )
        }
    }
}

/** 可拖动/缩放的放置画布：底图为区域框；Logo 预览图可拖动、双指缩放、四角缩放，并按旋转角显示。 */
@Composable
private fun LogoPlacementPad(
    selected: ArtworkPanelState.Selected,
    minSizeMm: Double,
    onPreviewMove: (List<Double>) -> Unit,
    onPreviewSize: (Double, Double) -> Unit,
    onPreviewScale: (Double) -> Unit,
    onEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pad maps between region-box millimetres and canvas pixels. It sends preview moves, sizes
    // and scales while a gesture runs and calls onEnd when it finishes.
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val previewUri = selected.previewUri
    // The preview bitmap is decoded from filesDir only when previewUri changes. A missing file
    // falls back to a tinted rectangle.
    val bmp = remember(previewUri) {
        if (previewUri == null) null else {
            val f = File(ctx.filesDir, previewUri)
            if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
        }
    }
    // The box is read as [minX, minY, maxX, maxY]. regionBoxMm is used when it has four values,
    // otherwise usableBoxMm. Example: [0, 0, 300, 200] gives a canvas aspect of 1.5.
    val box = if (selected.regionBoxMm.size == 4) selected.regionBoxMm else selected.usableBoxMm
    // 画布按区域框长宽比；区域框未就绪时退化为横向 3:2 占位
    val aspect = if (box.size == 4 && box[2] > box[0] && box[3] > box[1])
        ((box[2] - box[0]) / (box[3] - box[1])).toFloat() else 1.5f

    // 拖动/缩放进行中的累计基准（在拖动开始时抓取）
    var startCenter by remember { mutableStateOf<List<Double>>(emptyList()) }
    var startSize by remember { mutableStateOf<List<Double>>(emptyList()) }
    // acc is shared by the body drag and the corner drags. Each gesture resets it at its start, so
    // they do not mix.
    var acc by remember { mutableStateOf(Offset.Zero) }
    // pinch is the product of every zoom factor since the gesture began. Example: factors 1.2 then
    // 1.1 give 1.32.
    var pinch by remember { mutableDoubleStateOf(1.0) }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(aspect)
            .clip(RoundedCornerShape(8.dp))
            .background(Theme.field)
            .testTag("logo.placement"),
    ) {
        // The canvas size is in pixels, taken from the constraints that aspectRatio produced.
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()
        val bw = if (box.size == 4) (box[2] - box[0]).toFloat() else 0f
        val bh = if (box.size == 4) (box[3] - box[1]).toFloat() else 0f
        val center = selected.centerMm

        // A degenerate box or a malformed center or size draws only the empty background, with no
        // logo and no handles.
        if (bw <= 0f || bh <= 0f || center == null || center.size != 2 || selected.sizeMm.size != 2) return@BoxWithConstraints

        // 区域框 mm → 画布 px（Y 向下；区域框底边在 mm 下方）
        val sizePxW = (selected.sizeMm[0] / bw * cw).toFloat()
        // Example: box [0, 0, 300, 200] on a 600×400 px canvas with sizeMm [60, 40] gives 120×80
        // px, and center [150, 50] gives cx 300 and cy (1 − 50/200)·400 = 300, because the y axis
        // is flipped.
        val sizePxH = (selected.sizeMm[1] / bh * ch).toFloat()
        val cxPx = (((center[0] - box[0]) / bw) * cw).toFloat()
        val cyPx = (((1 - (center[1] - box[1]) / bh) * ch)).toFloat()
        // The pointerInput blocks restart only when their keys change. rememberUpdatedState lets
        // them read the current center and size at each gesture start without being rebuilt.
        val latestCenter by rememberUpdatedState(center)
        val latestSize by rememberUpdatedState(selected.sizeMm)

        // Logo 预览图：按 mm 尺寸换算成 dp，平移到中心并旋转；拖动移动、双指缩放
        Box(
            Modifier
                .size(with(density) { sizePxW.toDp() }, with(density) { sizePxH.toDp() })
                .graphicsLayer {
                    // The layer is shifted so its center sits on the logo center. Rotation uses
                    // the layer's default center origin, so the logo turns in place.
                    translationX = (cxPx - sizePxW / 2f)
                    translationY = (cyPx - sizePxH / 2f)
                    rotationZ = selected.rotationDeg.toFloat()
                }
                .pointerInput(cw, ch, bw, bh) {
                    // Each gesture first snapshots the current center and size and clears the
                    // accumulators, so every event is measured from that snapshot.
                    awaitEachGesture {
                        // requireUnconsumed = false lets the gesture begin even if another handler
                        // has already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        startCenter = latestCenter
                        startSize = latestSize
                        acc = Offset.Zero
                        pinch = 1.0
                        do {
                            val event = awaitPointerEvent()
                            val pan = event.calculatePan()
                            val zoom = event.calculateZoom()
                            acc += pan
                            pinch *= zoom
                            // An event with several pointers and a zoom other than 1 sends the
                            // cumulative pinch factor. All other events, including two-finger pans
                            // without zoom, move the logo.
                            if (event.changes.size > 1 && zoom != 1f) {
                                onPreviewScale(pinch)
                            } else {
                                // 画布 px 位移 → 区域框 mm（Y 轴翻转）
                                val dxMm = acc.x / cw * bw
                                val dyMm = -acc.y / ch * bh
                                // The position sent is the gesture-start center plus the total
                                // offset so far, not a per-event step.
                                onPreviewMove(listOf(startCenter[0] + dxMm, startCenter[1] + dyMm))
                            }
                            // Consuming every change keeps the scrolling column around the pad
                            // from also reacting to the drag.
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                        onEnd()
                    }
                },
        ) {
            if (bmp != null) {
                Image(bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize())
            } else {
                Box(Modifier.fillMaxSize().background(Theme.accent.copy(alpha = 0.25f)))
            }
        }

        // 四角缩放圆点（加大可触区）
        val handleR = 11.dp
        // The corners ignore rotation, so the handles sit on the unrotated box even when the logo
        // is drawn rotated. The list order LT, RT, LB, RB drives the sign choice in the drag
        // handler.
        val corners = listOf(
            Offset(cxPx - sizePxW / 2f, cyPx - sizePxH / 2f), // LT
            Offset(cxPx + sizePxW / 2f, cyPx - sizePxH / 2f), // RT
            Offset(cxPx - sizePxW / 2f, cyPx + sizePxH / 2f), // LB
            Offset(cxPx + sizePxW / 2f, cyPx + sizePxH / 2f), // RB
        )
        corners.forEachIndexed { index, corner ->
            Box(
                Modifier
                    .size(handleR * 2)
                    .graphicsLayer {
                        // Subtracting the radius centers each handle dot on its corner point.
                        translationX = corner.x - handleR.toPx()
                        translationY = corner.y - handleR.toPx()
                    }
                    .clip(CircleShape)
                    .background(Theme.accent)
                    .pointerInput(index, cw, ch, bw, bh, minSizeMm) {
                        // Drag start captures only the size, because a corner drag resizes the
                        // logo around its existing center and never moves it.
                        detectDragGestures(
                            onDragStart = {
                                startSize = latestSize
                                acc = Offset.Zero
                            },
                            onDragEnd = { onEnd() },
                            onDragCancel = { onEnd() },
                        ) { change, drag ->
                            change.consume()
                            acc += drag
                            // 左侧角点向左拖动放大，上侧角点向上拖动放大
                            val sx = if (index % 2 == 0) -1 else 1
                            val sy = if (index < 2) -1 else 1
                            // The factor 2 reflects that the size grows on both sides of a fixed
                            // center. Example: RB dragged 30 px right on a 600 px canvas with a
                            // 300 mm box adds 2·15 = 30 mm of width. Each axis is clamped to
                            // minSizeMm on its own.
                            val w = (startSize[0] + 2 * sx * acc.x / cw * bw).coerceAtLeast(minSizeMm)
                            val h = (startSize[1] + 2 * sy * acc.y / ch * bh).coerceAtLeast(minSizeMm)
                            onPreviewSize(w, h)
                        }
                    },
            )
        }
    }
}

@Composable
fun ArtworkThumbView(artworkUri: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val bitmap = remember(artworkUri) {
        // A null or empty path returns no bitmap before any file access; paths are resolved
        // against filesDir.
        val file = artworkUri?.takeIf { it.isNotEmpty() }?.let { File(context.filesDir, it) } ?: return@remember null
        if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }
    Box(
        modifier = modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(Theme.field),
        contentAlignment = Alignment.Center
    ) {
        // Without a bitmap, a gray photo icon fills the 40 dp tile.
        if (bitmap != null) Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize())
        else Icon(Icons.Filled.Photo, null, Modifier.size(20.dp), tint = Color.Gray)
    }
}

// 原资产 URI（按扩展名依次查找已存在的原图）
private fun stagedThumbUri(context: Context, staged: ArtworkPanelState.Staged): String? {
    // Example: key "asset.artwork.abc" gives id "abc". The loop then tries
    // artwork/abc/original.png, .jpg, .webp and .heic in that order and returns the first one that
    // exists, or null.
    val id = staged.artworkKey.replace("asset.artwork.", "")
    for (ext in listOf("png", "jpg", "webp", "heic")) {
        val rel = "artwork/$id/original.$ext"
        if (File(context.filesDir, rel).exists()) return rel
    }
    return null
}

// 已放置定位器长宽比（sizeMm 比例 ÷ 裁剪后源比例）
private fun artworkAspect(selected: ArtworkPanelState.Selected): Double {
    // The crop must have four entries with positive third and fourth values. Example: sizeMm [60,
    // 30] and crop [0, 0, 1, 0.5] give (60/30)·(0.5/1) = 1.0; any other shape falls back to 1.0.
    if (selected.sizeMm.size == 2 && selected.crop.size == 4 && selected.crop[2] > 0.0 && selected.crop[3] > 0.0) {
        return (selected.sizeMm[0] / selected.sizeMm[1]) * (selected.crop[3] / selected.crop[2])
    }
    return 1.0
}

/**
 * A null value prints as a dash, so missing sizes still show in the target line.
 */
private fun mm(v: Double?): String = v?.let { num(it) } ?: "–"
private fun num(v: Double): String {
    // Whole numbers print without decimals (65.0 becomes "65"); other values get one decimal (32.5
    // stays "32.5").
    if (v == v.roundToInt().toDouble()) return v.roundToInt().toString()
    return String.format("%.1f", v)
}
/**
 * Unknown mode keys are shown as the raw key.
 */
private fun modeName(m: String) = when (m) { "anchored" -> "锚点"; "fit" -> "适配"; "fill" -> "铺满"; "physical-mm" -> "毫米定位"; "normalized" -> "随区域缩放"; else -> m }
/**
 * Any status not listed here, including "resolved", is shown with the normal label.
 */
private fun statusName(s: String) = when (s) { "missing-surface" -> "所在面没了"; "stale" -> "区域已过期"; "incompatible" -> "区域不再接受这类图"; "remapped" -> "已随几何重映射"; else -> "正常" }
/**
 * Any profile key other than advanced or professional is shown as the beginner label.
 */
private fun profileName(p: String) = when (p) { "advanced" -> "进阶"; "professional" -> "专业"; else -> "新手" }
