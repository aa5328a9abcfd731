/*
 * Builds the logo screens: a studio that makes a logo either from layered shapes and text or from
 * a cropped photo with optional background removal, a layer composer with drag editing, and a
 * picker listing saved logos. State lives in remembered MutableState holders inside the
 * composables and is passed as holders to private helpers that read or write it at call time. A
 * picked photo flows from the picker into the crop sheet, through PhotoPreparation and
 * reprocessLogo, into the processed bitmap that is previewed and saved. The composer never edits
 * its input; each change builds a copied LogoComposition for onChange, and a drag keeps a draft
 * layer until release.
 */
package xin.dwy520ryj.bagdesign.library

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import xin.dwy520ryj.bagdesign.designintent.CropEditor
import xin.dwy520ryj.bagdesign.designintent.PhotoPreparation
import xin.dwy520ryj.bagdesign.designintent.rememberPhotoPickers
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.SecondaryButton
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

// Screen for creating or editing a logo, either as a composed design or as a cropped photo.
@Composable
fun LogoStudioView(editing: LogoAsset? = null, onClose: () -> Unit) {
    val context = LocalContext.current
    // The shared library loads stored images, supplies lastError and saves; the same instance is
    // handed to saveLogo.
    val library = LogoLibrary.shared(context)
    // composeMode true means the layered composer is active and false means the photo path; it
    // only matters while canCompose holds, since otherwise saveLogo never takes the composer
    // branch.
    val composeMode = remember { mutableStateOf(true) }
    val name = remember { mutableStateOf(editing?.name ?: "") }
    // Editing a composed logo seeds the editor with its stored composition, and a new logo starts
    // from LogoComposition.default(); these remember calls have no key, so a later change of
    // editing does not reseed them.
    val composition = remember { mutableStateOf(editing?.composition ?: LogoComposition.default()) }
    // source holds the cropped photo before processing, processed holds the LogoPhotoProcessor
    // output that is previewed and saved, and cropSource holds a freshly picked photo until the
    // crop sheet is confirmed or dismissed.
    val source = remember { mutableStateOf<Bitmap?>(null) }
    val processed = remember { mutableStateOf<Bitmap?>(null) }
    val backgroundRemoval = remember { mutableStateOf(true) }
    val cropSource = remember { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // A new logo, or one saved with a composition, may use the composer; a logo saved from a photo
    // has no composition, so the mode switch is hidden and only its stored image is shown.
    val canCompose = editing == null || editing.composition != null

    // The first callback stores a picker error for display; the second keeps only the first
    // returned image and opens the crop sheet by setting cropSource.
    val photos = rememberPhotoPickers(
        { error.value = it },
        { images -> images.firstOrNull()?.let { cropSource.value = it } }
    )

    Column(modifier = Modifier.fillMaxSize().background(Theme.canvas)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel calls onClose directly, so unsaved edits held in this composable's remembered
            // state are dropped with it.
            CompactButton("取消", onClose, Modifier, false)
            Spacer(Modifier.weight(1f))
            Text(
                text = if (editing == null) "自定义 Logo" else "编辑 Logo",
                color = Theme.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            // The state holders themselves are passed rather than their values, so saveLogo reads
            // whatever they hold at the moment of the tap.
            CompactButton(
                "保存",
                { saveLogo(editing, library, canCompose, onClose, processed, composeMode, composition, name, error) },
                Modifier.testTag("logoStudio.save")
            )
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            if (canCompose) {
                // Switching modes only changes which editor is shown; both the composition and the
                // processed bitmap survive a switch, and saveLogo chooses its branch from the mode
                // at save time.
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().testTag("logoStudio.mode")) {
                    SegmentedButton(
                        selected = composeMode.value,
                        onClick = { composeMode.value = true },
                        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)
                    ) { Text("自定义") }
                    SegmentedButton(
                        selected = !composeMode.value,
                        onClick = { composeMode.value = false },
                        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)
                    ) { Text("图片") }
                }
            }

            // The name goes to library.save exactly as typed.
            TextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth().testTag("logoStudio.name"),
                placeholder = { Text("名称") },
                singleLine = true,
                shape = RoundedCornerShape(Theme.controlRadius),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Theme.field,
                    unfocusedContainerColor = Theme.field,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )

            // For an existing photo logo no picker is offered, so processed stays null and
            // saveLogo re-saves the stored PNG under the possibly edited name.
            if (editing != null && !canCompose) {
                val image = library.image(editing)
                if (image != null) LogoPreviewCard(image)
            } else if (composeMode.value) {
                LogoComposerView(composition.value) { composition.value = it }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // The camera button appears only when photos.cameraAvailable; otherwise
                        // the library button fills the row alone and its label changes to match,
                        // and pickLibrary(1) asks for a single image.
                        if (photos.cameraAvailable) {
                            CompactButton("拍照", { photos.pickCamera() }, Modifier.weight(1f).testTag("logoStudio.camera"), false)
                        }
                        CompactButton(
                            if (photos.cameraAvailable) "从相册选" else "选照片",
                            { photos.pickLibrary(1) },
                            Modifier.weight(1f).testTag("logoStudio.photoLibrary"),
                            false
                        )
                    }
                    val current = processed.value
                    // The preview and the background switch appear only once a confirmed crop has
                    // produced a processed bitmap.
                    if (current != null) {
                        LogoPreviewCard(current)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("去除背景", color = Theme.ink, fontSize = 15.sp)
                            Spacer(Modifier.weight(1f))
                            // Toggling reruns processing on the kept unprocessed source, so
                            // turning removal off restores the photo without picking it again.
                            Switch(
                                checked = backgroundRemoval.value,
                                onCheckedChange = {
                                    backgroundRemoval.value = it
                                    reprocessLogo(source, backgroundRemoval, processed)
                                },
                                modifier = Modifier.testTag("logoStudio.removeBackground"),
                                colors = SwitchDefaults.colors(checkedTrackColor = Theme.accent)
                            )
                        }
                    }
                }
            }

            // A local error from a picker, a crop or a failed save takes precedence over
            // library.lastError.
            val message = error.value ?: library.lastError
            if (message != null) {
                Text(message, color = Theme.danger, fontSize = 14.sp)
            }
        }
    }

    // The crop sheet is drawn over the studio while a picked photo waits to be cropped.
    val pending = cropSource.value
    if (pending != null) {
        CropSheetOverlay(
            "Logo 照片",
            pending,
            { cropSource.value = null },
            { crop ->
                val prepared = PhotoPreparation.prepared(pending, crop, 1024)
                // Returning a string keeps the sheet open with that text; returning null lets
                // handleCropResult close the sheet after the new source has been processed.
                if (prepared == null) {
                    "裁剪范围太小或无效"
                } else {
                    source.value = prepared
                    reprocessLogo(source, backgroundRemoval, processed)
                    null
                }
            }
        )
    }
}

@Composable
private fun LogoPreviewCard(image: Bitmap) {
    // Centres the bitmap in a full-width box and draws it at full width and 180dp high with the
    // Image default content scale.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = "logoStudio.preview",
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
        )
    }
}

/**
 * Twelve fill colours offered as swatches in LogoLayerPanel; a swatch shows as selected only when
 * layer.fill equals its string exactly, so a fill stored in another spelling of the same colour
 * highlights none.
 */
private val logoPalette = listOf(
    "#2B2118", "#8C5A2B", "#B23A2E", "#D97E33", "#E3B23C", "#5B7E46",
    "#2E7D6B", "#2F6690", "#4A4E9E", "#8E4B8E", "#8A8A8A", "#FFFFFF"
)

/**
 * These accessors only read .value; because callbacks call them with the holders, each read sees
 * the value current at that moment rather than one captured during composition.
 */
private fun readEditMode(state: MutableState<Boolean>): Boolean = state.value
private fun readName(state: MutableState<String>): String = state.value
private fun readComposition(state: MutableState<LogoComposition>): LogoComposition = state.value
private fun readSource(state: MutableState<Bitmap?>): Bitmap? = state.value
private fun readPhoto(state: MutableState<Bitmap?>): Bitmap? = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

/**
 * Does nothing until a cropped source exists; otherwise it runs LogoPhotoProcessor.process on the
 * source with the background-removal flag and replaces the preview with the result. Each call
 * starts again from the unprocessed source, so repeated toggles never stack their effects.
 */
private fun reprocessLogo(sourceState: MutableState<Bitmap?>, flagState: MutableState<Boolean>, resultState: MutableState<Bitmap?>) {
    val bitmap = readSource(sourceState) ?: return
    setResultBitmap(resultState, LogoPhotoProcessor.process(bitmap, readFlag(flagState)))
}

/**
 * Chooses the bytes, origin and composition to save from three cases and reports any exception as
 * the screen's error. Case one: editing a logo with no composition and no new photo reuses
 * library.png(asset) and its origin. Case two: photo mode, or a logo that cannot compose, encodes
 * the processed bitmap as PNG with origin "photo". Case three: composer mode validates and renders
 * the composition, keeping origin "community" if the asset had it and otherwise using "compose".
 */
private fun saveLogo(asset: LogoAsset?, library: LogoLibrary, canCompose: Boolean, onSaved: () -> Unit, photo: MutableState<Bitmap?>, editMode: MutableState<Boolean>, compositionState: MutableState<LogoComposition>, nameState: MutableState<String>, errorState: MutableState<String?>) {
    val community = "community"
    var composeOrigin: String? = null

    try {
        val byteArray: ByteArray?
        val origin: String
        val logoComposition: LogoComposition?
        if (asset != null && asset.composition == null && readPhoto(photo) == null) {
            byteArray = library.png(asset)
            origin = asset.origin
            logoComposition = null
        } else if (!readEditMode(editMode) || !canCompose) {
            val bitmap = readPhoto(photo)
            if (bitmap != null) {
                val byteArrayOutputStream = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                byteArray = byteArrayOutputStream.toByteArray()
            } else {
                byteArray = null
            }
            origin = "photo"
            logoComposition = null
        } else {
            // If validate throws, the catch below turns its message into the shown error and
            // nothing is saved.
            readComposition(compositionState).validate()
            byteArray = LogoRenderer.png(readComposition(compositionState))
            // Example: a new logo has asset null, so asset?.origin is null, which differs from
            // "community" and gives "compose"; editing a community logo keeps "community".
            if (asset?.origin != community) {
                composeOrigin = "compose"
            } else {
                composeOrigin = community
            }
            origin = composeOrigin
            logoComposition = readComposition(compositionState)
        }
        // Any branch can leave byteArray null, for example photo mode before any photo has been
        // cropped; the thrown message reaches errorState like any other failure.
        if (byteArray == null) {
            throw LogoLibraryFailure("先做一个 Logo 再保存")
        }
        // The existing asset id, or null for a new logo, is passed to library.save, and onSaved
        // runs only if save returns without throwing.
        library.save(readName(nameState), byteArray, logoComposition, origin, asset?.id)
        onSaved()
    } catch (e: Exception) {
        // e.message may be null, which clears the local error so the studio falls back to
        // library.lastError.
        errorState.value = e.message
    }
}

@Composable
private fun CropSheetOverlay(title: String, bitmap: Bitmap, onClose: () -> Unit, validate: (List<Double>) -> String?) {
    val errorState = remember { mutableStateOf<String?>(null) }
    // The crop starts as 0, 0, 1, 1, the whole bitmap in normalized units; this remember has no
    // key, so the values persist while the overlay stays in the tree.
    val cropState = remember { mutableStateOf(listOf(0.0, 0.0, 1.0, 1.0)) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.canvas)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = Theme.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )

            // Example: a 4000 by 3000 photo gives 1.333, which is passed to CropEditor as
            // aspectRatio.
            val aspectRatio = bitmap.width.toDouble() / bitmap.height
            val crop = cropSheetPoints(cropState)

            // Every crop edit is stored in cropState through onCropChange, onClose receives true
            // on confirm or false on cancel, and onReset restores the full-image crop.
            CropEditor(
                source = bitmap,
                aspectRatio = aspectRatio,
                cropRatio = crop,
                onCropChange = { newCrop -> setCropValues(cropState, newCrop) },
                onClose = { confirmed: Boolean ->
                    handleCropResult(validate, onClose, cropState, errorState, confirmed)
                },
                onReset = { setCropValues(cropState, listOf(0.0, 0.0, 1.0, 1.0)) },
                modifier = Modifier.weight(1f)
            )

            // Only messages stored by handleCropResult reach this text; it stays until a later
            // confirm stores another.
            val error = readMessage(errorState)
            if (error != null) {
                Text(
                    text = error,
                    color = Theme.danger,
                    fontSize = 14.sp
                )
            }
        }
    }
}

@Composable
fun LogoComposerView(composition: LogoComposition, onChange: (LogoComposition) -> Unit) {
    // selected holds the id of the layer the panel edits, draft is the moved copy of that layer
    // during a drag, gestureBase is the layer as it was when the drag started, and gestureActive
    // marks a drag that began on a layer.
    var selected by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf<LogoLayer?>(null) }
    var gestureBase by remember { mutableStateOf<LogoLayer?>(null) }
    var gestureActive by remember { mutableStateOf(false) }

    // Replaces the layer with the given id by its transformed version.
    fun updateLayer(id: String, transform: (LogoLayer) -> LogoLayer) {
        // The map keeps list order and every other layer unchanged, so only layers whose id
        // matches are replaced.
        onChange(composition.copy(layers = composition.layers.map { layer -> if (layer.id == id) transform(layer) else layer }))
    }

    // Swapping in the draft lets the rendered preview follow the finger without calling onChange
    // on every move; the parent hears about a drag only once, on release.
    val display = draft?.let { item ->
        composition.copy(layers = composition.layers.map { layer -> if (layer.id == item.id) item else layer })
    } ?: composition
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
        ) {
            // pixels is the box width in pixels; because the box is square it converts both x and
            // y between pixels and the normalized 0 to 1 layer coordinates.
            val pixels = constraints.maxWidth.toFloat()
            // lastTap keeps the point where the drag began, not the previous move event.
            var lastTap by remember { mutableStateOf(Offset.Zero) }
            // On drag start the touch point is normalized and tested against each layer's box of
            // half its size around its center, and lastOrNull lets the last matching layer in the
            // list win. Example: with pixels 1000, a touch at (520, 480) becomes (0.52, 0.48), and
            // a layer centered at (0.5, 0.5) with size (0.4, 0.4) matches because both gaps of
            // 0.02 are within 0.2. A touch on no layer clears selected and leaves the drag
            // inactive; the handler is keyed on pixels and composition so it restarts with the
            // current layers after each commit.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(Theme.cardRadius))
                    .pointerInput(pixels, composition) {
                        // Dragging moves the touched layer as a draft; the change is committed on release.
                        detectDragGestures(
                            onDragStart = { point ->
                                val hit = composition.layers.lastOrNull { item ->
                                    abs(point.x / pixels - item.center[0]) <= item.size[0] / 2 &&
                                        abs(point.y / pixels - item.center[1]) <= item.size[1] / 2
                                }
                                lastTap = point
                                selected = hit?.id
                                gestureBase = hit
                                gestureActive = hit != null
                            },
                            onDragEnd = {
                                draft?.let { item -> updateLayer(item.id) { item } }
                                draft = null
                                gestureBase = null
                                gestureActive = false
                            },
                            onDragCancel = {
                                draft = null
                                gestureBase = null
                                gestureActive = false
                            },
                            onDrag = { change, _ ->
                                val base = gestureBase
                                if (gestureActive && base != null) {
                                    // The event is consumed only for a drag that began on a layer.
                                    change.consume()
                                    // The shift is measured from the drag start and applied to
                                    // gestureBase rather than to the last draft, so every event
                                    // recomputes the position from the same starting layer.
                                    // Example: start (500, 500), now (600, 450), pixels 1000 gives
                                    // shift (0.1, -0.05), moving a center of (0.5, 0.5) to (0.6,
                                    // 0.45).
                                    val shift = change.position - lastTap
                                    draft = base.copy(
                                        center = listOf(
                                            base.center[0] + shift.x / pixels,
                                            base.center[1] + shift.y / pixels
                                        )
                                    )
                                }
                            }
                        )
                    }
            ) {
                // The checkerboard is emitted first, behind the rendered logo, so transparent
                // parts of the logo show it.
                CheckerboardView(12.dp)
                // LogoRenderer.image is called with 512 as its size argument and the result is
                // scaled to fit the square box.
                Image(
                    bitmap = LogoRenderer.image(display, 512).asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                // The outline follows the draft while dragging and otherwise the selected layer;
                // nothing is outlined when no layer is selected.
                val selectedLayer = draft ?: composition.layers.firstOrNull { item -> item.id == selected }
                selectedLayer?.let { layer ->
                    val width = (layer.size[0] * pixels).toFloat()
                    val height = (layer.size[1] * pixels).toFloat()
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val center = Offset(
                            (layer.center[0] * size.width).toFloat(),
                            (layer.center[1] * size.height).toFloat()
                        )
                        // Translating to the layer center and then rotating by layer.rotation in
                        // degrees lets the rectangle be drawn around the origin yet appear
                        // centered and turned with the layer; restore undoes the transform for
                        // anything drawn later.
                        drawContext.canvas.save()
                        drawContext.canvas.translate(center.x, center.y)
                        drawContext.canvas.rotate(layer.rotation.toFloat())
                        drawRect(
                            color = Theme.accent,
                            topLeft = Offset(-width / 2f, -height / 2f),
                            size = Size(width, height),
                            style = Stroke(width = 1.5.dp.toPx())
                        )
                        drawContext.canvas.restore()
                    }
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // shapes holds whether the shape dropdown is open.
            var shapes by remember { mutableStateOf(false) }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                CompactButton(
                    text = "图形",
                    onClick = { shapes = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("logoComposer.addShape")
                )
                DropdownMenu(
                    expanded = shapes,
                    onDismissRequest = { shapes = false }
                ) {
                    // Each entry closes the menu first, so it also closes when the maxLayers limit
                    // stops the add. A new shape layer sits at the center, 0.4 of the canvas wide
                    // and high, and becomes selected so its panel opens at once.
                    LogoComposition.shapes.forEach { shape ->
                        DropdownMenuItem(
                            text = { Text(LogoComposition.shapeName(shape)) },
                            onClick = {
                                shapes = false
                                if (composition.layers.size >= LogoComposition.maxLayers) return@DropdownMenuItem
                                val layer = LogoLayer(
                                    id = UUID.randomUUID().toString(),
                                    kind = "shape",
                                    shape = shape,
                                    fill = "#8C5A2B",
                                    center = listOf(0.5, 0.5),
                                    size = listOf(0.4, 0.4),
                                    rotation = 0.0
                                )
                                onChange(composition.copy(layers = composition.layers + layer))
                                selected = layer.id
                            }
                        )
                    }
                }
            }
            // Adds a centered 0.5 by 0.2 text layer under the same maxLayers limit and selects it.
            CompactButton(
                text = "文字",
                onClick = {
                    if (composition.layers.size >= LogoComposition.maxLayers) return@CompactButton
                    val layer = LogoLayer(
                        id = UUID.randomUUID().toString(),
                        kind = "text",
                        text = "LOGO",
                        font = "rounded",
                        bold = true,
                        fill = "#2B2118",
                        center = listOf(0.5, 0.5),
                        size = listOf(0.5, 0.2),
                        rotation = 0.0
                    )
                    onChange(composition.copy(layers = composition.layers + layer))
                    selected = layer.id
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("logoComposer.addText")
            )
        }
        // The panel shows only while selected names a layer in the current composition;
        // indexOfFirst gives -1 otherwise, for example after delete sets selected to null.
        val index = composition.layers.indexOfFirst { it.id == selected }
        if (index > -1) {
            val layer = composition.layers[index]
            // onCopy inserts a duplicate with a new id right after the original and selects it,
            // nudging its center by 0.04 on each axis but to no more than 0.98; a center of (0.96,
            // 0.5) becomes (0.98, 0.54). onDelete drops the layer at index and clears the
            // selection, which hides the panel.
            LogoLayerPanel(
                index = index,
                layer = layer,
                count = composition.layers.size,
                onChange = { next ->
                    updateLayer(next.id) { next }
                },
                onMove = { offset ->
                    val target = index + offset
                    if (target in composition.layers.indices) {
                        // Example: layers [A, B, C], index 0, offset 1: removeAt gives [B, C] and
                        // adding at 1 gives [B, A, C]; a target outside the indices leaves the
                        // list untouched.
                        val layers = composition.layers.toMutableList()
                        layers.add(target, layers.removeAt(index))
                        onChange(composition.copy(layers = layers))
                    }
                },
                onCopy = {
                    if (composition.layers.size >= LogoComposition.maxLayers) return@LogoLayerPanel
                    val copy = composition.layers[index].copy(
                        id = UUID.randomUUID().toString(),
                        center = listOf(
                            min(0.98, composition.layers[index].center[0] + 0.04),
                            min(0.98, composition.layers[index].center[1] + 0.04)
                        )
                    )
                    val layers = composition.layers.toMutableList()
                    layers.add(index + 1, copy)
                    onChange(composition.copy(layers = layers))
                    selected = copy.id
                },
                onDelete = {
                    onChange(composition.copy(layers = composition.layers.filterIndexed { item, _ -> item != index }))
                    selected = null
                }
            )
        }
    }
}

// Lists the saved logos in rows of three and offers a way to make a new one.
@Composable
fun LogoPickerView(onPick: (LogoAsset) -> Unit, onClose: () -> Unit) {
    val library = LogoLibrary.shared(LocalContext.current)
    // showStudio opens LogoStudioView with no asset, so the studio always starts a new logo from
    // here; closing it only hides the studio.
    var showStudio by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(Theme.canvas),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CompactButton("关闭", onClose)
            Spacer(modifier = Modifier.weight(1f))
            Text("我的 Logo", color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.weight(1f))
            Spacer(modifier = Modifier.size(40.dp))
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (library.logos.isEmpty()) {
                EmptyStateView("seal", "还没有自己的 Logo", actionTitle = "新建 Logo") { showStudio = true }
            } else {
                // chunked(3) splits the logos into rows of three with a shorter last row; seven
                // logos give rows of 3, 3 and 1.
                for (chunk in library.logos.chunked(3)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        for (asset in chunk) {
                            // The remembered lambda picks the asset and then closes the picker,
                            // and it is rebuilt whenever the asset or either callback changes.
                            val pick = remember(asset, onPick, onClose) { { onPick(asset); onClose() } }
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(onClick = pick)
                                    .testTag("logoPicker.${asset.id}"),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Box(modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(12.dp)), contentAlignment = Alignment.TopStart) {
                                    CheckerboardView(8.dp)
                                    // A null image leaves the tile showing only the checkerboard.
                                    val bm = library.image(asset)
                                    if (bm != null) {
                                        Image(
                                            bitmap = bm.asImageBitmap(),
                                            contentDescription = asset.name,
                                            contentScale = ContentScale.Fit,
                                            modifier = Modifier.fillMaxSize().padding(8.dp)
                                        )
                                    }
                                }
                                Text(asset.name, color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }
                        // Fill the rest of a short last row so the tiles keep their width.
                        val spaces = 3 - chunk.size
                        // Example: a last row holding one logo gets two weighted spacers, so that
                        // tile stays one third wide.
                        for (i in 0 until spaces) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
                SecondaryButton(
                    "新建 Logo",
                    { showStudio = true },
                    Modifier.testTag("logoPicker.new")
                )
            }
        }
    }
    // The studio is emitted after the picker's column in the same parent and is removed again when
    // its onClose clears showStudio.
    if (showStudio) {
        LogoStudioView(
            onClose = { showStudio = false },
        )
    }
}

/**
 * Reading the holder at call time means handleCropResult validates the latest edit rather than the
 * crop from the last composition.
 */
private fun cropSheetPoints(state: MutableState<List<Double>>): List<Double> = state.value

// A message from tryCreateCrop is shown in the sheet; an accepted crop or a cancel falls back to onInvalid.
private fun handleCropResult(
    tryCreateCrop: (List<Double>) -> String?,
    onInvalid: () -> Unit,
    pointsState: MutableState<List<Double>>,
    cropSheetText: MutableState<String?>,
    value: Boolean
) {
    // When confirmed and tryCreateCrop returns a message, let stores it and yields Unit, which is
    // non-null, so onInvalid is skipped and the sheet stays open; a null result skips let and
    // reaches onInvalid. A cancel always calls onInvalid.
    if (value) {
        tryCreateCrop(cropSheetPoints(pointsState))
            ?.let { cropSheetText.value = it }
            ?: onInvalid()
    } else {
        onInvalid()
    }
}

// Editor for one logo layer: text and font (text layers only), fill, stroke, opacity, and move/copy/delete actions.
@Composable
private fun LogoLayerPanel(index: Int, layer: LogoLayer, count: Int, onChange: (LogoLayer) -> Unit, onMove: (Int) -> Unit, onCopy: () -> Unit, onDelete: () -> Unit) {
    Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Text, font and bold controls are offered only for layers whose kind is "text".
        if (layer.kind == "text") {
            TextField(layer.text ?: "", { onChange(layer.copy(text = it)) }, Modifier.fillMaxWidth().testTag("logoComposer.text"), placeholder = { Text("在此输入品牌字样") }, singleLine = true, shape = RoundedCornerShape(10.dp), colors = TextFieldDefaults.colors(focusedContainerColor = Theme.field, unfocusedContainerColor = Theme.field, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // A layer with no font counts as "sans" for the highlight, and choosing a segment
                // writes that font string into the layer.
                LogoComposition.fonts.forEachIndexed { i, f -> SegmentedButton((layer.font ?: "sans") == f, { onChange(layer.copy(font = f)) }, SegmentedButtonDefaults.itemShape(i, LogoComposition.fonts.size), label = { Text(LogoComposition.fontName(f)) }) }
            }
            // A bold value of null reads as off.
            Row(verticalAlignment = Alignment.CenterVertically) { Text("粗体", color = Theme.ink, fontSize = 15.sp); Spacer(Modifier.weight(1f)); Switch(layer.bold == true, { onChange(layer.copy(bold = it)) }, colors = SwitchDefaults.colors(checkedTrackColor = Theme.accent)) }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A hex string that parseHexColor rejects is shown as opaque black, for display only.
            // The swatch equal to layer.fill gets a 2dp border at 0.8 alpha and the rest 1dp at
            // 0.12, and tapping writes the hex string as the new fill.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { logoPalette.forEach { hex -> Box(Modifier.size(24.dp).clip(CircleShape).background(Color(LogoComposition.parseHexColor(hex) ?: 0xFF000000L.toInt())).border(if (hex == layer.fill) 2.dp else 1.dp, Theme.ink.copy(alpha = if (hex == layer.fill) 0.8f else 0.12f), CircleShape).clickable { onChange(layer.copy(fill = hex)) }) } }
            Row(verticalAlignment = Alignment.CenterVertically) { Text("填充", color = Theme.ink, fontSize = 14.sp); Spacer(Modifier.weight(1f)) }
        }
        // Turning stroke on keeps an earlier stroke colour and width if the layer has them, else
        // "#2B2118" and 0.02; turning it off clears both, so stroke != null is the single test for
        // showing the stroke controls.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("描边", color = Theme.ink, fontSize = 15.sp); Spacer(Modifier.weight(1f)); Switch(layer.stroke != null, { onChange(layer.copy(stroke = if (it) (layer.stroke ?: "#2B2118") else null, strokeWidth = if (it) (layer.strokeWidth ?: 0.02) else null)) }, colors = SwitchDefaults.colors(checkedTrackColor = Theme.accent)) }
        // The width slider runs from 0 to 0.1 and the label multiplies by 100 and rounds, so 0.02
        // shows "2%" and 0.037 shows "4%"; the four stroke swatches carry no selected highlight.
        if (layer.stroke != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("#2B2118", "#8C5A2B", "#FFFFFF", "#B23A2E").forEach { hex -> Box(Modifier.size(20.dp).clip(CircleShape).background(Color(LogoComposition.parseHexColor(hex) ?: 0xFF000000L.toInt())).border(1.dp, Theme.hairline, CircleShape).clickable { onChange(layer.copy(stroke = hex)) }) } }; Slider((layer.strokeWidth ?: 0.02).toFloat(), { onChange(layer.copy(strokeWidth = it.toDouble())) }, Modifier.weight(1f), valueRange = 0f..0.1f, colors = SliderDefaults.colors(thumbColor = Theme.accent, activeTrackColor = Theme.accent)); Text("${((layer.strokeWidth ?: 0.02) * 100).roundToInt()}%", color = Theme.ink, fontSize = 12.sp) }
        // A missing opacity reads as 1.0, and the slider cannot go below 0.1.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("不透明度", color = Theme.ink, fontSize = 14.sp); Slider((layer.opacity ?: 1.0).toFloat(), { onChange(layer.copy(opacity = it.toDouble())) }, Modifier.weight(1f).padding(start = 8.dp), valueRange = 0.1f..1f, colors = SliderDefaults.colors(thumbColor = Theme.accent, activeTrackColor = Theme.accent)) }
        // The first button sends +1, a later list position, which the composer's hit test prefers;
        // the enabled states match the bounds check in onMove and the maxLayers guard in onCopy,
        // while delete is always enabled.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { CompactButton("上移", { onMove(1) }, enabled = index < count - 1); CompactButton("下移", { onMove(-1) }, enabled = index > 0); CompactButton("复制", onCopy, enabled = count < LogoComposition.maxLayers); CompactButton("删除", onDelete) }
    }
}

/**
 * Writing the holder makes every composable that read processed recompose, which refreshes the
 * preview.
 */
private fun setResultBitmap(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

/**
 * Writing the holder makes CropSheetOverlay recompose and hand the new values to CropEditor.
 */
private fun setCropValues(state: MutableState<List<Double>>, value: List<Double>) {
    state.value = value
}
