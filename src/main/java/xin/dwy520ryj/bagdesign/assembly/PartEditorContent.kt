/*
 * Renders the editing card for one bag part and writes every change straight back into state
 * holders owned by the caller. invoke draws four panels: name and visible features, parameters
 * built from the part's rules, a control-point contour editor for custom parts, and photo
 * recognition. writeOutline, extractOutline and recognize all replace the same editing value. They
 * can change a parameter whose field still holds typed text in numbers, so dropChangedNumbers runs
 * after outline extraction and after the recognition job completes. recognize runs in the supplied
 * scope and sets the recognizing flag, which disables its own button and shows the progress row.
 */
package xin.dwy520ryj.bagdesign.assembly

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.designintent.DesignIntentFailure
import xin.dwy520ryj.bagdesign.designintent.PhotoPreparation
import xin.dwy520ryj.bagdesign.library.LogoLibrary
import xin.dwy520ryj.bagdesign.library.PartPhotoClient
import xin.dwy520ryj.bagdesign.library.PartPhotoOutline
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.designintent.NewDesignModel
import xin.dwy520ryj.bagdesign.designintent.PhotoPickers
import xin.dwy520ryj.bagdesign.inspector.ContourEditorView
import xin.dwy520ryj.bagdesign.inspector.ShapePanelState
import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.panelCard
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

// PartEditorView 的卡片内容：名称与特征、参数、自定义轮廓、照片识别。
// 状态由外层持有传入。

class PartEditorContent(
    private val custom: Boolean,
    private val editing: MutableState<PartVariant>,
    private val numbers: MutableState<Map<String, String>>,
    private val contour: ShapePanelState,
    private val selectedPoint: MutableState<Int>,
    private val scope: CoroutineScope,
    private val environment: AppEnvironment,
    private val identityProvider: InstallIdentityProvider,
    private val reference: MutableState<ByteArray?>,
    private val photoImage: MutableState<Bitmap?>,
    private val pickers: PhotoPickers,
    private val error: MutableState<String?>,
    private val recognizing: MutableState<Boolean>,
    private val aiKey: MutableState<Pair<String, String>?>,
) {
    /**
     * Every callback below replaces editing.value with a copy instead of mutating it. Assigning
     * the state is what triggers recomposition and what the outer owner sees.
     */
    @Composable
    operator fun invoke() {
        // MARK: - 身份
        Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("部件名称", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink)
            TextField(
                value = editing.value.title,
                onValueChange = { v -> editing.value = editing.value.copy(title = v) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp),
                placeholder = { Text("部件名称") },
                singleLine = true,
                shape = RoundedCornerShape(Theme.controlRadius),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Theme.field,
                    unfocusedContainerColor = Theme.field,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            Text("可见特征", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink)
            TextField(
                value = editing.value.description,
                onValueChange = { v -> editing.value = editing.value.copy(description = v) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("可见特征") },
                maxLines = 4,
                minLines = 2,
                shape = RoundedCornerShape(Theme.controlRadius),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Theme.field,
                    unfocusedContainerColor = Theme.field,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            Image(
                bitmap = editing.value.image().asImageBitmap(),
                contentDescription = editing.value.title,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .background(Theme.field, RoundedCornerShape(Theme.controlRadius))
                    .padding(10.dp),
            )
        }

        // MARK: - 参数（按 rules 生成）
        Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("造型与尺寸", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink,
                modifier = Modifier.padding(bottom = 6.dp))
            // Sorting keeps the parameter rows in a stable order between recompositions.
            // buttonOutline is left out because it holds the encoded point list that writeOutline
            // stores, and the contour panel edits it instead.
            val keys = editing.value.rules.keys.sorted().filter { it != "buttonOutline" }
            keys.forEachIndexed { index, key ->
                if (index > 0) HorizontalDivider(color = Theme.hairline)
                // A key with no rule falls back to JSONValue.Null, so the lookups below need no
                // null check on rule itself.
                val rule = editing.value.rules[key] ?: JSONValue.Null
                // Non-string enum entries are dropped by mapNotNull. An enum holding only numbers
                // gives an empty but non-null list, so it still takes the dropdown branch, with no
                // items.
                val examples = (rule["enum"] as? JSONValue.Arr)?.value?.mapNotNull { it.stringValue }
                when {
                    // 枚举参数：下拉选择
                    examples != null -> {
                        Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(PartVariant.label(key), fontSize = 14.sp, color = Theme.ink)
                            Spacer(Modifier.weight(1f))
                            var expanded by remember { mutableStateOf(false) }
                            Box {
                                Row(
                                    modifier = Modifier.clickable { expanded = true },
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // Shows the label of the chosen value, or 默认 when the
                                    // parameter is unset or is not a string.
                                    Text(
                                        editing.value.parameters[key]?.stringValue?.let { PartVariant.label(it) } ?: "默认",
                                        fontSize = 14.sp, color = Theme.accent,
                                    )
                                    AppIcon("chevron.up.chevron.down",
                                        Modifier.size(10.dp), Theme.ink.copy(alpha = 0.35f))
                                }
                                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                    // Choosing an item stores the raw enum string, not its label,
                                    // as a JSONValue.Str. Enum keys never enter numbers, so
                                    // nothing there needs clearing.
                                    examples.forEach { example ->
                                        DropdownMenuItem(
                                            text = { Text(PartVariant.label(example)) },
                                            onClick = {
                                                editing.value = editing.value.copy(
                                                    parameters = editing.value.parameters + (key to JSONValue.Str(example)),
                                                )
                                                expanded = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // 数值参数：行内输入 + 单位提示
                    rule["type"]?.stringValue == "number" -> {
                        Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(PartVariant.label(key), fontSize = 14.sp, color = Theme.ink)
                            Spacer(Modifier.weight(1f))
                            // Typed text wins over the stored parameter. If the user clears the
                            // field or types "-", the field keeps showing that text while the
                            // parameter keeps its last parsed value. With no typed text and no
                            // parameter, the field is empty and the rule's default appears as
                            // placeholder.
                            val text = numbers.value[key]
                                ?: editing.value.parameters[key]?.let { NewDesignModel.formatNumber(it) }
                                ?: ""
                            // The raw text is always kept in numbers, but the parameter is only
                            // replaced when the text parses as a Double. For example, "1e" stays
                            // visible and leaves the parameter unchanged, while "12.5" writes
                            // Double64(12.5).
                            TextField(
                                value = text,
                                onValueChange = { value ->
                                    numbers.value = numbers.value + (key to value)
                                    // 可解析才写回参数
                                    val double = value.toDoubleOrNull() ?: return@TextField
                                    editing.value = editing.value.copy(
                                        parameters = editing.value.parameters + (key to JSONValue.Double64(double)),
                                    )
                                },
                                modifier = Modifier.size(width = 96.dp, height = 40.dp),
                                textStyle = TextStyle(fontSize = 14.sp, textAlign = TextAlign.End),
                                placeholder = {
                                    rule["default"]?.let { NewDesignModel.formatNumber(it) }?.let { Text(it) }
                                },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true,
                                shape = RoundedCornerShape(8.dp),
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Theme.field,
                                    unfocusedContainerColor = Theme.field,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                ),
                            )
                            // 非比例类数值字段后缀「毫米」，比例类字段后缀「比例」。
                            val isRatioField = run { val lower = key.lowercase(Locale.ROOT); "ratio" in lower || key in listOf("coverage", "roundness") }
                            // Examples: "innerRatio" lowercases to contain "ratio" and shows 比例.
                            // "coverage" matches the list exactly and shows 比例. "buttonWidth"
                            // matches neither and shows 毫米. The list check uses the original key,
                            // so it is case-sensitive.
                            Text(
                                if (isRatioField) "比例" else "毫米",
                                modifier = Modifier.padding(start = 6.dp),
                                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink.copy(alpha = 0.6f),
                            )
                        }
                    }
                    // 其他类型不显示
                    else -> Unit
                }
            }
        }

        // MARK: - 自定义轮廓编辑（仅 custom 部件显示）
        if (custom) {
            // The contour panel edits the point list from editing.value.outline. Every change goes
            // through writeOutline, which re-encodes the whole list into the buttonOutline
            // parameter.
            Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("自定义轮廓", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink)
                // Handles are identified by strings. onBegin selects the parsed index, or 0 if the
                // handle is not numeric. onMove ignores non-numeric or out-of-range handles,
                // divides the editor coordinates by 100 and clamps them to [-0.5, 0.5]. For
                // example, x = 80 becomes 0.5 and y = -20 becomes -0.2.
                ContourEditorView(
                    state = contour,
                    onBegin = { index -> selectedPoint.value = index.toIntOrNull() ?: 0 },
                    onMove = { handle, x, y ->
                        val index = handle.toIntOrNull() ?: return@ContourEditorView
                        val points = editing.value.outline.toMutableList()
                        if (index !in points.indices) return@ContourEditorView
                        points[index] = listOf(
                            max(-0.5, min(0.5, x / 100)),
                            max(-0.5, min(0.5, y / 100)),
                        )
                        writeOutline(editing, points)
                    },
                    onEnd = { },
                    modifier = Modifier.height(250.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Inserts the midpoint between the selected point and the one after it, then
                    // selects the new point. The list is treated as a closed loop: with 4 points
                    // and point 3 selected, next wraps to 0 and the midpoint is appended at index
                    // 4.
                    CompactButton("添加控制点", {
                        val points = editing.value.outline.toMutableList()
                        // Clamping keeps a selection that went stale after the outline shrank
                        // inside the list. An empty list gives -1, which the next check rejects,
                        // as does a negative selection.
                        val index = min(selectedPoint.value, points.size - 1)
                        if (points.size >= 64 || index < 0) return@CompactButton
                        // The modulo is what closes the loop between the last point and the first.
                        val next = (index + 1) % points.size
                        val middle = listOf(
                            (points[index][0] + points[next][0]) / 2,
                            (points[index][1] + points[next][1]) / 2,
                        )
                        // Checks on the next two lines: the outline is capped at 64 points here
                        // and by the button's enabled flag.
                        points.add(index + 1, middle)
                        selectedPoint.value = index + 1
                        writeOutline(editing, points)
                    }, enabled = editing.value.outline.size < 64)
                    Spacer(Modifier.weight(1f))
                    // Deletion keeps at least 3 points, so the outline stays a polygon. After
                    // removing, the selection moves to the previous point, floored at 0. Deleting
                    // index 0 of 5 leaves index 0 selected, which is the former point 1.
                    CompactButton("删除控制点", {
                        val points = editing.value.outline.toMutableList()
                        if (points.size <= 3) return@CompactButton
                        val index = min(selectedPoint.value, points.size - 1)
                        points.removeAt(index)
                        selectedPoint.value = max(0, index - 1)
                        writeOutline(editing, points)
                    }, enabled = editing.value.outline.size > 3)
                }
            }
        }

        // MARK: - 照片识别
        Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("拍照识别", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink)
            // The reference bytes are decoded on every recomposition. If decoding fails, the
            // preview is skipped but the remove button still shows.
            reference.value?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "部件照片",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .background(Theme.field, RoundedCornerShape(Theme.controlRadius))
                            .padding(10.dp),
                    )
                }
                // Clears both the bytes and the decoded bitmap. Clearing photoImage also hides the
                // extract and recognize buttons below, because both depend on it.
                CompactButton("移除照片", {
                    reference.value = null
                    photoImage.value = null
                })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The library button's label changes depending on whether the camera button is
                // shown beside it.
                if (pickers.cameraAvailable) {
                    CompactButton("拍照", { pickers.pickCamera() },
                        modifier = Modifier.weight(1f).testTag("partEditor.camera"))
                }
                CompactButton(
                    if (pickers.cameraAvailable) "从相册选" else "添加部件照片",
                    { pickers.pickLibrary(1) },
                    modifier = Modifier.weight(1f).testTag("partEditor.photoLibrary"),
                )
            }
            // The photo actions depend on the decoded bitmap in photoImage, not on the reference
            // bytes.
            if (photoImage.value != null) {
                // Only the "flap-button" part gets extraction, which writes its buttonShape,
                // buttonOutline and buttonHeight parameters.
                if (editing.value.part == "flap-button") {
                    CompactButton("自动提取轮廓", {
                        // The snapshot is taken before extraction. Because extractOutline runs
                        // synchronously, dropChangedNumbers can compare right afterwards. A typed
                        // height is then dropped if extraction recomputed buttonHeight.
                        val before = editing.value.parameters
                        extractOutline(photoImage, editing, error)
                        dropChangedNumbers(before)
                    },
                        modifier = Modifier.fillMaxWidth().testTag("partEditor.extractOutline"))
                }
                CompactButton(
                    if (recognizing.value) "正在识别…" else "AI 识别参数",
                    {
                        // recognize returns its Job. The completion handler compares against this
                        // snapshot whether the job succeeded, failed or was cancelled.
                        val before = editing.value.parameters
                        recognize(scope, environment, identityProvider, photoImage, error, recognizing, editing, aiKey)
                            .invokeOnCompletion { dropChangedNumbers(before) }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("partEditor.recognize"),
                    enabled = !recognizing.value,
                )
            }
            // Follows the same flag that disables the recognize button and relabels it.
            if (recognizing.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Theme.accent,
                        strokeWidth = 2.dp,
                    )
                    Text("正在识别", fontSize = 14.sp, color = Theme.ink.copy(alpha = 0.6f))
                }
            }
        }
        // A single error line is shared by extraction, recognition and photo preparation; each
        // successful run clears it.
        error.value?.let { Text(it, fontSize = 14.sp, color = Theme.danger) }
        Spacer(Modifier.height(Theme.Space.xxl))
    }

    /** Drops the typed text of each number whose parameter changed since [before], so its field shows the new value. */
    private fun dropChangedNumbers(before: Map<String, JSONValue>) {
        // Keeps typed text only for keys whose parameter still equals its value in before.
        // Example: buttonHeight goes from 30 to 24, so a typed "3" is dropped and the field shows
        // 24. Keys absent from both maps compare null to null and are kept.
        numbers.value = numbers.value.filterKeys { editing.value.parameters[it] == before[it] }
    }
}

/**
 * Encodes the point list as a JSON string under buttonOutline and keeps every other parameter. It
 * does not set buttonShape itself.
 */
internal fun writeOutline(editing: MutableState<PartVariant>, pts: List<List<Double>>) {
    // The delegated var reads and writes editing.value, so the assignment below updates the
    // caller's state.
    var draft by editing
    val json = BridgeCoding.json
    draft = draft.copy(parameters = draft.parameters + ("buttonOutline" to JSONValue.Str(json.encodeToString(pts))))
}

internal fun extractOutline(image: MutableState<Bitmap?>, editing: MutableState<PartVariant>, errorState: MutableState<String?>) {
    val photoImage by image
    var draft by editing
    var error by errorState
    // With no bitmap, nothing changes, not even the error text.
    val img = photoImage ?: return
    try {
        // All edits go into a copy of the map, and the draft is assigned only at the end. If
        // extract throws, the catch sets the message and the parameters stay as they were.
        val out = PartPhotoOutline.extract(img)
        val merged = draft.parameters.toMutableMap()
        // Extraction always switches the button to the custom shape, so the contour panel becomes
        // relevant.
        merged["buttonShape"] = JSONValue.Str("custom")
        merged["buttonOutline"] = JSONValue.Str(
            BridgeCoding.json.encodeToString(out.points),
        )
        // 保持照片的宽高比：按宽度推算高度，并限制在规则允许的范围内。
        val width = merged["buttonWidth"]?.doubleValue
        // Height is derived only when buttonWidth holds a number and the aspect is finite and
        // positive. Example: width 40 and aspect 1.6 give 25. A rule minimum of 30 raises that to
        // 30. A missing maximum falls back to Double.MAX_VALUE, so it does not cap.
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

/**
 * Launches a recognition request for the current photo in scope and merges the returned
 * parameters, title and description into the draft. All state is read and written through the
 * passed holders.
 */
internal fun recognize(
    scope: CoroutineScope,
    environment: AppEnvironment,
    identity: InstallIdentityProvider,
    image: MutableState<Bitmap?>,
    errorState: MutableState<String?>,
    recognizing: MutableState<Boolean>,
    editing: MutableState<PartVariant>,
    aiKey: MutableState<Pair<String, String>?>,
): Job {
    val photoImage by image
    var error by errorState
    var isRecognizing by recognizing
    var draft by editing
    var activeAIRequest by aiKey
    return scope.launch {
        // The bitmap is read inside the coroutine. If none is present, the job ends without
        // touching the flag or the error.
        val img = photoImage ?: return@launch
        // The photo is prepared with edge 1024 and compressed as JPEG at quality 80. On failure,
        // the error is set before isRecognizing is ever raised, so the button stays enabled.
        val prepared = PhotoPreparation.prepared(img, edge = 1024)
        val out = java.io.ByteArrayOutputStream()
        if (prepared == null || !prepared.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out)) {
            error = "照片无法读取"; return@launch
        }
        val photo = out.toByteArray()
        // The flag is raised only once there are bytes to send.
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
            // draft is delegated, so it is read again after the call returns. Edits the user made
            // while waiting survive, except where the response overwrites the same keys.
            PartPhotoClient(environment, identity).interpretPart(
                jpeg = photo,
                part = draft.part,
                note = draft.description.trim().ifEmpty { null },
                idempotencyKey = request,
            ).let { out ->
                val parameters = out.parameters.toMutableMap()
                // 扣子已有自定义轮廓时保留用户的形状，不让识别结果覆盖。
                if (draft.part == "flap-button" && draft.parameters["buttonShape"]?.stringValue == "custom" && draft.parameters["buttonOutline"] != null) {
                    parameters.remove("buttonShape")
                    parameters.remove("buttonOutline")
                }
                val merged = draft.parameters.toMutableMap()
                // Response values override existing parameters that have the same key.
                merged.putAll(parameters)
                var updated = draft.copy(parameters = merged)
                // The title is replaced only when it is blank or still equals the official library
                // title for this part, and only if the response title is not blank.
                val official = PartLibrary.shared.official.firstOrNull { it.part == updated.part }
                val generic = official?.title ?: ""
                if (updated.title.trim().isEmpty() || updated.title == generic) {
                    val t = out.title.trim()
                    if (t.isNotEmpty()) updated = updated.copy(title = t)
                }
                // The description is filled only when it is blank, so text the user wrote is never
                // replaced.
                if (updated.description.trim().isEmpty()) {
                    updated = updated.copy(description = out.description.trim())
                }
                draft = updated
            }
        } catch (e: CancellationException) { isRecognizing = false; throw e }
        catch (e: DesignIntentFailure) { error = e.displayMessage }
        catch (e: Exception) { error = "识别失败，请重试" }
        // Reached after success or after a handled failure, so the button is enabled again in both
        // cases.
        isRecognizing = false
    }
}
