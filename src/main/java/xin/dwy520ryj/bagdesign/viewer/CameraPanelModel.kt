/*
 * Turns camera-panel actions into "camera" editor commands sent over the session bridge, and reads
 * the camera state back from the engine's editor-state parameters on every access. The exploded
 * draft and switch sit on top of the engine values until a confirmed request finishes. Then both
 * are cleared, successful or not, and lastError is set or reset. Slider drags use previewExploded,
 * which does not wait, and commitExploded must follow to send the confirmed final amount.
 */
package xin.dwy520ryj.bagdesign.viewer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * 相机面板的视角命令，状态变化由引擎状态回流驱动。
 */
class CameraPanelModel(private val session: EngineSession) {
    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the scope, and the Main
     * dispatcher keeps Compose state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var sequence = 0L

    var lastError by mutableStateOf<String?>(null)

    /** 本地的爆炸视图草稿数值（拖滑块时即时回显，松手后以引擎回流为准）。 */
    var explodedDraft by mutableStateOf<Double?>(null)
    /** 本地的爆炸开关草稿（点开关后立即回显，引擎回流后清空）。 */
    private var explodedSwitch by mutableStateOf<Boolean?>(null)

    private val camera: JSONValue? get() = session.editorState?.parameters?.get("camera")

    val viewState get() = camera?.get("viewState")?.stringValue ?: "navigation"
    val standardView get() = camera?.get("standardView")?.stringValue
    val interior get() = camera?.get("interior")?.get("active")?.boolValue ?: false
    /**
     * The local draft wins over the engine value: while dragging to 0.3, this reads 0.3 even if
     * the engine still reports 0.0.
     */
    val exploded get() = explodedDraft ?: camera?.get("exploded")?.get("amount")?.doubleValue ?: 0.0
    val explodedOn get() = explodedSwitch ?: camera?.get("exploded")?.get("active")?.boolValue ?: false
    val turntableRunning get() = camera?.get("turntable")?.get("running")?.boolValue ?: false
    val localEditTarget get() = camera?.get("localEdit")?.get("target")?.stringValue
    val selection get() = camera?.get("selection")?.stringValue ?: session.editorState?.selection?.firstOrNull()

    /** 引擎未下发相机操作清单时放行，下发了则按 camera.* 过滤。 */
    fun allows(action: String): Boolean {
        // With no operation list everything passes. With ops ["select", "camera.reset"], "reset"
        // is allowed but "turntable" is not.
        val ops = session.editorState?.availableOperations ?: return true
        val cameraOps = ops.filter { it.startsWith("camera.") }
        if (cameraOps.isEmpty()) return true
        return "camera.$action" in ops
    }

    fun standard(view: String) {
        request(mapOf("action" to JSONValue.Str("standardView"), "view" to JSONValue.Str(view)))
    }

    fun reset() { request(mapOf("action" to JSONValue.Str("reset"))) }

    fun setInterior(on: Boolean) {
        val args = if (on) {
            mapOf("action" to JSONValue.Str("interior"), "strategy" to JSONValue.Str("transparent"))
        } else {
            mapOf("action" to JSONValue.Str("design"))
        }
        request(args)
    }

    /** 局部编辑钻入当前选中子件；无选中不下发。 */
    fun surfaceEdit() {
        val target = selection ?: return
        request(mapOf("action" to JSONValue.Str("localEdit")), target = target)
    }

    fun exitSurfaceEdit() {
        request(mapOf("action" to JSONValue.Str("exitLocalEdit")))
    }

    /** 爆炸视图开关：已有幅度则沿用，否则激活默认 50%。 */
    fun setExploded(on: Boolean) {
        explodedSwitch = on
        // The draft is cleared before exploded is read below, so the amount reused comes from the
        // engine, not from a stale drag.
        explodedDraft = null
        if (on) {
            val amount = exploded
            // An engine amount of 0.03 is not above 0.05, so 0.5 is sent instead; an amount of 0.4
            // is reused.
            request(
                mapOf(
                    "action" to JSONValue.Str("exploded"),
                    "amount" to JSONValue.Double64(if (amount > 0.05) amount else DEFAULT_EXPLODE),
                ),
            )
        } else {
            request(mapOf("action" to JSONValue.Str("design")))
        }
    }

    /** 拖滑块期间更新本地回显，并以不等待确认的方式发送命令。 */
    fun previewExploded(amount: Double) {
        explodedDraft = amount
        sequence += 1
        session.bridge.sendEditorCommand("camera", "camera", null, mapOf(
            "action" to JSONValue.Str("exploded"),
            "amount" to JSONValue.Double64(amount),
        ))
    }

    /** 松手后以确认命令下发最终视图，引擎回流即刷新草稿。 */
    fun commitExploded() {
        // Without a previewExploded first there is no draft, so nothing is sent.
        val amount = explodedDraft ?: return
        request(mapOf("action" to JSONValue.Str("exploded"), "amount" to JSONValue.Double64(amount)))
    }

    fun toggleTurntable() {
        // Start or stop is chosen from the running flag the engine last reported, so two taps
        // before the engine replies send the same command twice.
        request(mapOf(
            "action" to JSONValue.Str("turntable"),
            "run" to JSONValue.Str(if (turntableRunning) "stop" else "start"),
        ))
    }

    /**
     * Only surfaceEdit passes a target. Errors of any other kind with a null message show the
     * fallback text.
     */
    private fun request(args: Map<String, JSONValue>, target: String? = null) {
        scope.launch {
            try {
                session.bridge.requestEditorCommand("camera", "camera", target, args)
                lastError = null
            } catch (error: BridgeError) {
                lastError = DisplayName.error(error.message)
            } catch (error: Exception) {
                lastError = DisplayName.error(error.message ?: "操作失败")
            }
            // 命令确认后清空草稿/开关草稿，以引擎回流的真实状态回显。
            explodedDraft = null
            explodedSwitch = null
        }
    }

    companion object {
        /**
         * Sent when the exploded view is switched on and the current amount is 0.05 or less.
         */
        const val DEFAULT_EXPLODE = 0.5
    }
}
