/*
 * Turns taps on the assembly panel into editor commands and reads the panel state back from
 * whichever source the model was built with: a live session, a mock, or a fixed state. `state` is
 * rebuilt from that source on every read, and `screen`, the demo cursor and the variant getters
 * all derive from it. Each public action first asks `allows` whether its operation is offered,
 * then calls `send`. `send` records a `Sent` entry and then routes the command: to the mock
 * synchronously, to nowhere for a fixed state, or to the session bridge in a coroutine. Errors
 * from the mock or the bridge end up in `lastError`.
 */
package xin.dwy520ryj.bagdesign.assembly

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.ValidationIssue
import xin.dwy520ryj.bagdesign.bridge.loopback.AssemblyPanelMock
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * Drives the assembly panel: navigation and edits, sent to the session, to the
 * mock, or nowhere when the state is fixed.
 *
 * Each action first checks that the operation is among those available.
 */
class AssemblyTreeModel private constructor(
    /** null unless the model was built from a session. */
    private val session: EngineSession?,
    private val mock: AssemblyPanelMock?,
    private val fixedState: AssemblyPanelState?,
    private val fixedOperations: List<String>,
    private var pendingDemo: String?,
) {
    // Real path: the session.
    constructor(session: EngineSession) : this(session, null, null, emptyList(), null)

    // Contract mock path: a state that reacts to the edits below.
    constructor(mock: AssemblyPanelMock) : this(null, mock, null, emptyList(), null)

    // Fixed-state paths: the published sample, plus any captured panel state.
    // Nothing is sent anywhere, but what the state offered still shows.
    constructor(fixedState: AssemblyPanelState, operations: List<String>) :
        this(null, null, fixedState, operations, null)

    /**
     * Chosen by `screen` from the current state; LOADING stands for no state at all.
     */
    enum class Screen { LOADING, FEATURES, TREE, INSPECTOR }

    /** One edit that was sent, recorded so it can be inspected. */
    data class Sent(
        val channel: String,
        val verb: String,
        val target: String? = null,
        val action: String? = null,
        val candidate: String? = null,
        val variant: String? = null,
        val resolution: String? = null,
        val parameter: String? = null,
        val hardwareSet: String? = null,
        val preset: String? = null,
    )

    /**
     * `send` appends here before it routes anything, so the fixed-state path is recorded too; each
     * append replaces the list, so a list read earlier is never changed afterwards.
     */
    var sent: List<Sent> = emptyList()
        private set
    /**
     * Compose state, so the UI redraws when an error is set or cleared; a successful bridge call
     * clears it, and each mock command overwrites it with its result.
     */
    var lastError by mutableStateOf<String?>(null)

    /**
     * SupervisorJob keeps one failed bridge call from cancelling the others, and the Main
     * dispatcher means `lastError` is only written on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Only the mock path increments this, so the first mock command carries sequence 1.
     */
    private var sequence = 0L
    /**
     * Set once `advanceDemo` has issued its own select; lets a later call tell a select that did
     * not take effect from one never tried, so the walk-through gives up instead of retrying
     * forever.
     */
    private var demoActed = false

    /**
     * Not cached: every read re-parses the source, so a mock edit or session update shows on the
     * next read; null means nothing is there yet.
     */
    val state: AssemblyPanelState?
        get() = when {
            fixedState != null -> fixedState
            // The mock exposes a raw map, so it is wrapped as an object before parsing.
            mock != null -> AssemblyPanelState.from(JSONValue.Obj(mock.state))
            else -> session?.editorState?.parameters?.get("assembly")?.let(AssemblyPanelState::from)
        }

    /** Validation notes as the host offered them. */
    val validation: List<ValidationIssue>
        get() = session?.editorState?.validation ?: emptyList()

    /**
     * A selection wins over depth: in beginner depth with a part selected the screen is INSPECTOR,
     * not FEATURES.
     */
    val screen: Screen
        get() {
            val s = state ?: return Screen.LOADING
            if (s.selection != null) return Screen.INSPECTOR
            if (s.depth == "beginner") return Screen.FEATURES
            return Screen.TREE
        }

    /**
     * Where the walk-through is at, as `demo|depth|selection|context|acted`,
     * or "idle" when none is pending.
     */
    val demoCursor: String
        get() {
            // For example, an inspector walk-through at advanced depth with row r1 selected, no
            // context open and its select sent gives `inspector|advanced|r1||1`; missing fields
            // become empty strings.
            val d = pendingDemo ?: return "idle"
            return listOf(
                d,
                state?.depth ?: "",
                state?.selection?.id ?: "",
                state?.context?.target ?: "",
                if (demoActed) "1" else "0",
            ).joinToString("|")
        }

    /**
     * Operation names are the channel plus the verb, such as `assembly.tree.tree`; a mock takes
     * precedence, then a session, whose missing editor state means nothing is allowed, then the
     * fixed list.
     */
    fun allows(operation: String): Boolean {
        mock?.let { return it.operations.contains(operation) }
        session?.let {
            return it.editorState?.availableOperations?.contains(operation) ?: false
        }
        return fixedOperations.contains(operation)
    }

    // ---- Reading ----

    fun refreshState() {
        // Mock and fixed models already have their state, so only a session model asks the host.
        if (fixedState != null || mock != null) return
        if (state != null) return
        // Nothing cached: ask the host for the panel through the add channel.
        if (session?.status is EngineSession.Status.Ready) {
            // Goes straight to `send` without checking `allows`, and only while the session is
            // Ready.
            send(channel = "assembly.add", verb = "cancelPreview", targetOID = null, args = null)
        }
    }

    /**
     * Step the pending walk-through one state at a time.
     *
     * Each call sends at most one navigation edit and returns, so the
     * walk-through advances once per call.
     */
    fun advanceDemo() {
        // With no walk-through pending, or no state yet to judge progress by, the call does
        // nothing.
        val d = pendingDemo ?: return
        val s = state ?: return
        when (d) {
            "tree" -> {
                // Tree needs Advanced even where Beginner is the default.
                if (s.selection != null) { select(null); return }
                // The tree walk-through clears a selection before changing depth, because a
                // selection would keep the screen on INSPECTOR.
                if (s.depth != "advanced") { setDepth("advanced"); return }
                pendingDemo = null
            }
            "inspector" -> {
                if (s.depth != "advanced") { setDepth("advanced"); return }
                if (s.selection == null) {
                    // The select was already sent and the selection is still empty, so the
                    // walk-through ends instead of sending the same select again.
                    if (demoActed) { pendingDemo = null; return }
                    // Uses the first tree row; a walk-through whose tree has no rows just ends.
                    s.tree.rows.firstOrNull()?.id?.let { row ->
                        demoActed = true
                        select(row)
                        return
                    }
                    pendingDemo = null
                    return
                }
                pendingDemo = null
            }
            "context" -> {
                if (s.depth != "advanced") { setDepth("advanced"); return }
                if (s.context == null) {
                    if (demoActed) { pendingDemo = null; return }
                    // Prefers the already-selected row, then the first tree row. Whether the
                    // select opens a context is up to the host; the next call checks `context`
                    // again.
                    val row = s.selection?.id ?: s.tree.rows.firstOrNull()?.id
                    if (row == null) { pendingDemo = null; return }
                    demoActed = true
                    select(row)
                    return
                }
                pendingDemo = null
            }
            "beginner" -> {
                if (s.selection != null) { select(null); return }
                // Mirrors the tree case, but ends at beginner depth.
                if (s.depth != "beginner") { setDepth("beginner"); return }
                pendingDemo = null
            }
            else -> pendingDemo = null
        }
    }

    // ---- Navigation ----

    fun setDepth(depth: String) {
        // The depth is checked against the mock's depth list even on the session path; an unknown
        // depth is dropped silently.
        if (depth !in AssemblyPanelMock.depths) return
        if (!allows("assembly.selection.setDepth")) return
        send(
            channel = "assembly.selection",
            verb = "setDepth",
            targetOID = null,
            args = mapOf("depth" to JSONValue.Str(depth)),
        )
    }

    /**
     * A null id is sent with no target, which is how the tree walk-throughs clear a selection.
     */
    fun select(id: String?) {
        if (!allows("assembly.selection.select")) return
        send(
            channel = "assembly.selection",
            verb = "select",
            targetOID = id,
            args = mapOf("source" to JSONValue.Str("tree"), "gesture" to JSONValue.Str("tap")),
        )
    }

    /**
     * Acts only when this id is already the selection; tapping any other row does nothing here.
     */
    fun openDetails(id: String) {
        val s = state ?: return
        if (s.selection?.id == id) {
            // Re-select only while the selected part has no context open.
            if (state?.context == null) select(id)
        }
    }

    /**
     * The same operation as `select`, told apart only by the canvas source and the long-press
     * gesture.
     */
    fun openContext(id: String) {
        if (!allows("assembly.selection.select")) return
        send(
            channel = "assembly.selection",
            verb = "select",
            targetOID = id,
            args = mapOf("source" to JSONValue.Str("canvas"), "gesture" to JSONValue.Str("longPress")),
        )
    }

    fun closeContext() {
        if (!allows("assembly.selection.closeContext")) return
        send("assembly.selection", "closeContext", null, null)
    }

    // ---- Assembly ----

    fun toggleExpanded(row: AssemblyPanelState.TreeRow) {
        // Leaf rows are ignored. The action comes from the current flag: an expanded row sends
        // collapse, a collapsed one sends expand.
        if (!row.hasChildren) return
        if (!allows("assembly.tree.tree")) return
        send(
            channel = "assembly.tree",
            verb = "tree",
            targetOID = row.id,
            args = mapOf("action" to JSONValue.Str(if (row.expanded) "collapse" else "expand")),
        )
    }

    fun toggleVisibility(row: AssemblyPanelState.TreeRow) {
        if (!allows("assembly.tree.tree")) return
        send(
            channel = "assembly.tree",
            verb = "tree",
            targetOID = row.id,
            args = mapOf("action" to JSONValue.Str("toggleVisibility")),
        )
    }

    fun isolate(row: AssemblyPanelState.TreeRow) {
        if (!allows("assembly.tree.tree")) return
        send(
            channel = "assembly.tree",
            verb = "tree",
            targetOID = row.id,
            args = mapOf("action" to JSONValue.Str("isolate")),
        )
    }

    /** Clears whatever was isolated; sent without a row target. */
    fun showAll() {
        if (!allows("assembly.tree.tree")) return
        send(
            channel = "assembly.tree",
            verb = "tree",
            targetOID = null,
            args = mapOf("action" to JSONValue.Str("showAll")),
        )
    }

    // ---- Adding ----

    fun add(entry: AssemblyPanelState.CatalogEntry) {
        // Only entries with status available go through, and the check is on the add preview
        // operation, though `apply` sends a commit.
        if (entry.status != "available") return
        if (!allows("assembly.add.preview")) return
        apply("assembly.add", entry.key, null)
    }

    // ---- Selected part: parameter + fastener variants ----

    private val selectedFeature: JSONValue? get() {
        // Read only from the session's assembly parameters, so on the mock and fixed paths both
        // variant getters below return null.
        val ai = session?.editorState?.parameters?.get("assembly")?.get("ai")
        return ai?.get("feature")
    }

    val selectedPartVariant: PartVariant?
        get() {
            val feat = selectedFeature ?: return null
            val def = feat["definitionKey"]?.stringValue ?: return null
            // Takes the first official variant for the feature's definition, skipping the
            // `flap-button` part, which the fastener getter handles.
            val flap = PartLibrary.shared.official.firstOrNull {
                it.featureKey == def && it.part != "flap-button"
            } ?: return null
            val params = feat["parameters"] as? JSONValue.Obj ?: return null
            // Keeps only the parameters the variant has a rule for, so a feature with width, depth
            // and button keeps just those the variant's rules name.
            val values = params.value.filterKeys { flap.rules[it] != null }
            return flap.copy(
                title = DisplayName.zh(feat["name"]?.stringValue ?: flap.title),
                parameters = values,
            )
        }

    val selectedFastenerVariant: PartVariant?
        get() {
            val feat = selectedFeature ?: return null
            // A fastener is shown only for `feature.flap` whose button is snap or magnet; any
            // other value, or none, gives null.
            if (feat["definitionKey"]?.stringValue != "feature.flap") return null
            val params = feat["parameters"] as? JSONValue.Obj ?: return null
            val button = params.value["button"]?.stringValue ?: ""
            if (button !in listOf("snap", "magnet")) return null
            val base =
                PartLibrary.shared.official.firstOrNull { it.part == "flap-button" } ?: return null
            // Prefix match, so both `button` and `buttonShape` are carried over to the variant.
            val values = params.value.filterKeys { it.startsWith("button") }
            val shape = params.value["buttonShape"]?.stringValue ?: "round"
            // A missing shape counts as round for the label.
            return base.copy(title = PartVariant.label(shape) + "扣", parameters = values)
        }

    /**
     * Apply a part edit: to the selected feature when it has the variant's
     * definition, else to the first tree feature with that definition, else
     * by adding the definition.
     */
    fun applyPartVariant(variant: PartVariant) {
        val args = mapOf("parameters" to JSONValue.Obj(variant.parameters))
        // The selected feature is used when its definition matches; otherwise the first
        // feature-level tree row with that definition is used.
        val active = selectedFeature?.get("definitionKey")?.stringValue == variant.featureKey
        val featOID = if (active) {
            selectedFeature?.get("id")?.stringValue
        } else {
            state?.tree?.rows?.firstOrNull {
                it.level == "feature" && it.definitionKey == variant.featureKey
            }?.id
        }
        // An existing feature gets a parameter edit. If that edit is not allowed, the method still
        // returns without falling back to an add.
        if (featOID != null) {
            if (allows("assembly.parameter.preview")) apply("assembly.parameter", featOID, args)
            return
        }
        // No matching feature yet: add one from the definition.
        if (allows("assembly.add.preview")) apply("assembly.add", variant.featureKey, args)
    }

    // ---- Adding: supporting choices ----

    fun chooseSupporting(option: AssemblyPanelState.SupportOption, value: String) {
        // Only through an add preview already open.
        val card = state?.ghost ?: return
        // Only an open add preview with a target takes supporting choices; the value goes in under
        // the option's key.
        if (card.channel != "assembly.add") return
        val target = card.target ?: return
        if (!allows("assembly.add.preview")) return
        send("assembly.add", "preview", target, mapOf(option.key to JSONValue.Str(value)))
    }

    // ---- Changing the selected part ----

    fun choose(item: AssemblyPanelState.Item, option: String) {
        if (!item.enabled) return
        when (item.channel) {
            "assembly.replace" -> {
                if (!allows("assembly.replace.preview")) return
                // For a `variant` item, the option is the variant and the candidate is the
                // selected definition; for any other item, the option itself is the candidate.
                val selected = item.key == "variant"
                // A variant keeps the selected definition; otherwise the option is the candidate.
                val candidate = if (selected) (state?.selection?.definitionKey ?: "") else option
                // A variant item with no selected definition leaves an empty candidate, and
                // nothing is sent.
                if (candidate.isEmpty()) return
                val args = mutableMapOf<String, JSONValue>(
                    "candidate" to JSONValue.Str(candidate),
                    "includePartners" to JSONValue.Bool(true),
                )
                if (item.key == "variant") args["variant"] = JSONValue.Str(option)
                apply("assembly.replace", item.target, args)
            }
            "assembly.parameter" -> {
                if (!allows("assembly.parameter.preview")) return
                // `hardwareSet` and `preset` go at the top level of the args; any other key is
                // wrapped in the parameters object.
                val args: Map<String, JSONValue> = when (item.key) {
                    "hardwareSet" -> mapOf("hardwareSet" to JSONValue.Str(option))
                    "preset" -> mapOf("preset" to JSONValue.Str(option))
                    else -> mapOf("parameters" to JSONValue.Obj(mapOf(item.key to JSONValue.Str(option))))
                }
                apply("assembly.parameter", item.target, args)
            }
        }
    }

    /** Returns false when the text is not a length or the edit is not available. */
    fun setNumber(item: AssemblyPanelState.Item, text: String): Boolean {
        // The text is parsed before the operation check, so bad text returns false even where the
        // edit is not offered; the edit goes to the item's own channel.
        val mm = AssemblyPanelState.parseMillimetres(text) ?: return false
        if (!allows("assembly.parameter.preview")) return false
        apply(
            item.channel,
            item.target,
            mapOf("parameters" to JSONValue.Obj(mapOf(item.key to JSONValue.Double64(mm)))),
        )
        return true
    }

    fun openReplace(target: String) {
        if (!allows("assembly.replace.preview")) return
        send("assembly.replace", "preview", target, null)
    }

    fun replaceWith(candidate: AssemblyPanelState.Candidate) {
        if (!allows("assembly.replace.preview")) return
        // The target is the open replace panel's target, then the selected component, then the
        // selected row; with none of these nothing is sent.
        val target = state?.replace?.target
            ?: state?.selection?.componentId
            ?: state?.selection?.id
            ?: return
        val args = mutableMapOf<String, JSONValue>(
            "candidate" to JSONValue.Str(candidate.candidate),
            "includePartners" to JSONValue.Bool(true),
        )
        if (candidate.variant != null) args["variant"] = JSONValue.Str(candidate.variant)
        apply("assembly.replace", target, args)
    }

    /** Apply the replacement a problem note offered. */
    fun applyFix(fix: AssemblyPanelState.Fix) {
        if (!allows("assembly.replace.preview")) return
        val args = mutableMapOf<String, JSONValue>(
            "candidate" to JSONValue.Str(fix.candidate),
            "includePartners" to JSONValue.Bool(true),
        )
        if (fix.variant != null) args["variant"] = JSONValue.Str(fix.variant)
        apply("assembly.replace", fix.target, args)
    }

    fun toggleAttachment(item: AssemblyPanelState.Item) {
        val target = item.target ?: return
        if (!allows("assembly.attach.preview")) return
        // Only an explicit false reattaches; a null flag counts as attached and detaches. The
        // target doubles as the attachment id.
        val action = if (item.attached == false) "reattach" else "detach"
        apply(
            "assembly.attach",
            target,
            mapOf("action" to JSONValue.Str(action), "attachmentId" to JSONValue.Str(target)),
        )
    }

    // ---- Removing ----

    /** Always previews first. */
    fun previewDelete(target: String, resolution: String) {
        // An empty target or any resolution other than block or cascade is dropped before the
        // operation check.
        if (target.isEmpty()) return
        if (resolution != "block" && resolution != "cascade") return
        if (!allows("assembly.delete.preview")) return
        send(
            channel = "assembly.delete",
            verb = "preview",
            targetOID = target,
            args = mapOf("resolution" to JSONValue.Str(resolution)),
        )
    }

    /**
     * Whether to offer "delete this and its dependents" for this item.
     *
     * Offered when the row itself names a blocker, or when an open delete
     * preview lists cascade among its resolutions.
     */
    fun offersCascade(item: AssemblyPanelState.Item): Boolean {
        // A delete item that names blockers offers cascade whether or not a preview is open.
        if (item.channel == "assembly.delete" && item.blockedBy.isNotEmpty()) return true
        val card = state?.ghost ?: return false
        if (card.channel != "assembly.delete") return false
        return card.detail.resolutions.contains("cascade")
    }

    /** The item's primary action, sent to the item's own target and channel. */
    fun perform(item: AssemblyPanelState.Item) {
        if (!item.enabled) return
        val target = item.target ?: return
        // Selection, replace, attach and delete go through their own methods, which run their own
        // checks; any other channel, parameter included, does nothing.
        when (item.channel) {
            "assembly.selection" -> select(target)
            "assembly.add" -> {
                if (!allows("assembly.add.preview")) return
                apply("assembly.add", target, null)
            }
            "assembly.replace" -> openReplace(target)
            "assembly.attach" -> toggleAttachment(item)
            "assembly.delete" -> previewDelete(target, "block")
            else -> {}
        }
    }

    fun cancelPreview() {
        val card = state?.ghost ?: return
        // The operation name is built from the preview card's channel, so each channel's cancel is
        // checked separately.
        if (!allows(card.channel + ".cancelPreview")) return
        send(card.channel, "cancelPreview", card.target, null)
    }

    fun commitGhost() {
        val card = state?.ghost ?: return
        // The card's own commit flag is checked before the operation list.
        if (!card.canCommit) return
        if (!allows(card.channel + ".commit")) return
        send(card.channel, "commit", card.target, null)
    }

    // ---- Dispatch ----

    private fun apply(channel: String, target: String?, args: Map<String, JSONValue>?) {
        // Every apply goes out with the verb `commit`, straight to `send`.
        send(channel, "commit", target, args)
    }

    private fun send(channel: String, verb: String, targetOID: String?, args: Map<String, JSONValue>?) {
        // First key, in sorted order, of the parameters bag.
        val paramKey = (args?.get("parameters") as? JSONValue.Obj)
            ?.value?.keys?.sorted()?.firstOrNull()
        sent = sent + Sent(
            channel, verb, targetOID,
            action = args?.get("action")?.stringValue,
            candidate = args?.get("candidate")?.stringValue,
            variant = args?.get("variant")?.stringValue ?: args?.get("dRingVariant")?.stringValue,
            resolution = args?.get("resolution")?.stringValue,
            parameter = paramKey,
            hardwareSet = args?.get("hardwareSet")?.stringValue,
            preset = args?.get("preset")?.stringValue,
        )
        // The mock path runs synchronously and returns, so the bridge is never reached from a mock
        // model.
        mock?.let {
            applyMock(channel, verb, targetOID, args)
            return
        }
        // Captured state without a live session: keep the fixture unchanged.
        fixedState?.let { return }
        val s = session ?: return
        // Each command runs in its own coroutine, so several can be in flight at once; `lastError`
        // shows whichever finished last.
        scope.launch {
            try {
                s.bridge.requestEditorCommand(verb, channel, targetOID, args)
                lastError = null
            } catch (e: BridgeError) {
                // A bridge error shows its message; any other failure shows its `toString`.
                lastError = DisplayName.error(e.message)
            } catch (e: Throwable) {
                lastError = DisplayName.error(e.toString())
            }
        }
    }

    private fun applyMock(channel: String, verb: String, targetOID: String?, args: Map<String, JSONValue>?) {
        val m = mock ?: return
        sequence += 1
        // A non-null result is an error text; null clears `lastError`.
        val result = m.apply(EditorCommandPayload(verb, channel, targetOID, sequence, args))
        lastError = result?.let { DisplayName.error(it) }
    }

    companion object {
        /** Reads the published sample state from the assets, trying the examples folder first. */
        fun loadPublished(context: Context): AssemblyPanelState? {
            // Tries the examples path, then the asset root. Any read or parse failure, or a
            // missing `payload.parameters.assembly` path, returns null.
            val raw = runCatching {
                context.assets.open("examples/assembly.state.json").bufferedReader().use { it.readText() }
            }.getOrNull() ?: runCatching {
                context.assets.open("assembly.state.json").bufferedReader().use { it.readText() }
            }.getOrNull() ?: return null
            val root = runCatching {
                JSONValue.fromJsonElement(Json.parseToJsonElement(raw))
            }.getOrNull() ?: return null
            val assembly = root["payload"]?.get("parameters")?.get("assembly") ?: return null
            return AssemblyPanelState.from(assembly)
        }
    }
}
