/*
 * Runs the artwork editor panel in one of three modes, chosen by which private constructor
 * argument is non-null: a live engine session, a loopback mock, or a fixed state. Reads of state
 * and operations check fixedState, then the mock, then the session, so each read sees current
 * panel data. Edits go through send for previews and one-way verbs, commit for changes whose
 * errors arrive later in lastError, and sendRequest for the awaited import; in mock mode all three
 * apply the command at once through applyMock. importArtwork chains upload preparation, the import
 * request, polling for the staged draft, local file staging and optional auto-placement. lastError
 * and importing are Compose state read by the UI.
 */
package xin.dwy520ryj.bagdesign.artwork

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.ArtworkPanelMock
import xin.dwy520ryj.bagdesign.bridge.loopback.LoopbackUnityHost
import xin.dwy520ryj.bagdesign.shell.DisplayName

/** 图片编辑器的操作与预览。后端
 *
 * * [EngineSession]：状态来自 [EngineSession.editorState]，命令经 bridge 发出；
 *   未指定目标的命令作用于当前选中项。 * [ArtworkPanelMock]：loopback 预览与测试。
 * * 固定 state：总返回同一份状态。 */
public class LogoEditorModel private constructor(
    /** 非空即 live engine 模式。 */
    private val session: EngineSession?,
    /** 非空即 loopback 模式。 */
    private val mock: ArtworkPanelMock?,
    /** 非空时总返回同一份 state。 */
    private val fixedState: ArtworkPanelState?,
    private val fixedOperations: Set<String>?,

    /** 没有选中区域时放图使用的目标。 */
    private val loopbackTarget: LoopbackTarget?,

    private val fileStore: ArtworkFileStore,
) {
    /** loopback 模式下的默认放图目标；[id] 为 `componentId#regionKey`。 */
    public data class LoopbackTarget(
        val componentId: String = "cmp_J4DB6805F016GDQCCXD5WK36G0",
        val regionKey: String = "region.front.logo-safe",
    ) {
        /**
         * Joins the two keys with '#'; for example, componentId cmp_a with regionKey r gives
         * cmp_a#r.
         */
        val id: String
            get() = "${componentId}#${regionKey}"
    }

    /**
     * Live mode. When no target is given and the session's host is a LoopbackUnityHost, the
     * default LoopbackTarget is used, so imports can be placed with nothing selected.
     */
    public constructor(
        session: EngineSession,
        loopbackTarget: LoopbackTarget? = null,
        fileStore: ArtworkFileStore = ArtworkFileStore(session.context),
    ) : this(
        session,
        null,
        null,
        null,
        loopbackTarget ?: if (session.host is LoopbackUnityHost) LoopbackTarget() else null,
        fileStore,
    )

    /**
     * Loopback mode. It calls refreshState right away, so the mock gets the default target before
     * any other command.
     */
    public constructor(
        mock: ArtworkPanelMock,
        target: LoopbackTarget = LoopbackTarget(),
        fileStore: ArtworkFileStore,
    ) : this(null, mock, null, null, target, fileStore) {
        refreshState()
    }

    /**
     * Fixed mode. With no session and no mock, send and commit do nothing and sendRequest returns
     * false; with operations null, the operations set is empty and canRun is always false.
     */
    public constructor(
        fixedState: ArtworkPanelState,
        operations: Set<String>? = null,
        fileStore: ArtworkFileStore,
    ) : this(null, null, fixedState, operations, null, fileStore)

    /** 当前的图片面板状态；无数据返回 `null`。live 取自 [EngineSession.editorState]
     * 中本通道的参数。 */
    public val state: ArtworkPanelState?
        get() =
            fixedState
                ?: mock?.let { ArtworkPanelState.of(it.state) }
                ?: session
                    ?.editorState
                    ?.parameters
                    ?.get(ArtworkCommands.channel)
                    ?.let(ArtworkPanelState::of)

    /** 可执行的操作。mock 读其 operations；live 读 `availableOperations`。 */
    public val operations: Set<String>
        get() =
            fixedOperations
                ?: mock?.operations
                    ?.toSet()
                ?: (session?.editorState?.availableOperations ?: emptyList()).toSet()

    /** 操作 `channel.op` 当前是否可用。 */
    public fun canRun(op: String): Boolean = "${ArtworkCommands.channel}.$op" in operations

    /** loopback 模式下若尚无目标，就把默认目标设上。 */
    public fun refreshState() {
        // A null state also counts as having no target, so the target is sent then too.
        if (loopbackTarget != null && state?.target == null) {
            // Addresses the target by its id instead of the selected treatment.
            send(verb = "artwork", subject = loopbackTarget.id, args = ArtworkCommands.setTarget)
        }
    }

    /** 切换预设档位。 */
    public fun setProfile(profile: String) {
        send(verb = "artwork", args = ArtworkCommands.setProfile(profile))
    }

    /** 选中处理项。 */
    public fun select(item: ArtworkPanelState.Item) {
        // The treatment id is passed as the subject, so send does not fall back to the current
        // selection.
        send(verb = "select", subject = item.treatmentId, args = null)
    }

    /** 撤销选中。 */
    public fun deselect() {
        // The subject is non-null, so send does not substitute the selected treatment id.
        send(verb = "select", subject = "", args = null)
    }

    /** 导入图片：生成上传数据，请求 engine 导入，等草稿出现后写入本地文件，
     * 没有选中项且有目标时自动放置。 */
    public suspend fun importArtwork(
        data: ByteArray,
        fileName: String,
        origin: String,
    ) {
        // Set before the upload is prepared; each early return below clears it again.
        importing = true
        val upload =
            try {
                ArtworkUpload.make(data, fileName, origin)
            } catch (error: ArtworkUpload.Failure) {
                importing = false
                lastError = describe(error)
                return
            } catch (t: Throwable) {
                importing = false
                lastError = DisplayName.error(t.toString())
                return
            }

        try {
            val args =
                ArtworkCommands.importArtwork(
                    mimeType = upload.mimeType,
                    contentHash = upload.contentHash,
                    pixelSize = upload.pixelSize,
                    svg = upload.svgText,
                    hasAlpha = upload.hasAlpha,
                    colorProfile = upload.colorProfile,
                    origin = origin,
                    fileName = fileName,
                    createdAt = isoNow(),
                )
            // sendRequest has already written lastError on failure, so only the flag is reset
            // here.
            if (!sendRequest(verb = "artwork", args = args)) {
                importing = false
                return
            }

            // The key is derived from the same content hash the engine receives, so the new draft
            // can be found in state.staged.
            val staged = waitForStaged(artworkKeyFor(upload.contentHash))
            if (staged == null) {
                lastError = "导入后没有拿到作品草稿"
                importing = false
                return
            }
            // The returned warnings are reported only after placement, below; in mock mode the
            // context is null.
            val warnings = fileStore.stage(upload, staged, session?.context)

            // Auto-placement happens only when nothing is selected, so an existing selection is
            // never placed over.
            if (state?.selected == null &&
                (state?.target != null || loopbackTarget != null)
            ) {
                // With no state target, accepts is empty and autoPlaceMode yields "logo".
                autoPlaceMode(state?.target?.accepts ?: emptyList())?.let { mode ->
                    place(staged, mode)
                }
            }
            if (warnings.isNotEmpty()) {
                // A successful placement commit clears lastError, so the warning is written once
                // pending commits have finished, unless one of them left an error.
                scope.coroutineContext[Job]?.children?.forEach { it.join() }
                if (lastError == null) {
                    lastError = "预览图生成失败：${warnings.joinToString(", ")}"
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's scope is cancelled as well; finally still
            // clears importing.
            throw e
        } catch (t: Throwable) {
            lastError = DisplayName.error(t.toString())
        } finally {
            importing = false
        }
    }

    /** 把草稿放进当前区域；没有区域时用 loopback 目标。 */
    public fun place(
        staged: ArtworkPanelState.Staged,
        editMode: String = "logo",
    ) {
        // Target precedence is the state's current target, then the loopback target; with neither,
        // an error is shown and nothing is committed.
        val targetId =
            state?.target?.id ?: loopbackTarget?.id ?: run {
                lastError = "先在画布上点选要放的区域"
                return
            }
        commit(
            args = ArtworkCommands.place(artworkKey = staged.artworkKey, editMode = editMode),
            subject = targetId,
        )
    }

    /** 用草稿替换选中的处理项。 */
    public fun replaceSelected(withStaged: ArtworkPanelState.Staged) {
        // No subject is given, so commit targets the selected treatment, or null when nothing is
        // selected.
        commit(args = ArtworkCommands.replace(artworkKey = withStaged.artworkKey))
    }

    /** 删除当前处理实例。 */
    public fun removeSelected() {
        commit(args = ArtworkCommands.remove)
    }

    public fun setMode(mode: String) {
        // Passed to the engine unchecked, like setAnchor.
        commit(args = ArtworkCommands.setMode(mode))
    }

    public fun setAnchor(anchor: String) {
        commit(args = ArtworkCommands.setAnchor(anchor))
    }

    /** 沿指定轴居中。 */
    public fun center(axis: String) {
        commit(args = ArtworkCommands.center(axis))
    }

    /** 贴齐指定边。 */
    public fun edgeAlign(edge: String) {
        commit(args = ArtworkCommands.edgeAlign(edge = edge))
    }

    /** 锁定或解锁宽高比。 */
    public fun setAspectLock(locked: Boolean) {
        commit(args = ArtworkCommands.setAspectLock(locked))
    }

    /** 接受当前警告。 */
    public fun acceptWarnings() {
        commit(args = ArtworkCommands.acceptWarnings)
    }

    // ---- 数值输入：解析失败时不发送，返回 false -------------------------

    /** 宽(mm) を committed にする。 */
    public fun setWidthMm(text: String): Boolean {
        // Only the width is sent; the height argument keeps its default in
        // ArtworkCommands.setSizeMm.
        val v = parseMm(text) ?: return false
        commit(args = ArtworkCommands.setSizeMm(widthMm = v))
        return true
    }

    /** 高(mm) を committed にする。 */
    public fun setHeightMm(text: String): Boolean {
        val v = parseMm(text) ?: return false
        // Width comes from the selection; for example, sizeMm [40, 20] with "30" sends width 40,
        // height 30, and with nothing selected it sends 30 by 30.
        commit(
            args =
                ArtworkCommands.setSizeMm(
                    widthMm = state?.selected?.sizeMm?.firstOrNull() ?: v,
                    heightMm = v,
                ),
        )
        return true
    }

    /** 中心 mm 1 格の単独提交；もう一方は現値を保つ。 */
    public fun setCenterMm(
        x: String? = null,
        y: String? = null,
    ): Boolean {
        // Without a selection it starts from [0, 0]; for example, current [10, 5] with x = "12"
        // commits [12, 5].
        val current = state?.selected?.centerMm ?: listOf(0.0, 0.0)
        val next = current.toMutableList()
        if (x != null) {
            val v = parseMm(x) ?: return false
            // Refuses to send when the current center lacks exactly two values.
            if (next.size != 2) return false
            next[0] = v
        }
        if (y != null) {
            val v = parseMm(y) ?: return false
            if (next.size != 2) return false
            next[1] = v
        }
        // With both x and y null, the unchanged center is committed.
        commit(args = ArtworkCommands.moveTo(next))
        return true
    }

    public fun setRotationDeg(text: String): Boolean {
        // Reuses parseMm, so the trimming, comma and finite-value rules apply to degrees too.
        val v = parseMm(text) ?: return false
        commit(args = ArtworkCommands.rotateTo(v))
        return true
    }

    /** 按增量旋转。 */
    public fun rotateBy(deg: Double) {
        commit(args = ArtworkCommands.rotateBy(deg))
    }

    /** 移到推荐中心。 */
    public fun moveToSuggestedCenter() {
        state?.selected?.suggestedCenterMm?.let {
            // Skipped when there is no selection or the suggestion lacks two values.
            if (it.size == 2) commit(args = ArtworkCommands.moveTo(it))
        }
    }

    // ---- 手势：以 verb=`preview` 发送，[endGesture] 提交 -------------------

    /** 拖动中的位置预览。 */
    public fun previewMove(centerMm: List<Double>) {
        // Preview verbs go through send, so live errors are not written to lastError; endGesture
        // commits the result.
        send(verb = "preview", args = ArtworkCommands.moveTo(centerMm))
    }

    /** 尺寸预览。 */
    public fun previewSize(
        widthMm: Double,
        heightMm: Double? = null,
    ) {
        send(verb = "preview", args = ArtworkCommands.setSizeMm(widthMm, heightMm))
    }

    /** 缩放因子预览。 */
    public fun previewScale(factor: Double) {
        send(verb = "preview", args = ArtworkCommands.scale(factor))
    }

    /** 裁切预览。 */
    public fun previewCrop(crop: List<Double>) {
        send(verb = "preview", args = ArtworkCommands.setCrop(crop))
    }

    /** 结束手势；[confirm] 原样交给 engine。 */
    public fun endGesture(confirm: Boolean? = null) {
        // Sent as a commit, so success clears lastError.
        commit(args = ArtworkCommands.endGesture(confirm))
    }

    /** 取消当前预览。 */
    public fun cancelPreview() {
        // Targets the selected treatment, because the subject is left null.
        send(verb = "cancelPreview", args = null)
    }

    // ---- engine 通路 ---------------------------------------------------------

    private var sequence: Long = 0

    /**
     * SupervisorJob keeps one failed commit from cancelling the others, and the Main dispatcher
     * keeps lastError writes on the UI thread; importArtwork joins this job's children.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Fire-and-forget: in live mode no result or error is observed here.
     */
    private fun send(
        verb: String,
        subject: String? = null,
        args: Map<String, JSONValue>?,
    ) {
        // Without an explicit subject, the command targets the selected treatment, or null when
        // nothing is selected.
        val resolved = subject ?: state?.selected?.treatmentId
        mock?.let {
            applyMock(phase = verb, args = args, subject = resolved)
            return
        }
        session?.bridge?.sendEditorCommand(
            verb = verb,
            channel = ArtworkCommands.channel,
            target = resolved,
            args = args,
        )
    }

    /**
     * In live mode it returns at once and the bridge call runs in scope; success clears lastError
     * and a failure overwrites it.
     */
    private fun commit(
        args: Map<String, JSONValue>?,
        subject: String? = null,
    ) {
        val resolved = subject ?: state?.selected?.treatmentId
        mock?.let {
            applyMock(phase = "commit", args = args, subject = resolved)
            return
        }
        // Fixed mode has no session, so the commit is dropped.
        val session = this.session ?: return
        scope.launch {
            try {
                session.bridge.commitEditorCommand(
                    channel = ArtworkCommands.channel,
                    target = resolved,
                    args = args,
                )
                lastError = null
            } catch (error: BridgeError) {
                lastError = DisplayName.error(error.message)
            } catch (t: Throwable) {
                lastError = DisplayName.error(t.toString())
            }
        }
    }

    /**
     * Unlike send and commit, the subject is passed as given, with no fallback to the selection.
     */
    private suspend fun sendRequest(
        verb: String,
        subject: String? = null,
        args: Map<String, JSONValue>?,
    ): Boolean {
        mock?.let {
            applyMock(phase = verb, args = args, subject = subject)
            // Succeeds exactly when applyMock has just left lastError null.
            return lastError == null
        }
        val session = this.session ?: return false
        return try {
            session.bridge.requestEditorCommand(
                verb = verb,
                channel = ArtworkCommands.channel,
                target = subject,
                args = args,
            )
            lastError = null
            true
        } catch (error: BridgeError) {
            lastError = DisplayName.error(error.message)
            false
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            lastError = DisplayName.error(t.toString())
            false
        }
    }

    /**
     * Polls up to 100 times 10 ms apart, at least about one second in total, before giving up with
     * null.
     */
    private suspend fun waitForStaged(artworkKey: String): ArtworkPanelState.Staged? {
        repeat(100) {
            // Re-reads state on each pass, so new engine or mock data is seen.
            state?.staged?.firstOrNull { it.artworkKey == artworkKey }?.let { return it }
            delay(10)
        }
        return null
    }

    private fun applyMock(
        phase: String,
        args: Map<String, JSONValue>?,
        subject: String?,
    ) {
        val m = mock ?: return
        // Each mock command gets the next number, starting at 1.
        sequence += 1
        val verdict = m.apply(
            command = EditorCommandPayload(
                verb = phase,
                channel = ArtworkCommands.channel,
                target = subject,
                sequence = sequence,
                args = args,
            ),
        )
        // Each mock command overwrites lastError: a null verdict clears it, any other verdict is
        // shown.
        lastError = verdict?.let(DisplayName::error)
    }

    // ---- UI 状态 -------------------------------------------------------------

    public var lastError: String? by mutableStateOf(null)

    /**
     * Compose state; true from the start of importArtwork until it returns or throws.
     */
    public var importing: Boolean by mutableStateOf(false)

    public companion object {
        /** 区域不限制或接受 `logo` 时返回 `logo`，否则返回 null。 */
        public fun autoPlaceMode(accepts: List<String>): String? =
            if (accepts.isEmpty() || accepts.contains("logo")) "logo" else null

        /** 去掉 hash 的 7 字符前缀后取前 16 个字符作为 key。 */
        public fun artworkKeyFor(contentHash: String): String =
            "asset.artwork.${contentHash.drop("sha256:".length).take(16)}"

        /** 把输入解析成 mm；可带 `mm` 后缀，逗号当小数点，非有限值返回 null。 */
        public fun parseMm(text: String): Double? = text
            .trim()
            .replace(Regex("(?i)mm"), "")
            .trim()
            .replace(",", ".")
            .toDoubleOrNull()
            ?.takeIf { it.isFinite() }

        // The when covers every Failure case, so it needs no else branch.
        private fun describe(error: ArtworkUpload.Failure): String = when (error) {
            is ArtworkUpload.Failure.Unsupported ->
                "不支持这种文件（PNG、JPEG、HEIC、WebP 或 SVG）：${error.what}"

            ArtworkUpload.Failure.UnreadableImage -> "读不出图片尺寸"
            ArtworkUpload.Failure.UnreadableSvg -> "SVG 文件读不出来"
        }

        // Builds a new formatter for each call and formats the current instant in UTC, with
        // milliseconds and a literal Z.
        private fun isoNow(): String {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date())
        }
    }
}
