/*
 * Drives the make-mode panel from one of three sources, chosen by constructor: a live engine
 * session, a test mock, or a fixed preview state. Every user action first checks allows() against
 * that source's operation list, then goes through send. send records a Sent entry and then applies
 * the command to the mock synchronously, drops it for a preview, or launches a bridge request.
 * state is re-read from the source on each access, so derived flags such as primaryEnabled and
 * canMarkDone follow the latest engine data. Checkpoint ticks live only on the host, scoped to the
 * step key they were made under.
 */
package xin.dwy520ryj.bagdesign.make

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.MakePanelMock
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * 制作模式的宿主侧模型：按 `editorState.availableOperations` 判断可用
 * 操作，把用户动作打包为 make 命令发给引擎。
 */
class MakeModeModel {
    /** 同一模型既服务真实引擎，也服务测试替身。 */
    private val session: EngineSession?
    private val mock: MakePanelMock?

    // 预览 / 测试的固定输入；fixedState 非空时覆盖其余来源
    private val fixedState: MakePanelState?
    private val fixedOperations: List<String>

    /**
     * Requests run on Main, so writes to lastError and exporting happen on the main thread;
     * SupervisorJob keeps one failed child from cancelling the scope for later sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 已发出的命令记录。 */
    var sent: List<Sent> = emptyList()
        /**
         * Each send replaces the list with a new one rather than mutating it, so a reader holding
         * the old list keeps a stable snapshot; unlike lastError this is not Compose state.
         */
        private set
    /**
     * Cleared after a successful bridge request or a mock apply with no error, and set to display
     * text otherwise; preview sends never touch it.
     */
    var lastError by mutableStateOf<String?>(null)

    /** 正有一次导出在进行：防重入，发送结束后复位。 */
    var exporting by mutableStateOf(false)

    /** 当前勾选所属的步骤键；换步时清空勾选。 */
    private var checkedStep: String? = null
    /**
     * Criterion strings ticked while checkedStep was the current step key.
     */
    private val checked: MutableSet<String> = mutableSetOf()

    /** 模拟引擎的单调信封序号。 */
    private var sequence: Long = 0

    // 真实引擎
    constructor(session: EngineSession) {
        this.session = session
        this.mock = null
        this.fixedState = null
        this.fixedOperations = emptyList()
    }

    // 测试替身：`MakePanelMock` 充作引擎
    constructor(mock: MakePanelMock) {
        this.session = null
        this.mock = mock
        this.fixedState = null
        this.fixedOperations = emptyList()
    }

    // 预览：固定面板状态与操作集
    constructor(fixedState: MakePanelState, operations: List<String>) {
        // With neither session nor mock, send only records commands and dispatches nothing.
        this.session = null
        this.mock = null
        this.fixedState = fixedState
        this.fixedOperations = operations
    }

    /** 当前面板；引擎尚未生成含 home 的 make 面时为 null。 */
    val state: MakePanelState?
        get() {
            // Precedence is fixed state, then mock, then session; the mock's state is rewrapped on
            // every read.
            fixedState?.let { return it }
            mock?.let { return MakePanelState.from(it.state) }
            // A session without editorState, or without a make entry that has a home, yields null,
            // which openIfNeeded treats as "open the panel".
            val parameters = session?.editorState?.parameters ?: return null
            val panel = parameters["make"] ?: return null
            if (panel["home"] == null) return null
            return MakePanelState.from(panel)
        }

    /** 引擎当前允许的操作（展示时的权威信息）。 */
    fun allows(operation: String): Boolean {
        // Uses the same precedence as state; a session whose editorState is null allows no
        // operation at all.
        mock?.let { return operation in it.operations }
        session?.let { return operation in (it.editorState?.availableOperations ?: emptyList()) }
        return operation in fixedOperations
    }

    /** 主按钮是否可用。 */
    val primaryEnabled: Boolean
        get() = when (state?.home?.primaryAction) {
            "refresh" -> allows("make.open")
            "resolve" -> allows("make.keepProductionRevision")
            "finished" -> false
            "continue" -> allows("make.continue") ||
                (if (state?.home?.resumeStep != null) allows("make.select") else allows("make.next"))
            else -> state?.home?.canStart == true && (allows("make.start") || allows("make.next"))
        }

    /** 面板尚不存在时才打开。 */
    fun openIfNeeded() {
        // Prevents a duplicate open once the engine has produced a panel with home.
        if (state != null) {
            return
        }
        open()
    }

    /**
     * Passes the current audience so a reopen keeps it; before any panel exists this is null.
     */
    fun open() = send("make", MakeCommands.open(state?.audience), null)

    fun setAudience(audience: String) {
        // Sending nothing when the audience is unchanged avoids a redundant command.
        if (audience != state?.audience && allows("make.setAudience")) {
            send("make", MakeCommands.setAudience(audience), null)
        }
    }

    fun selectStage(stage: String) {
        if (allows("make.selectStage")) {
            send("make", MakeCommands.selectStage(stage), null)
        }
    }

    fun select(key: String?) {
        if (allows("make.select")) {
            // Uses verb "select" with the key as target and no payload, so the recorded Sent has a
            // null action; showHome passes a null target.
            send("select", null, key)
        }
    }

    fun showHome() = select(null)

    fun next() {
        if (allows("make.next")) {
            send("make", MakeCommands.next, null)
        }
    }

    fun previous() {
        if (allows("make.previous")) {
            send("make", MakeCommands.previous, null)
        }
    }

    /** 按 primaryAction 执行主按钮动作。 */
    fun performPrimary() {
        // Takes the same branches as primaryEnabled, e.g. for "continue" without make.continue but
        // with resumeStep "cut", it selects "cut"; without a resumeStep it falls back to next().
        if (!primaryEnabled) {
            return
        }
        when (state?.home?.primaryAction) {
            "refresh" -> open()
            "resolve" -> keepProductionRevision()
            "continue" -> when {
                allows("make.continue") -> send("make", MakeCommands.resume, null)
                state?.home?.resumeStep != null -> select(state?.home?.resumeStep)
                else -> next()
            }
            else -> if (allows("make.start")) {
                send("make", MakeCommands.start, null)
            } else {
                next()
            }
        }
    }

    /** 当前步骤可标记完成：允许 progress、检查点（若有）已通过、
     * 且尚未完成或跳过。 */
    val canMarkDone: Boolean
        get() {
            // Example: current step "sew" has a checkpoint, but "sew" is not in passedCheckpoints,
            // so this is false even though make.progress is allowed.
            val current = state?.current ?: return false
            if (!allows("make.progress")) return false
            if (current.checkpoint != null && state?.home?.session?.passedCheckpoints?.contains(current.key) != true) {
                return false
            }
            return current.status != "done" && current.status != "skipped"
        }

    fun markDone() {
        if (!canMarkDone) {
            return
        }
        // The step key is the command target.
        state?.current?.key?.let { key -> send("make", MakeCommands.progress("done"), key) }
    }

    fun pause() {
        if (allows("make.pause")) {
            send("make", MakeCommands.pause, null)
        }
    }

    fun finish() {
        if (allows("make.finish")) {
            send("make", MakeCommands.finish, null)
            // Analytics is recorded only for a real session. With a session the request runs
            // asynchronously, so the id is read from the state as it was before the finish lands.
            if (session != null) {
                AnalyticsRecorder.shared?.makeCompleted(state?.home?.session?.id)
            }
        }
    }

    fun analyseUpdate() {
        if (allows("make.analyseUpdate")) {
            send("make", MakeCommands.analyseUpdate, null)
        }
    }

    fun keepProductionRevision() {
        if (allows("make.keepProductionRevision")) {
            send("make", MakeCommands.keepProductionRevision, null)
        }
    }

    fun restart() {
        if (allows("make.restart")) {
            send("make", MakeCommands.restart, null)
        }
    }

    fun exportPattern() {
        if (allows("make.exportPattern") && !exporting) {
            // Both exports share this flag, so either one blocks the other until finishExport
            // clears it.
            exporting = true
            send("make", MakeCommands.exportPattern, null)
        }
    }

    fun exportPackage() {
        if (allows("make.exportPackage") && !exporting) {
            exporting = true
            send("make", MakeCommands.exportPackage, null)
        }
    }

    /** 用所选变体替换部件；与实际变体相同时不发送。 */
    fun substitute(part: MakePanelState.Substitute, variant: String) {
        if (allows("make.substitute") && variant != part.actualVariant) {
            // The target is the component id, while the definition key and version travel in the
            // payload.
            send("make", MakeCommands.substitute(part.definitionKey, part.version, variant), part.componentId)
        }
    }

    fun toggleReady(key: String, ready: Boolean) {
        if (allows("make.setReady")) {
            // ready is the current value, so the command carries its negation.
            send("make", MakeCommands.setReady(!ready), key)
        }
    }

    fun toggleTool(tool: MakePanelState.Tool) {
        if (allows("make.setToolAvailable")) {
            // A null availability counts as unavailable, so toggling it sends true.
            send("make", MakeCommands.setToolAvailable(tool.available != true), tool.key)
        }
    }

    /** 提交采购用量；null 照样发送，非有限或非正的值被忽略。 */
    fun setPurchaseQuantity(material: MakePanelState.Material, quantity: Double?) {
        if (material.purchaseEditable && allows("make.setPurchaseQuantity")) {
            // Values such as 0, -1 or NaN are dropped silently, with no error set.
            if (quantity != null && (!quantity.isFinite() || quantity <= 0)) {
                return
            }
            send("make", MakeCommands.setPurchaseQuantity(quantity), material.key)
        }
    }

    // ===== 检查点勾选（宿主临时态）=====

    /** 勾选和当前步骤键一起作用域化：换步后旧勾选不再生效。 */
    fun isChecked(criterion: String): Boolean {
        val key = state?.current?.key
        // A tick made under a previous step reads as unchecked once the current step key changes.
        if (key != checkedStep) {
            return false
        }
        return checkedStep == key && criterion in checked
    }

    fun toggleCriterion(criterion: String) {
        val key = state?.current?.key
        // The first toggle after a step change discards ticks from the old step before recording
        // the new one.
        if (key != checkedStep) {
            checked.clear()
            checkedStep = key
        }
        // add returns false when the criterion is already present, which turns the call into a
        // removal.
        if (!checked.add(criterion)) {
            checked.remove(criterion)
        }
    }

    fun canConfirmCheckpoint(): Boolean {
        if (!allows("make.checkpoint")) {
            return false
        }
        val checkpoint = state?.current?.checkpoint ?: return false
        // A checkpoint without criteria can be confirmed without any ticks.
        if (checkpoint.criteria.isEmpty()) {
            return true
        }
        val key = state?.current?.key
        if (key != checkedStep) {
            return false
        }
        return checkpoint.criteria.all { it in checked }
    }

    fun passCheckpoint() {
        if (canConfirmCheckpoint()) {
            state?.current?.key?.let { key ->
                send("make", MakeCommands.checkpoint("pass", null), key)
            }
        }
    }

    fun failCheckpoint(failure: String?) {
        // Failing needs no ticks and forwards the optional failure text in the payload.
        if (allows("make.checkpoint")) {
            state?.current?.key?.let { key ->
                send("make", MakeCommands.checkpoint("fail", failure), key)
            }
        }
    }

    // ===== 内部 =====

    private fun send(verb: String, payload: Map<String, JSONValue>?, target: String?) {
        // The entry is recorded before dispatch and regardless of outcome; action and failure are
        // read from the payload when present.
        sent = sent + Sent(
            verb,
            payload?.get("action")?.stringValue,
            target,
            payload?.get("failure")?.stringValue,
        )
        if (mock != null) {
            applyMock(verb, payload, target)
            // Mock application is synchronous, so an export flag clears before send returns.
            finishExport(payload)
            return
        }
        if (session == null) {
            finishExport(payload)
            return
        }
        // The request is launched, so send returns before the engine responds and lastError
        // updates later.
        scope.launch {
            try {
                session.bridge.requestEditorCommand(verb, "make", target, payload)
                lastError = null
            } catch (e: BridgeError) {
                lastError = DisplayName.error(e.message)
            } catch (e: Throwable) {
                lastError = DisplayName.error(e.toString())
            }
            // Runs after both success and failure, so a failed export still releases the exporting
            // guard.
            finishExport(payload)
        }
    }

    /** 导出命令发送结束后解除导出中状态。 */
    private fun finishExport(payload: Map<String, JSONValue>?) {
        val action = payload?.get("action")?.stringValue
        if (action == "exportPattern" || action == "exportPackage") {
            exporting = false
        }
    }

    /** 交给测试替身执行：单调信封序号，并记录其返回的错误。 */
    private fun applyMock(verb: String, payload: Map<String, JSONValue>?, target: String?) {
        val mock = mock ?: return
        sequence += 1
        // Each envelope gets the next sequence number and the fixed "make" domain; a non-null
        // result becomes display text.
        val error = mock.apply(EditorCommandPayload(verb, "make", target, sequence, payload))
        lastError = error?.let { DisplayName.error(it) }
    }

    data class Sent(
        val verb: String,
        val action: String? = null,
        val target: String? = null,
        val failure: String? = null,
    )

    companion object {
        /**
         * Turns an ASCII comma and several full-width separators into '.', and full-width digits
         * into ASCII, e.g. "１２，５" becomes "12.5".
         */
        fun normalizedNumber(text: String): String = buildString {
            for (ch in text.trim()) {
                append(
                    when (ch) {
                        ',', '。', '，', '．' -> '.'
                        in '０'..'９' -> '0' + (ch - '０')
                        else -> ch
                    },
                )
            }
        }

        /** 把输入归一后解析，只接受有限正数；unit 为 sqft 时除以
         * 0.092903 折算，结果仍须有限。 */
        fun purchaseQuantity(text: String, unit: String): Double? {
            // Unparsable text yields null, as do zero, negative or non-finite values.
            val value = normalizedNumber(text).toDoubleOrNull() ?: return null
            if (!value.isFinite() || value <= 0 || value > Double.MAX_VALUE) {
                return null
            }
            // Example: "２" in sqft gives 2 / 0.092903 ≈ 21.53.
            val converted = if (unit == "sqft") value / 0.092903 else value
            // Division by a value below one can overflow a huge input to infinity, which is
            // rejected here.
            if (!converted.isFinite() || converted > Double.MAX_VALUE) {
                return null
            }
            return converted
        }
    }
}
