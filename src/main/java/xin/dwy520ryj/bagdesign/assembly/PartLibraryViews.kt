/*
 * Builds the bottom-sheet screens for browsing a part library and for editing one part variant.
 * SheetScaffold supplies the shared frame: a header with a close button, a title and optional
 * actions, above a scrolling column of content. PartLibraryView lists official or personal
 * variants, optionally limited to one part. It lays PartEditorView over the list while an editing
 * variant is set. A save in the editor stores the variant with its photo, closes the editor and
 * switches the list to personal parts.
 */
package xin.dwy520ryj.bagdesign.assembly

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.config.PrefsCredentialStore
import xin.dwy520ryj.bagdesign.designintent.rememberPhotoPickers
import xin.dwy520ryj.bagdesign.inspector.ShapePanelState
import xin.dwy520ryj.bagdesign.shell.AppDialog
import xin.dwy520ryj.bagdesign.shell.AppDialogHost
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.Theme

/**
 * Used by both screens so their headers and scrolling behave the same; the caller's content fills
 * a padded column with 16dp gaps between children.
 */
@Composable
private fun SheetScaffold(
    title: String,
    onClose: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.canvas),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CompactButton("关闭", onClick = onClose, primary = false)
            // The two equally weighted spacers split the leftover width, so the title sits midway
            // between the close button and the actions box.
            Spacer(Modifier.weight(1f))
            Text(title, color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Box {
                // With no actions, a 1dp spacer is drawn in their place, so the right side of the
                // header is never empty.
                actions?.invoke() ?: Spacer(Modifier.size(1.dp))
            }
        }

        // 内容长短不一，统一纵向滚动。
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            content()
        }
    }
}

@Composable
fun PartLibraryView(
    part: String? = null,
    initialEditing: PartVariant? = null,
    initialKeys: Set<String>? = null,
    onSelect: ((PartVariant) -> Unit)? = null,
    onClose: () -> Unit,
) {
    val library = PartLibrary.shared
    // Several values are kept as MutableState holders rather than only delegated vars, so the same
    // holders can be handed to PartLibraryViewBody, which reads and writes them.
    val personalOnly = remember { mutableStateOf(false) }
    var showPersonal by personalOnly
    val editingState = remember { mutableStateOf(initialEditing) }
    var editingVariant by editingState
    val error = remember { mutableStateOf<String?>(null) }
    var dialog by remember { mutableStateOf<AppDialog?>(null) }

    // This is recomputed on every recomposition from the chosen source; a null part keeps every
    // variant, otherwise only variants whose part equals it remain.
    val variants = run {
        val source = if (showPersonal) library.personal.map { p -> p.variant } else library.official
        source.filter { part == null || it.part == part }
    }
    SheetScaffold(
        title = "部件库",
        onClose = onClose,
        actions = {
            CompactButton("新建扣子", onClick = {
                editingVariant =
                    library.official.firstOrNull { it.part == "flap-button" }
            }, primary = false)
        },
    ) {
    PartLibraryViewBody(library, variants, personalOnly, error, onSelect, initialKeys, onClose, editingState).Content()
    }
    // The delegated var is copied to a local val so the null check smart-casts.
    val editing = editingVariant
    if (editing != null) {
        // A reference photo exists only for a personal part with the same key; editing an official
        // variant starts with no photo.
        val personalPart =
            library.personal.firstOrNull { it.variant.key == editing.key }
        val photo = personalPart?.referenceBytes()
        PartEditorView(
            variant = editing,
            initialPhotoPNG = photo,
            onSave = { saved, newPhoto ->
                library.save(saved, newPhoto)
                editingVariant = null
                showPersonal = true // 保存后展示自己的部件
            },
            onClose = { editingVariant = null },
        )
    }
    AppDialogHost(dialog) { dialog = null }
}

@Composable
fun PartEditorView(
    variant: PartVariant,
    initialPhotoPNG: ByteArray?,
    environment: AppEnvironment = AppEnvironment.current,
    identityProvider: InstallIdentityProvider? = null,
    onSave: (PartVariant, ByteArray?) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    // A provider passed by the caller wins; otherwise one is built once from the environment and
    // this context's preference store.
    val identity = remember {
        identityProvider
            ?: InstallIdentityProvider(environment, PrefsCredentialStore(environment, context))
    }

    // The draft lives in this holder, which is also passed to writeOutline and the content, so
    // every edit path updates one shared draft.
    val editing = remember { mutableStateOf(variant) }
    var draft by editing
    val reference = remember { mutableStateOf(initialPhotoPNG) }
    var photoBytes by reference
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    var photoImage by photo
    val isRecognizing = remember { mutableStateOf(false) }
    val activeAIRequest = remember { mutableStateOf<Pair<String, String>?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // 数值输入框的编辑文本，保存时再解析。
    val numbers = remember { mutableStateOf<Map<String, String>>(mutableMapOf()) }
    val selectedPoint = remember { mutableStateOf(0) }
    var dialog by remember { mutableStateOf<AppDialog?>(null) }
    val useCustomShape = draft.parameters["buttonShape"]?.stringValue == "custom"

    // Rebuilt whenever the draft changes; outline coordinates are scaled by 100, so [0.25, 0.5]
    // becomes (25, 50), and each point becomes an "xy" control point named by its index.
    val controlPanelState = remember(draft) {
        val pts = draft.outline.map { s -> ShapePanelState.Point(s[0] * 100, s[1] * 100) }
        ShapePanelState().apply {
            outline = pts
            controlPoints = pts.mapIndexed { i, s ->
                ShapePanelState.ControlPoint("$i", s.x, s.y, "xy", emptyList(), true)
            }
        }
    }

    // An empty value removes the parameter instead of storing an empty string.
    fun chooseEnum(key: String, value: String) {
        val merged = draft.parameters.toMutableMap()
        if (value.isEmpty()) merged.remove(key) else merged[key] = JSONValue.Str(value)
        draft = draft.copy(parameters = merged)
        // Switching to a custom shape thins the current outline to about 12 points: 30 points give
        // step 2 and keep 15, while 10 points give step 1 and keep all 10.
        if (key == "buttonShape" && value == "custom") {
            val existing = draft.outline
            val step = maxOf(1, existing.size / 12)
            writeOutline(editing, existing.filterIndexed { i, _ -> i % step == 0 })
        } else if (key == "buttonShape") {
            draft = draft.copy(parameters = draft.parameters - "buttonOutline")
        }
    }

    fun save() {
        try {
            val merged = draft.parameters.toMutableMap()
            // Field text overrides draft parameters. Blank text removes the key. Text that is not
            // a number aborts the save with a message naming the parameter's label.
            for ((key, text) in numbers.value) {
                val trimmed = text.trim()
                if (trimmed.isEmpty()) {
                    merged.remove(key)
                    continue
                }
                val n = trimmed.toDoubleOrNull()
                    ?: throw PartLibraryFailure("${PartVariant.label(key)}请填写数字，例如：22")
                merged[key] = JSONValue.Double64(n)
            }
            val out = draft.copy(parameters = merged)
            // Validation failures reach the catch below, so onSave is never called with an invalid
            // variant and the message is shown as the error.
            out.validate()
            onSave(out, photoBytes)
        } catch (e: Exception) { error = e.message }
    }

    val photoPickers = rememberPhotoPickers(
        onError = { error = it },
        onPicked = { images ->
            val image = images.firstOrNull() ?: return@rememberPhotoPickers
            photoImage = image
            val side = 256
            val scale = kotlin.math.min(1f, side.toFloat() / maxOf(image.width, image.height))
            val scaled = android.graphics.Bitmap.createScaledBitmap(
                image,
                (image.width * scale).toInt().coerceAtLeast(1),
                (image.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            val out = java.io.ByteArrayOutputStream()
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 75, out)
            photoBytes = out.toByteArray()
            error = null
        },
    )

    SheetScaffold(
        title = "编辑 DIY 部件",
        onClose = onClose,
        actions = { CompactButton("保存", onClick = { save() }) },
    ) {
    // PartEditorContent receives the same state holders used by save and chooseEnum, and the
    // trailing () calls what it returns.
    PartEditorContent(useCustomShape, editing, numbers, controlPanelState, selectedPoint, scope, environment, identity, reference, photo, photoPickers, errorState, isRecognizing, activeAIRequest)()
    }

    AppDialogHost(dialog) { dialog = null }
}
