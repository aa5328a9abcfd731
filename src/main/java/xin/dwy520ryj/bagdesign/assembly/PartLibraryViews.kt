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
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.config.PrefsCredentialStore
import xin.dwy520ryj.bagdesign.designintent.DesignIntentFailure
import xin.dwy520ryj.bagdesign.designintent.PhotoPreparation
import xin.dwy520ryj.bagdesign.designintent.rememberPhotoPickers
import xin.dwy520ryj.bagdesign.inspector.ShapePanelState
import xin.dwy520ryj.bagdesign.library.LogoLibrary
import xin.dwy520ryj.bagdesign.library.PartPhotoClient
import xin.dwy520ryj.bagdesign.library.PartPhotoOutline
import xin.dwy520ryj.bagdesign.shell.AppDialog
import xin.dwy520ryj.bagdesign.shell.AppDialogHost
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.Theme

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
            Spacer(Modifier.weight(1f))
            Text(title, color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Box {
                // The 1dp placeholder keeps the trailing slot non-empty when no actions are given.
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
    var showPersonal by remember { mutableStateOf(false) }
    var editingVariant by remember { mutableStateOf(initialEditing) }
    var selectedKey by remember { mutableStateOf<String?>(null) }
    var dialog by remember { mutableStateOf<AppDialog?>(null) }

    val variants = run {
        // The list is recomputed on every recomposition. A null part shows every variant.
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
    PartLibraryView2(library, variants, showPersonal, selectedKey, initialKeys, onSelect, onClose, onModeChange = {showPersonal = it}, onSelectKey = {selectedKey = it}, onEdit = {editingVariant = it})
    }
    val editing = editingVariant
    if (editing != null) {
        // Only a personal part with the same key supplies a stored photo. Official variants open
        // without one.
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
    // Built once per composition. Later changes to identityProvider or environment are not picked
    // up.
    val identity = remember {
        identityProvider
            ?: InstallIdentityProvider(environment, PrefsCredentialStore(environment, context))
    }

    var draft by remember { mutableStateOf(variant) }
    var photoBytes by remember { mutableStateOf(initialPhotoPNG) }
    var photoImage by remember { mutableStateOf<Bitmap?>(null) }
    var isRecognizing by remember { mutableStateOf(false) }
    var activeAIRequest by remember { mutableStateOf<Pair<String, String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // 数值输入框的编辑文本，保存时再解析。
    val numbers = remember { mutableStateOf<Map<String, String>>(mutableMapOf()) }
    var selectedPoint by remember { mutableStateOf(0) }
    var dialog by remember { mutableStateOf<AppDialog?>(null) }
    val useCustomShape = draft.parameters["buttonShape"]?.stringValue == "custom"

    // Rebuilt whenever draft changes. Outline coordinates are multiplied by 100 for the panel, so
    // 0.25 becomes 25.
    val controlPanelState = remember(draft) {
        val pts = draft.outline.map { s -> ShapePanelState.Point(s[0] * 100, s[1] * 100) }
        ShapePanelState().apply {
            outline = pts
            controlPoints = pts.mapIndexed { i, s ->
                ShapePanelState.ControlPoint("$i", s.x, s.y, "xy", emptyList(), true)
            }
        }
    }

    fun writeOutline(pts: List<List<Double>>) {
        val json = BridgeCoding.json
        draft = draft.copy(parameters = draft.parameters + ("buttonOutline" to JSONValue.Str(json.encodeToString(pts))))
    }

    fun chooseEnum(key: String, value: String) {
        val merged = draft.parameters.toMutableMap()
        // An empty choice removes the key rather than storing an empty string.
        if (value.isEmpty()) merged.remove(key) else merged[key] = JSONValue.Str(value)
        draft = draft.copy(parameters = merged)
        if (key == "buttonShape" && value == "custom") {
            val existing = draft.outline
            // Thins the outline to about 12 control points. For example, 40 points give step 3,
            // which keeps indices 0, 3, …, 39 (14 points). Fewer than 24 points give step 1, which
            // keeps them all.
            val step = maxOf(1, existing.size / 12)
            writeOutline(existing.filterIndexed { i, _ -> i % step == 0 })
        } else if (key == "buttonShape") {
            draft = draft.copy(parameters = draft.parameters - "buttonOutline")
        }
    }

    fun save() {
        try {
            val merged = draft.parameters.toMutableMap()
            for ((key, text) in numbers.value) {
                val trimmed = text.trim()
                // A blank field removes the parameter, so the variant falls back to having no
                // value for that key.
                if (trimmed.isEmpty()) {
                    merged.remove(key)
                    continue
                }
                val n = text.toDoubleOrNull()
                    ?: throw PartLibraryFailure("${PartVariant.label(key)}请填写数字，例如：22")
                merged[key] = JSONValue.Double64(n)
            }
            val out = draft.copy(parameters = merged)
            // Validation runs on the merged copy. Any thrown message lands in error, and onSave is
            // not called, so the sheet stays open.
            out.validate()
            onSave(out, photoBytes)
        } catch (e: Exception) { error = e.message }
    }

    fun extractOutline() {
        val img = photoImage ?: return
        try {
            val out = PartPhotoOutline.extract(img)
            val merged = draft.parameters.toMutableMap()
            merged["buttonShape"] = JSONValue.Str("custom")
            merged["buttonOutline"] = JSONValue.Str(
                BridgeCoding.json.encodeToString(out.points),
            )
            // 保持照片的宽高比：按宽度推算高度，并限制在规则允许的范围内。
            val width = merged["buttonWidth"]?.doubleValue
            // The aspect must be finite and positive before dividing. For example, width 30 and
            // aspect 1.5 derive 20. A rule minimum of 22 would raise that to 22. A missing bound
            // falls back to 0.0 or Double.MAX_VALUE.
            if (width != null && kotlin.math.abs(out.aspect).isFinite() && out.aspect > 0) {
                val rule = draft.rules["buttonHeight"] ?: JSONValue.Null
                val derived = width / out.aspect
                val height = maxOf(derived, rule["minimum"]?.doubleValue ?: 0.0)
                    .let { minOf(it, rule["maximum"]?.doubleValue ?: Double.MAX_VALUE) }
                merged["buttonHeight"] = JSONValue.Double64(height)
            }
            draft = draft.copy(parameters = merged)
            error = null
        } catch (e: Exception) { error = "没能从照片提取轮廓，可以手动调整控制点" }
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

    fun recognize(): Job = scope.launch {
        val img = photoImage ?: return@launch
        val prepared = PhotoPreparation.prepared(img, maxPixel = 1024)
        val out = java.io.ByteArrayOutputStream()
        // Both a failed preparation and a failed compress stop before any request or busy state is
        // set.
        if (prepared == null || !prepared.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out)) {
            error = "照片无法读取"; return@launch
        }
        val photo = out.toByteArray()
        isRecognizing = true
        error = null
        // 同一张照片、同一种部件重复识别时沿用同一个请求键。
        val reusableKey = LogoLibrary.sha256(photo) + "|" + draft.part
        val request = (
                activeAIRequest?.takeIf { it.first == reusableKey }?.second
                    ?: UUID.randomUUID().toString().also {
                        activeAIRequest = reusableKey to it
                    }
                )
        try {
            PartPhotoClient(environment, identity).interpretPart(
                photoJPEG = photo,
                part = draft.part,
                hint = draft.description.trim().ifEmpty { null },
                idempotencyKey = request,
            ).let { out ->
                val parameters = out.parameters.toMutableMap()
                // 扣子已有自定义轮廓时保留用户的形状，不让识别结果覆盖。
                if (draft.part == "flap-button" && draft.parameters["buttonShape"]?.stringValue == "custom" && draft.parameters["buttonOutline"] != null) {
                    parameters.remove("buttonShape")
                    parameters.remove("buttonOutline")
                }
                val merged = draft.parameters.toMutableMap()
                merged.putAll(parameters)
                var updated = draft.copy(parameters = merged)
                val official = PartLibrary.shared.official.firstOrNull { it.part == updated.part }
                val generic = official?.title ?: ""
                // The title is replaced only when it is blank or still equals the official
                // variant's title for this part, so a user-typed title survives. A blank
                // recognized title never replaces it.
                if (updated.title.trim().isEmpty() || updated.title == generic) {
                    val t = out.title.trim()
                    if (t.isNotEmpty()) updated = updated.copy(title = t)
                }
                if (updated.description.trim().isEmpty()) {
                    updated = updated.copy(description = out.description.trim())
                }
                draft = updated
            }
        } catch (e: DesignIntentFailure) { error = e.displayMessage }
        catch (e: Exception) { error = "识别失败，请重试" }
        // Reached after success and after either caught failure. The early returns above happen
        // before the flag is set.
        isRecognizing = false
    }

    SheetScaffold(
        title = "编辑 DIY 部件",
        onClose = onClose,
        actions = { CompactButton("保存", onClick = { save() }) },
    ) {
    PartEditorView2(useCustomShape, draft, numbers, controlPanelState, selectedPoint, photoBytes, photoImage, photoPickers, isRecognizing, error, onError={error=it}, onExtract=::extractOutline, onOutlineChange=::writeOutline, onPointSelect={selectedPoint=it}, onNumber={draft=it}, onTitle={draft=it}, onDescription={draft=it}, onRecognize={ recognize() }, onChoose=::chooseEnum)
    }

    AppDialogHost(dialog) { dialog = null }
}
