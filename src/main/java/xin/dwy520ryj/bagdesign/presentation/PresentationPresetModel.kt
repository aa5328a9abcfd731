/*
 * Holds Compose-observable state for a presentation panel and turns panel actions into editor
 * commands on the presentation channel. One of three constructors picks the backing: a live
 * EngineSession, a PresentationPanelMock, or a fixed state with a fixed operation list. The
 * `state` getter and `dispatch` check these backings in that order. With a session, each command
 * is sent on a main-thread coroutine and busy flags are cleared when it finishes. With a mock, the
 * command is applied at once, and with fixed state only the flags are reset. Video output takes
 * two steps: `exportTurntable` asks the engine to render frames, then `encodeVideoIfNeeded`
 * encodes those frames locally once per result key.
 */
package xin.dwy520ryj.bagdesign.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.aiimage.AIImageModel
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.app.ShareCenterRequest
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.PresentationPanelMock
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.shell.DisplayName

class PresentationPresetModel {
    /**
     * Set from a failed bridge call or from the mock's apply result, and cleared after each
     * successful session command.
     */
    var lastError by mutableStateOf<String?>(null)
    /**
     * Blocks a second view-set export while one is in flight. On the session path it is cleared
     * only when the dispatched args carry action "exportViewSet".
     */
    var exporting by mutableStateOf(false)
    var requestingVideo by mutableStateOf(false)
    /**
     * Null when no encode is running. Otherwise it holds the encoder's progress, starting at 0.0.
     */
    var videoEncoding by mutableStateOf<Double?>(null)
        private set
    var videoError by mutableStateOf<String?>(null)
        private set
    /**
     * Key of the latest result whose movie is known to exist, either encoded here or found already
     * on disk.
     */
    var encodedKey by mutableStateOf<String?>(null)
        private set

    /**
     * True from sending the open command until it completes, so repeated `openIfNeeded` calls
     * don't stack opens.
     */
    internal var opening = false
    private val session: EngineSession?
    private val mock: PresentationPanelMock?
    private val fixedState: PresentationPanelState?
    private val fixedOperations: List<String>
    private var pendingDemo: String?
    private var encodingKey: String? = null
    /**
     * Per-instance counter used as the mock payload sequence. The first command gets 1.
     */
    private var sequence = 0L
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the Main dispatcher
     * keeps the state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    constructor(session: EngineSession) {
        this.session = session
        this.mock = null
        this.fixedState = null
        this.fixedOperations = emptyList()
        this.pendingDemo = null
    }

    constructor(mock: PresentationPanelMock) {
        this.session = null
        this.mock = mock
        this.fixedState = null
        this.fixedOperations = emptyList()
        this.pendingDemo = null
    }

    constructor(
        fixedState: PresentationPanelState,
        operations: List<String> = screenshotOperations,
    ) {
        this.session = null
        this.mock = null
        this.fixedState = fixedState
        this.fixedOperations = operations
        this.pendingDemo = null
    }

    val aiImage: AIImageModel? get() = session?.aiImage

    val openProjectId: String?
        get() = session?.editorState?.projectLifecycle?.openProjectId

    val canOpenShareCenter: Boolean
        get() = session != null && openProjectId != null

    fun openShareCenter() {
        val id = openProjectId ?: return
        if (session == null) return
        session.shareCenter = ShareCenterRequest(id)
    }

    /**
     * With a session, this is null until the editor state carries parameters under the
     * presentation channel.
     */
    val state: PresentationPanelState?
        get() {
            fixedState?.let { return it }
            mock?.let { return PresentationPanelState.of(it.state) }
            return session?.editorState?.parameters?.get(PresentationCommands.channel)
                ?.let { PresentationPanelState.of(it) }
        }

    val readiness: String
        get() {
            // Mock and fixed backings never start an engine, so they report "local" whatever the
            // session is doing.
            if (fixedState != null || mock != null) return "local"
            val s = session?.status
            return when (s) {
                is EngineSession.Status.Ready -> "ready:${s.engineVersion}"
                is EngineSession.Status.Failed -> "failed:${s.message}"
                EngineSession.Status.Starting -> "starting"
                else -> "idle"
            }
        }

    val demoCursor: String
        get() {
            val demo = pendingDemo ?: return "idle"
            val state = state
            return listOf(
                demo,
                if (state?.active == true) "1" else "0",
                state?.view.orEmpty(),
                state?.preset?.id.orEmpty(),
                if (state?.turntable?.running == true) "1" else "0",
                state?.viewSet?.last?.name.orEmpty(),
                (state?.viewSet?.pending ?: -1).toString(),
                state?.video?.last?.moviePath.orEmpty(),
            ).joinToString("|")
        }

    /**
     * 读侧判定：mock 用自身的操作表，引擎会话用 EditorState 给出的可用操作，
     * 其余情况用固定操作列表。
     */
    fun allows(operation: String): Boolean = when {
        // The mock's own list wins over any session. With a session but no editor state yet, every
        // operation is refused.
        mock != null -> operation in mock.operations
        session != null -> operation in (session.editorState?.availableOperations ?: emptyList())
        else -> operation in fixedOperations
    }

    /**
     * `force` skips only the already-active and already-opening checks. If the session is not
     * Ready, nothing is sent and `opening` stays false, so a later call can try again.
     */
    fun openIfNeeded(force: Boolean = false) {
        if (fixedState != null || mock != null) return
        if (!force && state?.active == true) return
        if (!force && opening) return
        val current = session?.status
        if (current is EngineSession.Status.Ready) {
            opening = true
            dispatch("select", PresentationCommands.open, endsOpen = true)
        }
    }

    fun closeIfOpen() {
        // Also closes while an open is still in flight, so a panel dismissed mid-open is not left
        // open.
        if (state?.active == true || opening) {
            dispatch("select", PresentationCommands.close)
        }
    }

    fun advanceDemo() {
        val demo = pendingDemo ?: return
        val state = state ?: return
        when (demo) {
            "views" -> {
                if (state.view != "hardwareDetail") selectView("hardwareDetail")
                else pendingDemo = null
            }
            "turntable" -> {
                if (!state.turntable.running) setTurntable(true)
                else pendingDemo = null
            }
            "result" -> {
                if (state.viewSet.last == null) exportViewSet()
                else pendingDemo = null
            }
            // 推进条件是 video.last 出现，而不是 exporting 回落。
            "video" -> {
                if (state.video.last == null) exportTurntable()
                else pendingDemo = null
            }
            else -> pendingDemo = null
        }
    }

    fun selectPreset(id: String) =
        dispatch("select", PresentationCommands.setPreset(id))

    fun selectView(view: String) =
        dispatch("select", PresentationCommands.setView(view))

    fun setFraming(framing: String) =
        dispatch("select", PresentationCommands.setFraming(framing))

    fun setAspect(aspect: String) =
        dispatch("select", PresentationCommands.setAspect(aspect))

    fun setTurntable(on: Boolean) {
        // Resume is chosen only when the turntable is both running and paused. For example,
        // on=true while running and unpaused sends "start" again.
        if (on && state?.turntable?.running == true && state?.turntable?.paused == true) {
            dispatch("select", PresentationCommands.turntable("resume"))
        } else {
            dispatch("select", PresentationCommands.turntable(if (on) "start" else "stop"))
        }
    }

    fun exportViewSet(background: String? = null) {
        // With a mock, `dispatch` resets `exporting` before returning, so the guard only holds
        // across session calls.
        if (fixedState != null || exporting) return
        exporting = true
        // 只导出第一组视角。
        dispatch("commit", PresentationCommands.exportViewSet(
            state?.viewSet?.sets?.firstOrNull(),
            background,
        ))
        // Recorded when the export is sent, not when it succeeds, and only for session-backed
        // models.
        session?.let { AnalyticsRecorder.shared?.presentationExported() }
    }

    fun exportTransparentViewSet() = exportViewSet(background = "transparent")

    /**
     * Covers all three video stages: request in flight, local encoding, and engine rendering.
     */
    val videoBusy: Boolean get() = requestingVideo || videoEncoding != null || (state?.video?.rendering ?: false)

    val videoMovie: File?
        get() {
            val last = state?.video?.last ?: return null
            // A movie is offered only for a "rendered" result that is not being re-rendered and
            // whose file is present.
            if (last.status != "rendered" || (state?.video?.rendering ?: false)) return null
            return last.movieFile.takeIf { it.exists() }
        }

    /**
     * Combines status and key so a status change on the same result also changes the value. For
     * example, status "rendered" and key "k1" give "rendered|k1".
     */
    val videoKey: String get() = state?.video?.last?.let { "${it.status}|${it.key}" } ?: "none"

    fun exportTurntable() {
        // `videoBusy` also blocks a new render while an encode of the previous one is still
        // running.
        if (fixedState != null || videoBusy) return
        requestingVideo = true
        videoError = null
        dispatch("commit", PresentationCommands.exportTurntable)
    }

    fun encodeVideoIfNeeded() {
        val last = state?.video?.last ?: return
        if (last.status != "rendered" || (state?.video?.rendering ?: false)) return
        // The same result is encoded at most once unless `retryEncoding` clears the key.
        if (encodingKey == last.key) return
        val hasFrames = last.framesFile.exists()
        // 帧已被清理但 mp4 还在：视为已编码完成。
        if (!hasFrames && last.movieFile.exists()) { encodingKey = last.key; encodedKey = last.key; return }
        if (!hasFrames) { videoError = "视频帧已被清理，请重新生成"; return }
        encodingKey = last.key
        // Setting progress to 0.0 before launching makes `videoBusy` true right away.
        videoEncoding = 0.0
        videoError = null
        val job = TurntableVideoEncoder.Job(last)
        // Whether encoding succeeds or fails, `videoEncoding` returns to null afterwards. On
        // failure `encodedKey` keeps its old value and `videoError` holds the message.
        scope.launch {
            runCatching {
                // Progress is written only while an encode is marked active, so a report that
                // arrives after the reset to null doesn't bring the value back.
                TurntableVideoEncoder.encode(job) { p -> if (videoEncoding != null) videoEncoding = p }
                encodedKey = last.key
            }.onFailure { videoError = "视频编码失败：${DisplayName.error(it.message ?: it.toString())}" }
            videoEncoding = null
        }
    }

    /** 清掉 encodingKey，让同一结果能重新编码。 */
    fun retryEncoding() {
        // Refuses while an encode is running, because clearing the key then would allow a parallel
        // encode of the same frames.
        if (videoEncoding != null) return
        encodingKey = null
        encodeVideoIfNeeded()
    }

    /**
     * Fixed-state models send nothing: they only release the open and export flags so the UI
     * doesn't stay busy.
     */
    private fun dispatch(verb: String, args: Map<String, JSONValue>, endsOpen: Boolean = false) {
        if (fixedState != null) {
            if (endsOpen) opening = false
            exporting = false
            requestingVideo = false
            return
        }
        mock?.let {
            applyMock(verb, args)
            if (endsOpen) opening = false
            exporting = false
            requestingVideo = false
            return
        }
        // A model without any backing does nothing, and no flag is reset.
        val session = session ?: return
        scope.launch {
            try {
                session.bridge.requestEditorCommand(verb, PresentationCommands.channel, null, args)
                lastError = null
                // 展示模式打开成功才记 presentation_open（按项目去重）。
                if (endsOpen) AnalyticsRecorder.shared?.presentationOpened(openProjectId)
            } catch (e: BridgeError) {
                lastError = DisplayName.error(e.message)
            } catch (e: Throwable) {
                lastError = DisplayName.error(e.toString())
            } finally {
                if (endsOpen) opening = false
                // Flags are released by matching the args' action, so only the command that set a
                // flag can clear it.
                if (args["action"]?.stringValue == "exportViewSet") exporting = false
                if (args["action"]?.stringValue == "exportTurntable") requestingVideo = false
            }
        }
    }

    private fun applyMock(verb: String, args: Map<String, JSONValue>) {
        val mock = mock ?: return
        sequence += 1
        val payload = EditorCommandPayload(
            verb,
            PresentationCommands.channel,
            null,
            sequence,
            args,
        )
        // A null result from the mock means success and clears `lastError`.
        lastError = mock.apply(payload)?.let(DisplayName::error)
    }

    companion object {
        /**
         * Default operation list for fixed-state models, so `allows` grants every presentation
         * action in screenshots.
         */
        val screenshotOperations = listOf(
            "presentation.open", "presentation.close", "presentation.setPreset",
            "presentation.setView", "presentation.setFraming", "presentation.setAspect",
            "presentation.turntable",
            "presentation.exportView", "presentation.exportViewSet",
            "presentation.exportTurntable",
        )
    }
}
