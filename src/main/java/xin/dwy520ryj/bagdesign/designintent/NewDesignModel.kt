/*
 * Holds the state for starting a new bag design from typed text or up to four photos: the input,
 * the interpretation request, an editable proposal draft, and applying that draft to the editor.
 * send and sendPhotos both go through propose, which bumps generation, shows Loading, awaits the
 * client, builds the draft and sketch in present, holds briefly with proposalReady set, then shows
 * the proposal and sends a preview command over the bridge. Edit methods change the draft's items
 * in place and then reassign draft so observers are notified. applyProposal and generateFromForm
 * both end in apply, which commits the commands and polls editorState for the outcome. Any step
 * that abandons a running request increments generation, so a late result is dropped.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import xin.dwy520ryj.bagdesign.analytics.AnalyticsCreateSource
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.assembly.PartVariant
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject
import xin.dwy520ryj.bagdesign.bridge.loopback.ShapeTemplateSummary
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskKind
import xin.dwy520ryj.bagdesign.tasks.TaskCenter
import xin.dwy520ryj.bagdesign.tasks.TaskHandle

/**
 * 自然语言 / 照片新建设计的状态模型：输入、识别、提案编辑与应用。
 */
class NewDesignModel(
    private val session: EngineSession,
    private val client: DesignIntentInterpreting,
    phase: Phase = Phase.Editing,
) {
    /**
     * A null mode means no input page is open; leave and a successful apply both reset it to null.
     */
    enum class Mode { PHOTO, CHAT }

    /**
     * Editing accepts input, Loading covers the wait for the client, Proposal carries the response
     * being edited, and Failed carries the text shown to the user.
     */
    sealed class Phase {
        object Editing : Phase()
        object Loading : Phase()
        data class Proposal(val response: DesignIntentResponse) : Phase()
        data class Failed(val message: String) : Phase()
    }

    /**
     * Holds the inputs of the last photo request together with the key it used; sendPhotos
     * compares the byte arrays by content to decide whether that key can be reused.
     */
    private class PhotoRequest(val jpegs: List<ByteArray>, val note: String, val templateKey: String?, val library: ByteArray, val key: String)

    companion object {
        /**
         * PHOTO_VIEWS is indexed by photo position in addPhotos and getNextPhotoView, so it needs
         * at least MAX_PHOTOS entries.
         */
        const val MAX_PHOTOS = 4
        val PHOTO_VIEWS = listOf("正面", "侧面", "背面", "细节")

        /**
         * Whole numbers print without a fraction: 30.0 gives "30" and 30.5 gives "30.5"; a
         * non-number gives "". roundToInt saturates at the Int range, so 3e9 fails the comparison
         * and prints as "3.0E9".
         */
        fun formatNumber(value: JSONValue): String {
            val number = value.doubleValue ?: return ""
            return if (number == number.roundToInt().toDouble()) number.roundToInt().toString() else number.toString()
        }

        /**
         * Drops the alpha byte, so 0xFF336699 becomes "#336699".
         */
        fun hexString(argb: Int): String =
            String.format("#%02X%02X%02X", (argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF)
    }

    var text by mutableStateOf("")
    /**
     * An empty string means no bag type is chosen; send and sendPhotos pass it on as null.
     */
    var selectedTemplateKey by mutableStateOf("")
    var bagTypes by mutableStateOf<List<BagTypeChoice>>(emptyList())
        private set
    var bagTypesError by mutableStateOf<String?>(null)
        private set
    /**
     * The starting phase comes from the constructor; init builds a draft when that phase is
     * already a Proposal.
     */
    var phase by mutableStateOf<Phase>(phase)
    var mode by mutableStateOf<Mode?>(null)
    /**
     * Edits mutate the same ProposalDraft object and then assign it back, so neverEqualPolicy is
     * needed for each assignment to count as a change.
     */
    var draft by mutableStateOf<ProposalDraft?>(null, neverEqualPolicy())
        private set
    /** 数字项的输入缓存：按提案项 id 存放正在键入的原文。 */
    private val pendingNumbers = SnapshotStateMap<String, String>()
    /** 提案应用成功后调用，进入编辑器。 */
    var onOpenEditor: () -> Unit = {}
    var photos by mutableStateOf<List<Bitmap>>(emptyList())
        private set
    /** 每张照片自己的裁剪框：归一化 [x, y, w, h]。和 photos、photoAngles 同序同长。 */
    var photoCrops by mutableStateOf<List<List<Double>>>(emptyList())
        private set
    /** 每张照片的拍摄角度，取自 PHOTO_VIEWS（正面 / 侧面 / 背面 / 细节）。 */
    var photoAngles by mutableStateOf<List<String>>(emptyList())
        private set
    /** 送去识别、承载提案的那组照片。和上面的可编辑列表不同：编辑不回写这里。 */
    var proposalPhotos by mutableStateOf<List<Bitmap>>(emptyList())
        private set
    /** "已识别"停顿的窗口里为 true；停顿结束后进入 Proposal。 */
    var proposalReady by mutableStateOf(false)
        private set
    /** 已识别后的停顿，默认 550ms。 */
    var readyHoldMs: Long = 550
    /** 照片生成时的最短停顿；实际等待取它和 readyHoldMs 的较大值。 */
    var photoRevealHoldMs: Long = 1_500
    /**
     * Built in present from the draft's commands and cleared when a new propose starts or when
     * apply succeeds.
     */
    var proposalSketch by mutableStateOf<BagSketch?>(null)
        private set
    /** 应用失败的错误文案。失败时停在提案上露出一行，不把提案擦掉。 */
    var applyError by mutableStateOf<String?>(null)
        private set
    /** 应用提案时的构建进度。 */
    var building by mutableStateOf<BuildProgress?>(null, neverEqualPolicy())
        private set
    /** 那次失败是当天配额用尽时为 true，卡片露出"升级继续"入口。 */
    var suggestsUpgrade by mutableStateOf(false)
        private set

    /** 参数表单模型。 */
    val form = MakeFormModel(session.assistantService)

    /** 对话式引导，跟着 form 走。 */
    val guide = MakeGuideModel(form)

    /** 当前照片识别任务的句柄。 */
    var photoHandle by mutableStateOf<TaskHandle?>(null)
        private set

    /** 应用成功时上报的新建来源。 */
    private var source = AnalyticsCreateSource.TEXT
    /**
     * Request token. propose captures ++generation and checks it after every suspension.
     * startManually, runInBackground, cancelLoading and showResult increment it, so an in-flight
     * result no longer matches and is ignored.
     */
    private var generation = 0
    /**
     * Cleared after a successful proposal, so the next photo send after that always gets a fresh
     * key.
     */
    private var photoRequest: PhotoRequest? = null
    /**
     * The text, template key and idempotency key of the last text request; also cleared after a
     * successful proposal.
     */
    private var request: Triple<String, String?, String>? = null
    /**
     * Main-thread scope for the fire-and-forget calls below; SupervisorJob keeps one failed child
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * A model constructed directly in the Proposal phase needs a draft for its edit methods to
     * work on.
     */
    init {
        (phase as? Phase.Proposal)?.let { draft = ProposalDraft.of(it.response) }
    }

    /** 同一文本和同一包型复用 key；换文本或换包型即换新 key。 */
    fun idempotencyKey(text: String, templateKey: String?): String {
        // Example: sending "tote" with no template, failing, then sending again reuses the same
        // UUID. Changing the text or the key generates a new UUID and replaces request.
        request?.let { if (it.first == text && it.second == templateKey) return it.third }
        return UUID.randomUUID().toString().also { request = Triple(text, templateKey, it) }
    }

    /**
     * Blank or whitespace-only text fails immediately, without calling the client.
     */
    suspend fun send() {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            phase = Phase.Failed("请填写描述")
            return
        }
        val key = selectedTemplateKey.ifEmpty { null }
        propose(AnalyticsCreateSource.TEXT, emptyList()) {
            client.interpret(trimmed, key, idempotencyKey(trimmed, key))
        }
    }

    /** 拉取包型目录。保留已选 key；若刷新后已不存在才清空。 */
    suspend fun loadBagTypes() {
        // runCatching covers the whole block. On failure the previous bagTypes and the guide's
        // copy stay as they were, and only the error text is set.
        runCatching {
            bagTypes = client.bagTypes()
            guide.bagTypes = bagTypes
            bagTypesError = null
            // A selection whose key vanished from the refreshed catalog is cleared, so a stale key
            // is never sent.
            if (selectedTemplateKey.isNotEmpty() && bagTypes.none { it.key == selectedTemplateKey }) selectedTemplateKey = ""
        }.onFailure { bagTypesError = "包型目录加载失败" }
    }

    /** 下一张照片该给哪个角度（正/侧/背/细节）；满 4 张后无下一张。 */
    fun getNextPhotoView(): String? = if (photos.size < MAX_PHOTOS) PHOTO_VIEWS[photos.size] else null

    /** 接收照片。角度跟着位次自动给，裁剪框默认整张。 */
    fun addPhotos(images: List<Bitmap>) {
        // Copies each list and assigns the new lists back so observers see the change; angles
        // follow position. Example: with one photo present, adding five images takes three, and
        // they get PHOTO_VIEWS[1], [2] and [3].
        val newAngles = photoAngles.toMutableList()
        val newCrops = photoCrops.toMutableList()
        val newPhotos = photos.toMutableList()
        // Images beyond the four-photo cap are silently ignored; with four photos already present
        // nothing is added.
        for (image in images.take(MAX_PHOTOS - newPhotos.size)) {
            newAngles.add(PHOTO_VIEWS[newPhotos.size])
            newCrops.add(listOf(0.0, 0.0, 1.0, 1.0))
            newPhotos.add(image)
        }
        photoAngles = newAngles
        photoCrops = newCrops
        photos = newPhotos
        if (photos.isNotEmpty()) mode = Mode.PHOTO
        // Adding photos clears a previous failure and returns to editing, so the user can retry.
        if (phase is Phase.Failed) phase = Phase.Editing
    }

    /** 选定输入方式并回到编辑态。 */
    fun begin(mode: Mode) {
        // Entering chat mode starts the guide's chat before the phase and mode change.
        if (mode == Mode.CHAT) guide.startChat()
        phase = Phase.Editing
        this.mode = mode
    }

    /** 关闭输入页，清空输入、照片与提案。 */
    fun leave() {
        // Leaves generation, selectedTemplateKey and the bag type catalog unchanged.
        mode = null
        text = ""
        photos = emptyList()
        photoCrops = emptyList()
        photoAngles = emptyList()
        guide.reset()
        draft = null
        proposalPhotos = emptyList()
        proposalSketch = null
        applyError = null
        phase = Phase.Editing
    }

    /** 自己从头设计：丢掉当前识别与提案，转为对话模式。 */
    fun startManually() {
        // Incrementing generation first makes any running interpretation drop its result instead
        // of overwriting the manual flow.
        generation++
        photoHandle = null
        draft = null
        proposalPhotos = emptyList()
        begin(Mode.CHAT)
    }

    /** 未识别部件：只显示尚未被处置或跳过的部件。 */
    val unresolvedParts: List<PartRecognition.Unknown>
        get() = draft?.response?.proposal?.partRecognition?.unrecognized?.filter { unknown ->
            draft?.resolvedParts?.contains(unknown.part) != true && draft?.dismissedParts?.contains(unknown.part) != true
        } ?: emptyList()

    /** 跳过一个未识别部件。 */
    fun dismissUnknownPart(part: String) {
        // Does nothing without a draft; reassigning the same draft object publishes the change
        // through neverEqualPolicy.
        draft?.let { value ->
            value.dismissedParts = value.dismissedParts + part
            draft = value
        }
    }

    /** 删一张参考图，连同它的裁剪框与角度。 */
    fun removePhoto(index: Int) {
        // An out-of-range index is ignored. The three parallel lists shrink together, and the
        // remaining photos keep the angles they already had; they are not renumbered.
        if (index !in photos.indices) return
        val newPhotos = photos.toMutableList()
        newPhotos.removeAt(index)
        photos = newPhotos
        val newCrops = photoCrops.toMutableList()
        newCrops.removeAt(index)
        photoCrops = newCrops
        val newAngles = photoAngles.toMutableList()
        newAngles.removeAt(index)
        photoAngles = newAngles
    }

    /** 保存本张照片的角度与裁剪框；无效时返回错误文案。 */
    fun editPhoto(index: Int, crop: List<Double>, angle: String): String? {
        // The crop counts as valid only if PhotoPreparation.prepared accepts it. A bad index or an
        // angle outside PHOTO_VIEWS returns the same message.
        if (index !in photos.indices || angle !in PHOTO_VIEWS || PhotoPreparation.prepared(photos[index], crop) == null) return "裁剪范围太小或无效"
        val newCrops = photoCrops.toMutableList()
        newCrops[index] = crop
        photoCrops = newCrops
        val newAngles = photoAngles.toMutableList()
        newAngles[index] = angle
        photoAngles = newAngles
        return null
    }

    /** 发照片。任何一张处理失败都直接失败。 */
    suspend fun sendPhotos() {
        // mapNotNull drops photos that fail preparation or JPEG encoding. The size comparison then
        // turns any drop into a failure, so a partial set is never sent. This relies on photoCrops
        // staying parallel to photos.
        val prepared = photos.indices.mapNotNull { PhotoPreparation.prepared(photos[it], photoCrops[it]) }
        val jpegs = prepared.mapNotNull(PhotoPreparation::jpeg)
        if (jpegs.isEmpty() || jpegs.size != photos.size) {
            phase = Phase.Failed("照片无法读取")
            return
        }
        // Example: text "black tote" with two photos gives "black tote\n附图1：正面\n附图2：侧面". Empty
        // text is filtered out, so a photo-only note starts with the first attachment line.
        val note = (listOf(text.trim()) + photoAngles.mapIndexed { index, angle -> "附图${index + 1}：$angle" }).filter { it.isNotEmpty() }.joinToString("\n")
        val key = selectedTemplateKey.ifEmpty { null }
        // The part library signature is part of the key comparison below.
        val library = PartLibrary.shared.signature
        // The photos and the library signature are compared by content, so the same photos reuse
        // the key and a changed part library forces a new one.
        val id = photoRequest?.takeIf {
            // The text note and template key must also match exactly for the previous key to be
            // reused.
            it.jpegs.size == jpegs.size && it.jpegs.indices.all { i -> it.jpegs[i].contentEquals(jpegs[i]) } && it.note == note && it.templateKey == key && it.library.contentEquals(library)
        }?.key ?: UUID.randomUUID().toString().also { photoRequest = PhotoRequest(jpegs, note, key, library, it) }
        // A fresh handle for each send is stored so that cancelLoading, runInBackground and
        // loadingVisible can reach this task.
        val handle = TaskHandle()
        photoHandle = handle
        val jobKey = id
        // The attachments are decoded from the prepared, cropped JPEGs, not from the original
        // bitmaps. They become proposalPhotos, which the photo texture indices refer to.
        val attachments = jpegs.mapNotNull { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // An empty note is sent as null.
        propose(AnalyticsCreateSource.PHOTO, attachments) { client.interpretPhoto(jpegs, note.ifEmpty { null }, key, jobKey, handle) }
    }

    /** 把一次解读推向提案；等待时展示 loading，失败保留文本、照片与模板供原样重试。 */
    private suspend fun propose(
        source: AnalyticsCreateSource,
        photos: List<Bitmap>,
        call: suspend () -> DesignIntentResponse,
    ) {
        // Resets all proposal-related flags before the call, so an old sketch, apply error or
        // upgrade hint never shows during loading.
        val current = ++generation
        phase = Phase.Loading
        proposalReady = false
        proposalSketch = null
        applyError = null
        suggestsUpgrade = false
        // proposalPhotos is set before the call because present indexes into it for the texture
        // sample.
        proposalPhotos = photos
        val response = try {
            call()
        } catch (failure: DesignIntentFailure) {
            // A stale failure is dropped without touching phase, so a newer request or a manual
            // flow is not overwritten.
            if (current != generation) return
            suggestsUpgrade = failure.isDailyAllowance
            phase = Phase.Failed(failure.displayMessage)
            return
        } catch (_: Throwable) {
            if (current != generation) return
            // 其他异常一律按网络失败展示
            phase = Phase.Failed(DesignIntentFailure.Network.displayMessage)
            return
        }
        // Errors thrown while presenting or previewing are reported the same way as errors from
        // the call itself.
        try {
            if (current != generation) return
            // Clearing both saved requests means a later send with the same inputs gets a new
            // idempotency key.
            request = null
            photoRequest = null
            // While proposalReady is true, the draft and sketch already exist but the phase is
            // still Loading.
            proposalReady = true
            present(response, source)
            // Example: a photo request with readyHoldMs 550 and photoRevealHoldMs 1500 waits 1500
            // ms, and a text request waits 550 ms. A readyHoldMs of 0 skips the photo minimum as
            // well.
            val hold = if (source == AnalyticsCreateSource.PHOTO && readyHoldMs > 0) max(readyHoldMs, photoRevealHoldMs) else readyHoldMs
            // runCatching swallows any exception from delay, including cancellation, so control
            // always reaches the generation check.
            runCatching { delay(hold) }
            // A cancel or manual start during the hold increments generation, so the proposal is
            // not shown.
            if (current != generation) return
            proposalReady = false
            showProposal(response)
        } catch (failure: DesignIntentFailure) {
            if (current != generation) return
            suggestsUpgrade = failure.isDailyAllowance
            phase = Phase.Failed(failure.displayMessage)
        } catch (_: Throwable) {
            if (current != generation) return
            phase = Phase.Failed(DesignIntentFailure.Network.displayMessage)
        }
    }

    private fun present(response: DesignIntentResponse, source: AnalyticsCreateSource) {
        // Typed-but-uncommitted numbers belong to the previous draft's items, so they are
        // discarded.
        pendingNumbers.clear()
        val newDraft = ProposalDraft.of(response)
        // 识别给出可信的重复尺寸且对应照片与裁剪有效时，预先生成照片印花。
        response.proposal.photoTextureSample?.let { sample ->
            if (sample.confidence in 0.8..1.0 && sample.repeatMm.isFinite() && sample.repeatMm > 0 &&
                sample.imageIndex in proposalPhotos.indices && sample.crop.size == 4 && sample.crop[2] > 0) {
                PhotoPreparation.printTexture(proposalPhotos[sample.imageIndex], sample.crop, sample.repeatMm)?.let { texture ->
                    newDraft.photoTexture = texture.data
                    newDraft.photoRepeatMm = texture.repeatMm
                    // The texture is switched on only when printTexture reports it rebuilt;
                    // otherwise it is stored but left off.
                    newDraft.usePhotoTexture = texture.rebuilt
                    newDraft.photoIndex = sample.imageIndex
                    newDraft.photoCrop = sample.crop
                    newDraft.photoMmPerWidth = sample.repeatMm / sample.crop[2]
                }
            }
        }
        draft = newDraft
        // Remembered so that apply can report the creation source once it succeeds.
        this@NewDesignModel.source = source
        proposalSketch = sketch(DesignIntentChannel.commandsIn(newDraft), newDraft)
    }

    private fun showProposal(response: DesignIntentResponse) {
        // The preview uses the same commands as the draft, falling back to a fresh draft built
        // from the response when none exists.
        phase = Phase.Proposal(response)
        val command = DesignIntentChannel.commandsIn(draft ?: ProposalDraft.of(response))
        session.bridge.sendEditorCommand("preview", "design-intent.apply", "new",
            DesignIntentChannel.args(response.proposal.proposalId, command))
    }

    /** 把仍在生成的照片任务转入后台，并离开输入页。 */
    fun runInBackground() {
        // Only a loading request can be moved to the background; in any other phase this does
        // nothing.
        if (phase !is Phase.Loading) return
        // The task goes to TaskCenter before generation is incremented, so it keeps running in the
        // background while this model ignores its result.
        photoHandle?.let { TaskCenter.shared.sendToBackground(it) }
        generation++
        photoHandle = null
        leave()
    }

    /** 取消仍在加载的识别，回到编辑态并保留照片。 */
    fun cancelLoading() {
        if (phase !is Phase.Loading) return
        // The cancel call runs inside a scope coroutine. Text and photos are kept, so the user can
        // edit and resend.
        photoHandle?.id?.let { scope.launch { TaskCenter.shared.cancel(it) } }
        generation++
        photoHandle = null
        proposalReady = false
        phase = Phase.Editing
    }

    /** loading 卡是否可见：可见且仍在加载时标记任务正被观看。 */
    fun loadingVisible(visible: Boolean) {
        // Without a handle this does nothing; watching turns false whenever the card is hidden or
        // loading has ended.
        photoHandle?.watching = visible && phase is Phase.Loading
    }

    /** 提案已展示：把对应任务标记为已读。 */
    fun proposalSeen() {
        photoHandle?.id?.let { TaskCenter.shared.markViewed(it) }
    }

    /** 展示后台任务完成的结果；原图缩略图由 TaskCenter 按任务 id 读出。 */
    fun showResult(item: TaskCenter.Item) {
        // The stored JSONValue is re-encoded to a string and decoded as a DesignIntentResponse. A
        // missing result or any decode error leads to the expired-result message.
        val response = item.result?.let { resultJSON ->
            runCatching {
                BridgeCoding.json.decodeFromString(DesignIntentResponse.serializer(), resultJSON.encodeToString())
            }.getOrNull()
        }
        if (response == null) {
            phase = Phase.Failed("这个结果已失效，请重新识别")
            return
        }
        // Incrementing generation drops any running propose; unlike propose, the result is shown
        // at once, with no ready hold.
        generation++
        photoHandle = null
        proposalReady = false
        applyError = null
        suggestsUpgrade = false
        // The photos come from TaskCenter for this task id, so texture indices refer to the same
        // images that were sent.
        proposalPhotos = TaskCenter.shared.attachmentsOf(item.id)
        mode = if (item.kind == BackgroundTaskKind.DESIGN_PHOTO) Mode.PHOTO else Mode.CHAT
        present(response, if (item.kind == BackgroundTaskKind.DESIGN_PHOTO) AnalyticsCreateSource.PHOTO else AnalyticsCreateSource.TEXT)
        showProposal(response)
    }

    /**
     * 应用当前提案。应用失败时只设 applyError 并回到提案，不把提案擦掉。
     */
    suspend fun applyProposal(standardSize: Boolean = false) {
        // Pending typed numbers are clamped and written first, so they reach the commands.
        commitProposalNumbers()
        val proposal = (phase as? Phase.Proposal)?.response
        if (proposal == null) {
            phase = Phase.Failed("未应用")
            return
        }
        var commands = DesignIntentChannel.commandsIn(draft ?: ProposalDraft.of(proposal))
        // 标准尺寸：去掉形状尺寸的 SetParameter 命令，其余照常应用。
        if (standardSize) commands = commands.filterNot {
            it["kind"]?.stringValue == "SetParameter" && it["commandId"]?.stringValue?.startsWith("cmd_shape_") == true
        }
        if (commands.isEmpty()) {
            phase = Phase.Failed("未应用")
            return
        }
        applyError = null
        val sketch = sketch(commands, draft)
        // apply reports failure by setting Failed; the following line moves that message into
        // applyError and restores the same Proposal, so the draft stays visible.
        apply(commands, proposal.proposal.proposalId, buildSteps(sketch), null, sketch)
        (phase as? Phase.Failed)?.let { applyError = it.message; phase = Phase.Proposal(proposal) }
    }

    /**
     * 从命令里读取包型、部件与整体尺寸，生成构建进度用的草图。
     * 草稿启用照片印花时带上印花底图与重复尺寸。
     */
    fun sketch(commands: List<JSONValue>, draft: ProposalDraft?): BagSketch? {
        // Returns null unless there is an ApplyBaseTemplate command with arguments.
        val template = commands.firstOrNull { it["kind"]?.stringValue == "ApplyBaseTemplate" } ?: return null
        val arguments = template["arguments"] ?: return null
        val templateKey = arguments["templateKey"]?.stringValue
        val recipe = arguments["recipe"]
        // Parts are read from arguments.parts, falling back to recipe.parts; entries that are not
        // strings are dropped.
        val parts = ((arguments["parts"] ?: recipe?.get("parts")) as? JSONValue.Arr)?.value?.mapNotNull(JSONValue::stringValue) ?: emptyList()
        val body = recipe?.get("body")
        val kind = BagSketch.kind(templateKey, recipe)
        // The title comes from the catalog entry for the key, then the recipe's name, then the
        // kind's own title.
        val title = bagTypes.firstOrNull { it.key == templateKey }?.title
            ?: recipe?.get("name")?.stringValue ?: kind.title
        val texture = if (draft != null && draft.usePhotoTexture) draft.photoTexture else null
        // Null when there is no draft, as on the form path; each label prefers the chosen
        // variant's title, then BagSketch.partNames, then the raw part id.
        val partLabels = draft?.let { parts.map { part -> it.partVariants[part]?.title ?: BagSketch.partNames[part] ?: part } }
        // Reads arguments.value of the command whose id is "cmd_shape_<key>". When standardSize
        // has removed those commands, the recipe body's width and height are used instead.
        fun shape(key: String): Double? {
            val id = "cmd_shape_$key"
            return commands.firstOrNull { it["commandId"]?.stringValue == id }?.get("arguments")?.get("value")?.doubleValue
        }
        return BagSketch(
            kind,
            title,
            parts,
            partLabels,
            shape("width") ?: body?.get("width")?.doubleValue,
            shape("height") ?: body?.get("height")?.doubleValue,
            arguments["exteriorColor"]?.stringValue,
            texture,
            if (texture != null) draft?.photoRepeatMm else null,
        )
    }

    /** 把提案里的包型参数填进参数表单，转入对话模式。 */
    fun fillFormFromProposal() {
        commitProposalNumbers()
        val proposal = phase as? Phase.Proposal ?: return
        val arguments = (DesignIntentChannel.commandsIn(draft ?: ProposalDraft.of(proposal.response))
            .firstOrNull { it["kind"]?.stringValue == "ApplyBaseTemplate" }?.get("arguments") as? JSONValue.Obj)?.value
        // Only when the form accepts the arguments are the draft and photos discarded; otherwise
        // the proposal is replaced by a failure.
        if (arguments != null && form.adopt(arguments)) {
            draft = null
            pendingNumbers.clear()
            photos = emptyList()
            photoCrops = emptyList()
            photoAngles = emptyList()
            proposalPhotos = emptyList()
            phase = Phase.Editing
            guide.review()
            mode = Mode.CHAT
        } else phase = Phase.Failed("照片里没有认出包型")
    }

    /**
     * 提交命令后轮询编辑器状态：状态版本更新且为 applied 即算成功并进入编辑器；
     * not-applied 或超时则失败。
     */
    suspend fun apply(commands: List<JSONValue>, proposalId: String, steps: List<String>, projectIntent: JSONValue?, sketch: BagSketch? = null) {
        // The state version before the commit, or -1 when there is no editor state, in which case
        // any version of 0 or above counts as new.
        val baseline = session.editorState?.stateVersion ?: -1
        // Progress is shown before the commit so the card appears immediately; every failure path
        // sets it back to null.
        building = BuildProgress(steps, sketch)
        try {
            val args = DesignIntentChannel.args(proposalId, commands).toMutableMap()
            if (projectIntent != null) args["projectIntent"] = projectIntent
            session.bridge.commitEditorCommand("design-intent.apply", "new", args)
        } catch (_: Throwable) {
            building = null; phase = Phase.Failed("未应用"); return
        }
        var waitedTicks = 0
        // 200 polls of at least 50 ms each gives a timeout of roughly 10 seconds.
        while (waitedTicks < 200) { // 最多轮询 200 次，每次间隔 50ms
            val state = session.editorState
            // The status is read only once the version has moved past the baseline, so a result
            // left from an earlier apply is never mistaken for this one.
            val status = if ((state?.stateVersion ?: -1) > baseline) DesignIntentChannel.statusIn(state) else null
            when (status) {
                "applied" -> {
                    text = ""
                    draft = null
                    pendingNumbers.clear()
                    photos = emptyList()
                    photoCrops = emptyList()
                    photoAngles = emptyList()
                    proposalPhotos = emptyList()
                    proposalSketch = null
                    phase = Phase.Editing; mode = null
                    // Progress is kept with applied set instead of being cleared: the card can
                    // finish, and generateFromForm reads this flag.
                    building?.let { building = it.copy(applied = true) }
                    // The source is the one recorded by present, or the one set by
                    // generateFromForm.
                    AnalyticsRecorder.shared?.projectCreated(source)
                    onOpenEditor()
                    return
                }
                "not-applied" -> {
                    building = null
                    // Falls back to the generic message when the editor gives no detail.
                    val detail = DesignIntentChannel.detailIn(session.editorState)?.let { DesignIntentChannel.failureMessage(it) }
                    phase = Phase.Failed(detail ?: "未应用"); return
                }
                else -> { delay(50); waitedTicks++ }
            }
        }
        // Timeout: the status never changed to applied or not-applied.
        building = null; phase = Phase.Failed("未应用")
    }

    /** 按表单生成命令，走同一条 apply。 */
    suspend fun generateFromForm() {
        // Null means no bag type is chosen; otherwise the result pairs the commands with the
        // project intent passed to apply.
        val resolved = form.commands(bagTypes)
        if (resolved == null) { phase = Phase.Failed("先选一个包型"); return }
        source = AnalyticsCreateSource.TEXT
        val sketch = sketch(resolved.first, null)
        // Produces an id such as "prp_form_1a2b3c4d" from the first eight characters of a random
        // UUID.
        apply(resolved.first, "prp_form_${UUID.randomUUID().toString().take(8).lowercase()}",
            buildSteps(sketch), resolved.second, sketch)
        // apply returns nothing, so success is detected through building.applied; the guide is
        // reset only then.
        building?.let { if (it.applied) guide.reset() }
    }

    /** 进度卡"载入 3D 画布"完成后调用，标记已载入。 */
    fun markBuilt() {
        building?.let { building = it.copy(finished = true) }
    }

    /** 清除构建进度。不动 phase。 */
    fun clearBuilding() {
        building = null
    }

    /** 构建进度的步骤：包型与尺寸 → 部件 → 材质（或照片印花）与配色 → 载入。 */
    private fun buildSteps(sketch: BagSketch?): List<String> = buildList {
        // Four steps when the sketch has a parts step, otherwise three. Without a sketch, the
        // first step is the generic shape label and the third is the material step.
        add(sketch?.shapeStep ?: "包型与尺寸")
        sketch?.partsStep?.let { add(it) }
        add(if (sketch?.texture != null) "照片印花与配色" else "材质与配色")
        add("载入 3D 画布")
    }

    /** 切换提案项；选中时取消与其部件冲突的其他项。 */
    fun toggleProposalItem(itemId: String) {
        // Conflicts are resolved only when an item is selected; deselecting never reselects the
        // items it had turned off.
        val current = draft ?: return
        val items = current.items
        val index = items.indexOfFirst { it.id == itemId }
        if (index < 0) return
        items[index].selected = !items[index].selected
        if (items[index].selected) {
            items[index].item.part?.let { part ->
                val conflicts = DesignIntentChannel.conflictsOf(part)
                for (item in items.indices) {
                    if (items[item].id == itemId) continue
                    // Items without a part are compared as "", so a conflict set containing ""
                    // would also clear them.
                    if (conflicts.contains(items[item].item.part ?: "")) items[item].selected = false
                }
            }
        }
        draft = current
    }

    /** 在草稿内为部件换一个变体，并取消与之冲突的项。 */
    fun choosePartVariant(variant: PartVariant) {
        val current = draft ?: return
        val items = current.items
        // The item is matched by recipePart, while partVariants and resolvedParts are keyed by
        // variant.part.
        val itemIndex = items.indexOfFirst { it.item.part == variant.recipePart }
        if (itemIndex < 0) return
        val conflicts = DesignIntentChannel.conflictsOf(variant.recipePart)
        for (index in items.indices) {
            if (index == itemIndex) continue
            if (conflicts.contains(items[index].item.part ?: "")) items[index].selected = false
        }
        items[itemIndex].selected = true
        // Choosing a flap variant removes any flap-button variant and its resolved mark before the
        // new variant is recorded.
        if (variant.part == "flap") {
            current.partVariants = current.partVariants - "flap-button"
            current.resolvedParts = current.resolvedParts - "flap-button"
        }
        current.partVariants = current.partVariants + (variant.part to variant)
        current.resolvedParts = current.resolvedParts + variant.part
        // The variant's button parameter becomes the item value only when its recipePart is
        // "flap".
        variant.parameters["button"]?.takeIf { variant.recipePart == "flap" }?.let { items[itemIndex].value = it }
        draft = current
    }

    /** 数字项的显示文本：正在键入时显示原文，否则显示当前值。 */
    fun proposalNumberText(item: ProposalItemDraft): String =
        pendingNumbers[item.id] ?: formatNumber(item.value)

    /** 键入即写回：保存原文，能解析成数字就立即更新草稿（不钳位）。 */
    fun setProposalNumberText(item: ProposalItemDraft, text: String) {
        // Text such as "-" or "" stays as raw text only, while "12." parses and updates the draft
        // immediately.
        pendingNumbers[item.id] = text
        text.toDoubleOrNull()?.let { setProposalNumber(item.id, it) }
    }

    /** 失焦时按范围钳位并提交；解析不出就丢弃键入的原文。 */
    fun commitProposalNumber(itemId: String) {
        // Example: minimum 10, maximum 60 and typed "75" commit 60. Unparseable text is discarded,
        // and the item keeps its last parsed value.
        val item = draft?.items?.firstOrNull { it.id == itemId }
        val parsed = pendingNumbers[itemId]?.trim()?.toDoubleOrNull()
        if (item == null || parsed == null) { pendingNumbers.remove(itemId); return }
        var value: Double = parsed
        item.item.edit?.minimum?.let { if (it > value) value = it }
        item.item.edit?.maximum?.let { if (it < value) value = it }
        setProposalNumber(itemId, value)
        pendingNumbers.remove(itemId)
    }

    /** 提交前把所有尚未提交的数字输入按范围钳位写入。 */
    private fun commitProposalNumbers() {
        // The keys are copied first because commitProposalNumber removes entries while this loop
        // runs.
        for (id in pendingNumbers.keys.toList()) commitProposalNumber(id)
    }

    private fun setProposalNumber(itemId: String, value: Double) {
        val current = draft ?: return
        val items = current.items
        val index = items.indexOfFirst { it.id == itemId }
        // The range check rejects NaN and both infinities.
        if (index < 0 || value !in -Double.MAX_VALUE..Double.MAX_VALUE) return
        // Whole values are stored as Int64, so 30.0 becomes Int64(30) and 30.5 stays Double64.
        // Values beyond the Int range become Double64 because roundToInt saturates.
        items[index].value = if (value == value.roundToInt().toDouble()) JSONValue.Int64(value.roundToInt().toLong()) else JSONValue.Double64(value)
        // Editing a value also selects its item.
        items[index].selected = true
        draft = current
    }

    /** 选项项写入所选值。 */
    fun setProposalChoice(itemId: String, option: String) = setProposalValue(itemId, JSONValue.Str(option))

    /** 开关照片印花；没有印花底图时始终关闭。 */
    fun setPhotoTextureUse(enabled: Boolean) {
        val current = draft ?: return
        // Switching on without a stored texture leaves the texture off.
        current.usePhotoTexture = enabled && current.photoTexture != null
        draft = current
    }

    /** 设置照片印花的重复尺寸，限制在 [4, 100]mm；非有限值忽略。 */
    fun setPhotoRepeat(value: Double) {
        val current = draft ?: return
        if (value !in -Double.MAX_VALUE..Double.MAX_VALUE) return
        // NaN and infinities are ignored above; 2 becomes 4 and 150 becomes 100.
        current.photoRepeatMm = value.coerceIn(4.0, 100.0)
        draft = current
    }

    /**
     * 用户重新选取照片印花区域并重新生成印花；失败时返回错误文案。
     * 没有识别给出的比例时，按包身宽度（缺省 250mm）占正面 0.8 估算。
     */
    fun setPhotoTexture(index: Int, crop: List<Double>): String? {
        val current = draft ?: return null
        // The scale is in mm per full image width. Example: with no recognized scale and a 200 mm
        // body, it is 250 mm, and with no body width it is 312.5 mm; a crop width of 0.2 then
        // gives a 62.5 mm repeat.
        val scale = current.photoMmPerWidth ?: ((current.bodyWidthMm ?: 250.0) / 0.8)
        // photoMmPerWidth is not updated here, so later crops keep using the same scale.
        if (index !in proposalPhotos.indices || crop.size != 4) return "请选择清晰、接近方形的布料区域"
        val texture = PhotoPreparation.printTexture(proposalPhotos[index], crop, crop[2] * scale) ?: return "请选择清晰、接近方形的布料区域"
        current.photoTexture = texture.data
        current.photoRepeatMm = texture.repeatMm
        current.usePhotoTexture = true
        current.photoIndex = index
        current.photoCrop = crop
        draft = current
        return null
    }

    /** 颜色项写成 #RRGGBB。 */
    fun setProposalColor(itemId: String, argb: Int) = setProposalValue(itemId, JSONValue.Str(hexString(argb)))

    /**
     * An unknown id is ignored; writing a value also selects its item.
     */
    private fun setProposalValue(itemId: String, value: JSONValue) {
        val current = draft ?: return
        val items = current.items
        val index = items.indexOfFirst { it.id == itemId }
        if (index < 0) return
        items[index].value = value
        items[index].selected = true
        draft = current
    }

    /** 切换包型：写入它的配方，并按配方的部件重设各部件项的选择。 */
    fun setProposalTemplate(itemId: String, key: String) {
        val current = draft ?: return
        val items = current.items
        val index = items.indexOfFirst { it.id == itemId }
        if (index < 0) return
        // An unknown key, or a catalog entry without a recipe, leaves the draft unchanged.
        val choice = bagTypes.firstOrNull { it.key == key } ?: return
        val recipe = choice.recipe ?: return
        items[index].value = JSONValue.Str(key)
        items[index].recipe = recipe
        current.partVariants = emptyMap()  // 换包型后清空部件变体与已处置部件
        current.resolvedParts = emptySet()
        val parts = (recipe["parts"] as? JSONValue.Arr)?.value?.mapNotNull(JSONValue::stringValue)?.toSet() ?: emptySet()
        val button = recipe["partParameters"]?.get("flap")?.get("button")
        for (item in items.indices) {
            // Each part item is selected only if the new recipe lists its part; this overrides
            // earlier toggles.
            if (items[item].item.isPart) items[item].selected = parts.contains(items[item].item.part ?: "")
            // The flap item takes the recipe's flap button value when the recipe provides one.
            if (items[item].item.part == "flap" && button != null) items[item].value = button
        }
        draft = current
    }

    /** 最近项目：引擎项目清单里 updatedAt 最新的一条。 */
    val recentProject: ProjectLifecycleProject?
        get() = session.editorState?.projectLifecycle?.projects?.maxByOrNull { it.updatedAt }

    val isReady: Boolean get() = session.status is EngineSession.Status.Ready

    val account get() = session.account
    val cloudSync get() = session.sync
    val membership get() = session.membership

    val shapeTemplates: List<ShapeTemplateSummary>
        get() = session.editorState?.projectLifecycle?.templates ?: emptyList()

    val templateShortcuts get() = session.templateShortcuts

    fun createCustomShape(template: ShapeTemplateSummary) {
        // Runs without waiting; success and errors are handled inside session.
        scope.launch { session.createCustomShape(template.templateId, template.name) }
    }

    /** 新建空白设计并进入画布。 */
    fun createBlank() {
        // The route changes and the creation is recorded only if sendLifecycle left no
        // lifecycleError.
        scope.launch {
            session.sendLifecycle("new", mapOf("template" to "blank", "name" to "未命名设计"))
            if (session.lifecycleError != null) return@launch
            AnalyticsRecorder.shared?.projectCreated(AnalyticsCreateSource.BLANK)
            session.route = AppRoute.AUTO
        }
    }

    /** 打开最近项目并进入画布。 */
    fun continueRecent() {
        // Does nothing when there is no recent project; on an open error the route stays
        // unchanged.
        val project = recentProject ?: return
        scope.launch {
            session.sendLifecycle("open", mapOf("projectId" to project.projectId))
            if (session.lifecycleError == null) session.route = AppRoute.AUTO
        }
    }

    fun showProjects() { session.route = AppRoute.PROJECTS }
    fun showContent() { session.route = AppRoute.CONTENT }
}
