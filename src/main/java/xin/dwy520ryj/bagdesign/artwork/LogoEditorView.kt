package xin.dwy520ryj.bagdesign.artwork

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.library.LogoPickerView
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

@Composable
fun LogoEditorView(model: LogoEditorModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isPickerOpen = remember { mutableStateOf(false) }
    val isCropping = remember { mutableStateOf(false) }
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onImagePicked(scope, context, model, uri)
    }
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onDocumentPicked(scope, context, model, uri)
    }
    // Until the model has a state, only a spinner is drawn and the function returns early, so the
    // panels and the logo picker are skipped.
    val state = model.state ?: run {
        androidx.compose.foundation.layout.Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.material3.CircularProgressIndicator(color = Theme.accent)
        }
        // Keyed on Unit, this runs once each time the loading branch enters composition. If state
        // goes null again later, the branch re-enters and refreshState is called again.
        LaunchedEffect(Unit) { model.refreshState() }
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
                // Remembered at this position, so the menu's open flag lives only as long as this
                // header row.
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
                        Text(profileName(state.profile), color = Theme.ink, fontSize = 12.sp)
                        Icon(Icons.Filled.UnfoldMore, contentDescription = null, modifier = Modifier.size(14.dp))
                    }
                    DropdownMenu(
                        expanded = isProfileMenuOpen.value,
                        onDismissRequest = { isProfileMenuOpen.value = false },
                    ) {
                        // The first value of each pair is the key sent to the model; the second is
                        // only the label shown.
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
            // An empty displayName falls back to regionKey. getOrNull means a sizeMm list shorter
            // than two entries passes null to mm instead of throwing.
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
                // All three import entries are gated by the same "import" check, so they enable
                // and disable together.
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
                ActionButton(
                    text = "我的 Logo",
                    onClick = { isPickerOpen.value = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("artwork.myLogos"),
                    icon = "seal",
                    enabled = model.canRun("import"),
                )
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
                    // Only severity "hard" is shown in the danger colour; every other severity is
                    // shown as an orange warning.
                    selected.issues.forEach { issue ->
                        Text(issue.message, color = if (issue.severity == "hard") Theme.danger else Color(0xFFFF9500), fontSize = 14.sp)
                    }
                    // Both conditions must hold: the options must allow confirming warnings, and
                    // there must be soft issues still pending.
                    if (state.options.canConfirmWarnings && state.hasPendingSoftIssues) {
                        ActionButton("保留这个位置", { model.acceptWarnings() })
                    }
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
                val accepts = state.target?.accepts.orEmpty()
                // The hint needs a non-empty accepts list without "logo". With no target, or an
                // empty list, the hint is not shown. In the empty case neither place button
                // appears below either.
                if (accepts.isNotEmpty() && "logo" !in accepts) {
                    Text(
                        "这里放不了 Logo：点前片或后片放 Logo，或把这张图设为背景图铺满这块。",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
                state.staged.forEach { logo ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ArtworkThumbView(stagedThumbUri(context, logo))
                        Text(if (logo.format == "vector") "矢量图" else "位图", color = Color.Gray, fontSize = 14.sp)
                        val target = state.target
                        // Placing needs a target region, but replacing does not, so the replace
                        // button below is checked separately.
                        if (target == null) {
                            Text("先在画布上点选要放的区域", color = Color.Gray, fontSize = 12.sp)
                        } else {
                            if ("logo" in target.accepts && model.canRun("place")) {
                                ActionButton("放 Logo", { model.place(logo, "logo") })
                            }
                            if ("full-image" in target.accepts && model.canRun("place")) {
                                ActionButton("设为背景图", { model.place(logo, "full-image") }, modifier = Modifier.testTag("artwork.placeBackground"))
                            }
                        }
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
                    // Tapping an item toggles it: a selected item is deselected, and any other
                    // item becomes the selection.
                    state.items.forEach { item ->
                        Column(
                            modifier = Modifier
                                .width(72.dp)
                                .clickable {
                                    if (item.selected) model.deselect() else model.select(item)
                                },
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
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
                            // Any status other than "resolved" gets an orange label, including
                            // statuses statusName may not know.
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
                // previewUri is resolved against filesDir. The bitmap is decoded once per
                // previewUri and passed as null when the file is missing.
                val cropBitmap = remember(selected.previewUri) {
                    val file = java.io.File(context.filesDir, selected.previewUri)
                    if (file.exists()) android.graphics.BitmapFactory.decodeFile(file.absolutePath) else null
                }
                // Preview and gesture-end go straight to the model. The commit is routed through
                // onCropModeChanged together with the isCropping flag that decides whether this
                // editor is shown.
                CropEditor(
                    sourceBitmap = cropBitmap,
                    aspect = artworkAspect(selected),
                    crop = selected.crop,
                    onPreviewCrop = { model.previewCrop(it) },
                    onCommitCrop = { onCropModeChanged(model, isCropping, it) },
                    onEndGesture = { model.endGesture() },
                    modifier = Modifier.panelCard(),
                )
            } else {
                // The placement pad appears only for an item that is already placed.
                // SelectedEditor is shown for any selection outside crop mode.
                if (selected.isPlaced) {
                    LogoPlacementPad(
                        selected = selected,
                        minimum = state.options.minSizeMm,
                        onPreviewMove = { model.previewMove(it) },
                        onPreviewSize = { w, h -> model.previewSize(w, h) },
                        onPreviewScale = { model.previewScale(it) },
                        onEndGesture = { model.endGesture() },
                        modifier = Modifier.panelCard(),
                    )
                }
                SelectedEditor(state, selected, model, onCrop = { isCropping.value = true })
            }
        } ?: run {
            // This branch runs only when nothing is selected, because both branches of the let
            // above return Unit, which is non-null. The hint needs nothing staged, nothing placed
            // and no target region.
            if (state.staged.isEmpty() && state.items.isEmpty() && state.target == null) {
                EmptyStateView(
                    icon = "hand.tap",
                    title = "在画布上点选要放 Logo 的区域",
                )
            }
        }
    }

    // The picker is composed after the scrolling column, so it is not part of the scrolled
    // content.
    if (isPickerOpen.value) {
        LogoPickerView(
            onPick = { asset -> onLogoPicked(context, scope, isPickerOpen, model, asset) },
            onDismiss = { isPickerOpen.value = false },
        )
    }
}
