/*
 * Drives the shape inspector panel from one of three sources, picked by the constructor: a live
 * engine session, a local mock, or a fixed state used only for preview rendering. Each action
 * builds an argument map through ShapeCommands and routes it by verb. Browsing verbs ("preview",
 * "cancelPreview") go through send, and commits go through commit. With a mock, both paths apply
 * the command at once through applyMock. With a session, commits run in a main-thread coroutine
 * and report any failure into lastError. The state getter re-derives the panel state on every
 * read.
 */
package xin.dwy520ryj.bagdesign.inspector

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.SaveState
import xin.dwy520ryj.bagdesign.bridge.loopback.ShapePanelMock
import xin.dwy520ryj.bagdesign.bridge.loopback.ShapeTemplateSummary
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.shell.DisplayName
import xin.dwy520ryj.bagdesign.shell.TemplateShortcuts

/** 底色形状面板。真实引擎/模拟共用同一条 editorCommand 管线：预览只浏览不提交，
 *  提交经 bridge 发出。状态取自引擎回传的 editorState。 */
class ShapeInspectorModel {
    /**
     * Each constructor sets exactly one of these three sources and leaves the other two null.
     */
    private val session: EngineSession?
    private val mock: ShapePanelMock?
    private val fixedState: ShapePanelState?  // 仅预览渲染
    private var sequence = 0L
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main dispatching keeps
     * writes to the Compose state below on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds only the most recent pending typed preview, so earlier values typed within the
     * debounce window are dropped.
     */
    private var typedPreview: Job? = null  // 真数字档 debounce

    var lastError: String? by mutableStateOf(null)
    var editingMeasurement: ShapePanelState.Measurement? by mutableStateOf(null)

    constructor(session: EngineSession) {
        this.session = session
        mock = null
        fixedState = null
    }

    constructor(mock: ShapePanelMock) {
        session = null
        this.mock = mock
        fixedState = null
    }

    constructor(fixedState: ShapePanelState) {
        session = null
        mock = null
        this.fixedState = fixedState
    }

    /**
     * In session mode this stays null until editorState carries a "shape" parameter, and callers
     * that depend on it return early until then.
     */
    val state: ShapePanelState?
        get() = fixedState
            ?: mock?.let { ShapePanelState.from(it.state) }
            ?: session?.editorState?.parameters?.get("shape")?.let { ShapePanelState.from(it) }

    /** 会话暂存的档位请求。 */
    val requestedProfile: String? get() = session?.requestedShapeProfile

    /** 消费会话暂存的档位请求：`state` 可用时清空请求，档位不同才提交切换。 */
    fun applyRequestedProfile() {
        // The request is kept until state is readable. It is then cleared before comparing, so it
        // is consumed exactly once. For example, a request for "professional" while the profile is
        // already "professional" is cleared and sends nothing.
        val requested = session?.requestedShapeProfile ?: return
        val current = state ?: return
        session?.requestedShapeProfile = null
        if (current.profile != requested) {
            commit(ShapeCommands.setProfile(requested))
        }
    }

    val save: SaveState? get() = session?.editorState?.save

    /** 会话有 save 时不显示；模拟/预览显示已保存。 */
    val saveText: String?
        get() = when {
            save != null -> null
            // A session without save also falls through to null.
            mock != null || fixedState != null -> "已保存"
            else -> null
        }

    fun applyPreset(preset: String) = commit(ShapeCommands.applyPreset(preset))
    fun previewRoundness(value: Double) = preview(ShapeCommands.setRoundness(value))
    fun commitRoundness(value: Double) = commit(ShapeCommands.setRoundness(value))
    /** 毫米数值档提交：取消待发的预览，一律走 setMillimetres 命令。 */
    fun setMillimetres(key: String, mm: Double) {
        // Cancelling first stops a debounced preview from arriving after this commit and showing a
        // stale value.
        typedPreview?.cancel()
        commit(ShapeCommands.setMillimetres(key, mm))
    }
    /** 真数字档预览：debounce 350ms，只浏览不提交。 */
    fun previewMillimetres(key: String, mm: Double) {
        typedPreview?.cancel()
        // A cancel during the 350 ms delay aborts the launch before send runs. The target embeds
        // the key, so key "width" gives "field:width".
        typedPreview = scope.launch {
            delay(350)
            send("preview", "field:$key", ShapeCommands.setMillimetres(key, mm))
        }
    }
    /** 数值字段编辑态上报给会话。 */
    fun setTyping(typing: Boolean) {
        // Has no effect for mock or fixed-state models.
        session?.typingShapeValue = typing
    }
    /** 丢弃未提交预览。 */
    fun discardDraft() {
        typedPreview?.cancel()
        // The pending typed preview is cancelled first so the discarded draft is not previewed
        // again afterwards.
        send("cancelPreview", null, ShapeCommands.discardDraft())
    }

    fun setProportionLock(locked: Boolean) = commit(ShapeCommands.setProportionLock(locked))
    fun setProfessional(professional: Boolean) {
        // Turning professional off always selects "advanced", whatever profile was active before.
        commit(ShapeCommands.setProfile(if (professional) "professional" else "advanced"))
    }
    fun previewValue(key: String, value: Double) = preview(ShapeCommands.setValue(key, value))
    fun commitValue(key: String, value: Double) = commit(ShapeCommands.setValue(key, value))

    /** 轮廓节点拖拽：begin/move 走预览，end 提交，cancel 取消预览。 */
    fun beginContourDrag(handle: String) = send("preview", dragBeginTarget, ShapeCommands.beginDrag(handle))

    /**
     * Moves use dragMoveTarget, while the begin step uses dragBeginTarget, so the engine can tell
     * the two apart.
     */
    fun moveContourPoint(handle: String, x: Double, y: Double) =
        send("preview", dragMoveTarget, ShapeCommands.dragPoint(handle, x, y))

    fun endContourDrag() = commit(ShapeCommands.endDrag())

    fun cancelContourDrag() = send("cancelPreview", null, ShapeCommands.cancelDrag())

    /** 引擎项目生命周期里的模板列表；无会话或无数据时为空。 */
    val shapeTemplates: List<ShapeTemplateSummary>
        get() = session?.editorState?.projectLifecycle?.templates ?: emptyList()

    val templateShortcuts: TemplateShortcuts?
        get() = session?.templateShortcuts

    /** 按模板建档，交由会话创建。 */
    fun createProject(template: ShapeTemplateSummary) {
        // Without a session this does nothing. Creation runs in the model's scope, so the caller
        // does not wait for it.
        session ?: return
        scope.launch { session.createCustomShape(template.templateId, template.name) }
    }

    /** 保存模板：名称去空白后为空则报错；真会话发 lifecycle.saveTemplate，按会话错误返回结果。 */
    suspend fun saveTemplate(name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            lastError = "请填写包型名称"
            return false
        }
        // Mock and fixed-state models succeed here without sending anything, clearing any earlier
        // error.
        session ?: run {
            lastError = null
            return true
        }
        session.sendLifecycle("saveTemplate", mapOf("name" to trimmed))
        // lifecycleError is read after sendLifecycle returns, and the result is true only when it
        // is null.
        lastError = session.lifecycleError
        return session.lifecycleError == null
    }

    /** 发一条取消预览，换取引擎回传一帧状态。 */
    fun refreshState() {
        when {
            mock != null -> applyMock("cancelPreview", null)
            // Sends no target and no args. A mock handles the same request locally with null args.
            session != null -> session.bridge?.sendEditorCommand("cancelPreview", "shape", null, null)
        }
    }

    /**
     * Plain previews carry a null target, unlike the millimetre and drag previews.
     */
    private fun preview(args: Map<String, JSONValue>) = send("preview", null, args)

    /** 非提交类 verb：mock 走本地模拟，真会话直接经 bridge 发出。 */
    private fun send(verb: String, target: String?, args: Map<String, JSONValue>?) {
        // The mock is checked first. A fixed-state model matches neither branch, so nothing is
        // sent.
        when {
            mock != null -> applyMock(verb, args)
            session != null -> session.bridge?.sendEditorCommand(verb, "shape", target, args)
        }
    }

    private fun commit(args: Map<String, JSONValue>) {
        when {
            mock != null -> applyMock("commit", args)
            // A fixed-state model drops commits.
            session == null -> return
            else -> scope.launch {
                try {
                    // lastError is cleared only when the commit completes. A BridgeError shows its
                    // message, while any other throwable shows its toString.
                    session.bridge.commitEditorCommand("shape", null, args)
                    lastError = null
                } catch (e: BridgeError) {
                    lastError = DisplayName.error(e.message)
                } catch (e: Throwable) {
                    lastError = DisplayName.error(e.toString())
                }
            }
        }
    }

    /**
     * Mock payloads always carry a null target, even for drag and field previews. A null result
     * from the mock clears lastError.
     */
    private fun applyMock(verb: String, args: Map<String, JSONValue>?) {
        mock ?: return
        sequence += 1
        val result = mock.apply(
            EditorCommandPayload(verb = verb, channel = "shape", target = null, sequence = sequence, args = args)
        )
        lastError = result?.let { DisplayName.error(it) }
    }

    companion object {
        /** 轮廓拖拽预览所用的 target。 */
        const val dragBeginTarget = "contour:begin"
        const val dragMoveTarget = "contour:move"
    }
}
