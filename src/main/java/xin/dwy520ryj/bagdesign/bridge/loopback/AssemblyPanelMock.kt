/*
 * Keeps an assembly editor's panel state in memory and answers editor commands against it, without
 * any real geometry behind it. `apply` routes each command by channel. History, selection, mode
 * and tree commands are handled inline. The six edit channels go through `applyFlow`, then
 * `validate`, then a ghost preview, and on commit through `recordCommit` and `bumpRevision`. Every
 * change replaces `state` with a new map, while the undo stack lives separately in `entries`,
 * `cursor` and `openGroup`. The seed template supplies the initial keys and the default selection,
 * context, ghost and replace candidates.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import android.content.res.AssetManager
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import java.io.File
import kotlin.math.min

/** Members of a [JSONValue.Obj], else null. */
internal val JSONValue.objectValue: Map<String, JSONValue>?
    get() = (this as? JSONValue.Obj)?.value

/** Elements of a [JSONValue.Arr], else null. */
internal val JSONValue.arrayValue: List<JSONValue>?
    get() = (this as? JSONValue.Arr)?.value

/**
 * Owns the assembly panel state model (selection / context / flows / tree /
 * history / mode / depth). [apply] mutates it; [state], [selectionId], [mode]
 * and [getOperations] expose it.
 *
 * History: every recorded commit appends an entry tagged with the open group,
 * if any; undo and redo move the cursor across a contiguous run of the same
 * group as a whole.
 */
class AssemblyPanelMock(template: Map<String, JSONValue>? = null) {

    /** Full assembly state, mirroring the contract `assembly` object. */
    var state: Map<String, JSONValue>
        /**
         * Each update builds a fresh map with `+`, so a snapshot a caller already holds does not
         * change under it.
         */
        private set

    /**
     * Kept for the object's lifetime. `select` and `applyFlow` read its selection, context, ghost
     * and replace entries as defaults.
     */
    private val template: Map<String, JSONValue>

    /** One entry per recorded commit: its group id, or null outside a group. */
    private val entries = mutableListOf<String?>()
    /** entries[0 .. cursor) are applied */
    private var cursor = 0
    /** Counter for generated group ids. */
    private var groupCounter = 0
    /** Group labels by group id, used for the undo / redo labels. */
    private val groupLabels = mutableMapOf<String, String>()
    /** Open group id, label and cursor at beginGroup, while a group is open. */
    private var openGroup: Triple<String, String, Int>? = null

    init {
        // Fallback order is the given map, then the published file resolved from the working
        // directory, then an empty map. With an empty map, state holds only the keys set below.
        this.template = template ?: publishedTemplate(null) ?: emptyMap()
        // The keys below overwrite whatever the template carries, so every instance starts with no
        // selection, context, ghost or replace list, in design mode at beginner depth.
        val initial = this.template.toMutableMap()
        initial["selection"] = JSONValue.Null
        initial["context"] = JSONValue.Null
        initial["contextRequest"] = JSONValue.Int64(0)
        initial["ghost"] = JSONValue.Null
        initial["replace"] = JSONValue.Null
        initial["feedback"] = JSONValue.Arr(emptyList())
        initial["mode"] = JSONValue.Str("design")
        initial["depth"] = JSONValue.Str("beginner")
        // Starts at revision 1 with nothing to undo, matching empty `entries` and `cursor` 0;
        // `bumpRevision` reads the revision back from here.
        initial["history"] = JSONValue.Obj(
            mapOf(
                "canUndo" to JSONValue.Bool(false),
                "canRedo" to JSONValue.Bool(false),
                "undoLabel" to JSONValue.Null,
                "redoLabel" to JSONValue.Null,
                "revision" to JSONValue.Int64(1)
            )
        )
        state = initial
    }

    /** Applies a command; returns an error message when rejected, else null. */
    fun apply(command: EditorCommandPayload): String? {
        // Null args become empty, which matters because several checks treat an empty args map as
        // a bare commit.
        val args = command.args ?: emptyMap()

        when (command.channel) {
            "assembly.history" -> {
                // Undo steps back one entry, or over the whole run of one group. Example: entries
                // [null, "g1", "g1"] with cursor 3 gives cursor 1. An ungrouped entry (null) moves
                // the cursor by exactly one.
                if (command.verb == "undo" && cursor > 0) {
                    val group = entries[cursor - 1]
                    do { cursor-- } while (group != null && cursor > 0 && entries[cursor - 1] == group)
                    bumpRevision()
                } else if (command.verb == "redo" && cursor < entries.size) {
                    // Mirrors undo. Example: entries [null, "g1", "g1"] with cursor 1 redoes both
                    // "g1" entries, giving cursor 3.
                    val group = entries[cursor]
                    do { cursor++ } while (group != null && cursor < entries.size && entries[cursor] == group)
                    bumpRevision()
                } else if (command.verb == "beginGroup") {
                    val label = args["label"]?.stringValue
                    if (label.isNullOrBlank()) return "label is required"
                    if (openGroup != null) return "an undo group is already open"
                    // The counter is never reset, so group ids are unique within one instance.
                    groupCounter++
                    val id = "grp_loopback_$groupCounter"
                    openGroup = Triple(id, label, cursor)
                    groupLabels[id] = label
                    // Revision stays the same, but history is rebuilt so its `group` field reports
                    // the newly open group.
                    bumpRevision(false)
                } else if (command.verb == "endGroup") {
                    // Closes any open group. Entries recorded inside it keep their id, so undo and
                    // redo later treat them as one run.
                    openGroup = null
                    bumpRevision(false)
                } else if (command.verb == "abortGroup") {
                    openGroup?.let {
                        // Example: entries [null, g, g] with cursor 3 counts two applied entries
                        // of g, moves cursor to 1 and leaves [null]. Only history changes.
                        // Revision rises only if an applied entry was removed.
                        val removed = entries.subList(0, cursor).count { e -> e == it.first }
                        cursor -= removed
                        entries.removeAll { e -> e == it.first }
                        cursor = min(cursor, entries.size)
                        openGroup = null
                        bumpRevision(removed > 0)
                    }
                } else if (command.verb != "undo" && command.verb != "redo" && command.verb != "save") {
                    return "assembly.history accepts undo | redo | save | beginGroup | endGroup | abortGroup"
                }
                // Every accepted history command clears the ghost preview.
                state = state + ("ghost" to JSONValue.Null)
                return null
            }

            "assembly.selection" -> {
                when (command.verb) {
                    "select" -> {
                        // Source defaults to "tree" and gesture to "tap" when absent.
                        val source = args["source"]?.stringValue ?: "tree"
                        if (source !in listOf("canvas", "tree")) return "source must be canvas | tree"
                        val gesture = args["gesture"]?.stringValue ?: "tap"
                        if (gesture !in listOf("tap", "longPress")) return "gesture must be tap | longPress"
                        // The select is accepted but ignored here, matching `operations`, which
                        // omits select in presentation mode.
                        if (mode == "presentation") return null
                        // A context opens for a canvas long-press or for any tree selection. A
                        // canvas tap selects and closes any context.
                        val canvasLongPress = source == "canvas" && gesture == "longPress"
                        select(command.target, canvasLongPress || source == "tree")
                        if (canvasLongPress && command.target != null) {
                            // Incremented on each canvas long-press on a target, so repeating the
                            // same selection and context still changes the state.
                            val n = state["contextRequest"]?.intValue ?: 0L
                            state = state + ("contextRequest" to JSONValue.Int64(n + 1L))
                        }
                        return null
                    }
                    "closeContext" -> {
                        state = state + ("context" to JSONValue.Null)
                        return null
                    }
                    "setDepth" -> {
                        val depth = args["depth"]?.stringValue
                        if (depth == null || depth !in depths) return "depth must be beginner | advanced | professional"
                        state = state + ("depth" to JSONValue.Str(depth))
                        return null
                    }
                    else -> return "assembly.selection accepts select | setDepth | closeContext"
                }
            }

            "assembly.mode" -> {
                // Checks run in order and the first failure is returned. Strategy and amount are
                // only validated; state keeps just the mode name.
                if (command.verb != "setMode") return "assembly.mode only accepts verb 'setMode'"
                val modeName = args["mode"]?.stringValue
                if (modeName == null || modeName !in modes) return "unknown mode"
                val strategy = args["strategy"]?.stringValue
                if (strategy != null && strategy !in listOf("transparent", "hidden")) return "unknown strategy"
                val amount = args["amount"]?.doubleValue
                if (amount != null && (amount < 0.0 || amount > 1.0)) return "amount must be within [0, 1]"
                state = state + ("mode" to JSONValue.Str(modeName))
                // Presentation mode drops the current selection and its context.
                if (modeName == "presentation") {
                    state = state + ("selection" to JSONValue.Null) + ("context" to JSONValue.Null)
                }
                // Edits run only in design or interior mode, so any other mode discards a pending
                // preview.
                if (modeName != "design" && modeName != "interior") state = state + ("ghost" to JSONValue.Null)
                return null
            }

            "assembly.tree" -> {
                if (command.verb != "tree") return "assembly.tree only accepts verb 'tree'"
                val action = args["action"]?.stringValue
                if (action == null || action !in treeActions) return "unknown tree action"
                // Only "showAll" may come without a target.
                if (action != "showAll" && command.target == null) return "target is required"
                applyTree(action, command.target)
                return null
            }
        }

        // Each branch above returns on its own, so only flow channels and unknown channels reach
        // this check.
        if (command.channel !in flowChannels) return "unknown channel '${command.channel}'"
        return applyFlow(command, args)
    }

    /**
     * Null when nothing is selected.
     */
    val selectionId: String? get() = state["selection"]?.get("id")?.stringValue
    val mode: String get() = state["mode"]?.stringValue ?: "design"
    val ghostChannel: String? get() = state["ghost"]?.get("channel")?.stringValue

    /** Every operation currently legal. */
    val operations: List<String> get() {
        // These four are listed in every state.
        val ops = mutableListOf("assembly.selection.setDepth", "assembly.tree.tree", "assembly.mode.setMode",
            "assembly.history.save")
        if (mode != "presentation") ops.add("assembly.selection.select")
        // closeContext is listed only while a context object is present, not a JSON null.
        if (state["context"] != null && state["context"] != JSONValue.Null) ops.add("assembly.selection.closeContext")
        if (undoCount > 0) ops.add("assembly.history.undo")
        if (redoCount > 0) ops.add("assembly.history.redo")
        // beginGroup is listed only while no group is open; endGroup and abortGroup only while one
        // is.
        if (openGroup == null) ops.add("assembly.history.beginGroup") else {
            ops.add("assembly.history.endGroup")
            ops.add("assembly.history.abortGroup")
        }
        // Edit previews are listed only in the editing modes. Operations that act on a part also
        // need a selection.
        if (mode == "design" || mode == "interior") {
            ops.add("assembly.add.preview")
            ops.add("assembly.parameter.preview")
            if (selectionId != null) {
                ops.add("assembly.delete.preview"); ops.add("assembly.replace.preview")
                ops.add("assembly.move.preview"); ops.add("assembly.attach.preview")
            }
        }
        // Commit and cancel are listed on whichever channel owns the current ghost.
        ghostChannel?.let { ops.add("$it.cancelPreview"); ops.add("$it.commit") }
        return ops
    }

    // ── flows ──

    private fun applyFlow(command: EditorCommandPayload, args: Map<String, JSONValue>): String? {
        // Accepted on any flow channel whatever the mode or ghost owner. It also closes an open
        // replace list.
        if (command.verb == "cancelPreview") {
            state = state + ("ghost" to JSONValue.Null) + ("replace" to JSONValue.Null)
            return null
        }
        if (command.verb != "preview" && command.verb != "commit") return "${command.channel} accepts preview | commit | cancelPreview"

        // Validation runs before the mode check, so a malformed command is rejected even in a
        // view-only mode.
        validate(command, args)?.let { return it }
        if (mode != "design" && mode != "interior") {
            // The command is accepted, but feedback is replaced by a single error issue and
            // nothing is previewed or recorded.
            state = state + ("feedback" to JSONValue.Arr(listOf(issue("mode.view-only", "$mode mode does not edit the bag", command.target))))
            return null
        }
        // A replace without a candidate, other than a bare commit of the current replace ghost, only
        // opens the candidate list from the template. It builds no ghost and records nothing.
        if (command.channel == "assembly.replace" && args["candidate"] == null &&
            !(command.verb == "commit" && args.isEmpty() && ghostChannel == command.channel)
        ) {
            // Candidates come from the template, or an empty array when it has none.
            val candidates = template["replace"]?.get("candidates") ?: JSONValue.Arr(emptyList())
            state = state + ("replace" to JSONValue.Obj(mapOf("target" to str(command.target), "candidates" to candidates)))
            return null
        }
        // A ghost is built for a preview, a commit with args, or a commit on a channel that does
        // not own the current ghost. For example, channel "assembly.move" gives flow "move". A
        // bare commit on the owning channel keeps the existing ghost.
        if (command.verb == "preview" || args.isNotEmpty() || ghostChannel != command.channel) {
            val base = (template["ghost"]?.objectValue ?: emptyMap()).toMutableMap()
            base["channel"] = JSONValue.Str(command.channel)
            base["flow"] = JSONValue.Str(command.channel.drop("assembly.".length))
            base["target"] = str(command.target)
            base["state"] = JSONValue.Str("valid")
            base["canCommit"] = JSONValue.Bool(true)
            base["issues"] = JSONValue.Arr(emptyList())
            state = state + ("ghost" to JSONValue.Obj(base))
        }
        // A commit clears the ghost it may just have built, along with the replace list and
        // feedback, then records one history entry.
        if (command.verb == "commit") {
            state = state + ("ghost" to JSONValue.Null)
            state = state + ("replace" to JSONValue.Null)
            state = state + ("feedback" to JSONValue.Arr(emptyList()))
            recordCommit()
        }
        return null
    }

    /**
     * Returns the first argument error for the channel, or null. Channels not listed here need
     * nothing.
     */
    private fun validate(command: EditorCommandPayload, args: Map<String, JSONValue>): String? {
        when (command.channel) {
            "assembly.replace", "assembly.add", "assembly.delete" ->
                if (command.target == null) return "target is required"
            "assembly.parameter" -> {
                // A bare commit passes, and so does any command carrying parameters, a preset or a
                // hardwareSet.
                if (!(command.verb == "commit" && args.isEmpty()) && args["parameters"] == null &&
                    args["preset"] == null && args["hardwareSet"] == null
                ) {
                    return "assembly.parameter needs parameters, preset or hardwareSet"
                }
            }
            "assembly.move" -> {
                val point = args["point"]?.arrayValue
                if (point != null) {
                    // A three-element point is accepted at once and skips the target check. The
                    // element types are not checked.
                    if (point.size != 3) return "point must be [x, y, z] in millimetres"
                    return null
                }
                // u and v are required for a preview or a commit with args; a bare commit skips
                // them.
                if (command.verb == "preview" || args.isNotEmpty()) {
                    if (args["u"]?.doubleValue == null) return "u / v or point is required"
                    args["v"]?.doubleValue ?: return "u / v or point is required"
                }
                if (command.target == null) return "target is required"
            }
            "assembly.attach" ->
                if (!(command.verb == "commit" && args.isEmpty())) {
                    val action = args["action"]?.stringValue
                    if (action == null || action !in listOf("detach", "reattach", "attach")) {
                        return "action must be detach | reattach | attach"
                    }
                }
        }
        return null
    }

    // ── selection ──

    private fun select(target: String?, opensContext: Boolean) {
        // A null target clears both selection and context.
        if (target == null) {
            state = state + ("selection" to JSONValue.Null) + ("context" to JSONValue.Null)
            return
        }
        val row = treeRow(target)
        // A feature selection targets the feature, never its members.
        val isFeature = target.startsWith("feat_") || row?.get("level")?.stringValue == "feature"
        // Starts from the template selection so its extra fields carry through, then sets the
        // fields that depend on the target.
        val selection = (template["selection"]?.objectValue ?: emptyMap()).toMutableMap()
        selection["id"] = JSONValue.Str(target)
        selection["componentId"] = if (isFeature) JSONValue.Null else JSONValue.Str(target)
        selection["kind"] = JSONValue.Str(if (isFeature) "feature" else "component")
        selection["highlightIds"] = JSONValue.Arr(if (isFeature) emptyList() else listOf(JSONValue.Str(target)))
        // Name and definitionKey are set only when the tree row has them. Otherwise any template
        // values remain.
        row?.get("name")?.stringValue?.let { selection["name"] = JSONValue.Str(it) }
        row?.get("definitionKey")?.stringValue?.let { selection["definitionKey"] = JSONValue.Str(it) }
        state = state + ("selection" to JSONValue.Obj(selection))

        val templateId = template["selection"]?.get("id")?.stringValue
        val templateContextTarget = template["context"]?.get("target")?.stringValue
        val deepTemplate = template["context"]?.objectValue
        // The template's detailed context is reused only for the template's own selection id or
        // context target, with its target rewritten.
        if (opensContext && deepTemplate != null && (target == templateId || target == templateContextTarget)) {
            state = state + ("context" to JSONValue.Obj(deepTemplate.toMutableMap().also { it["target"] = JSONValue.Str(target) }))
        } else if (opensContext) {
            // Any other target gets a generic context titled by the row name, or by the id when
            // there is no row.
            state = state + ("context" to JSONValue.Obj(mapOf(
                "type" to JSONValue.Str("generic"), "target" to JSONValue.Str(target),
                "title" to JSONValue.Str(row?.get("name")?.stringValue ?: target),
                "sections" to JSONValue.Arr(emptyList()))))
        } else {
            // A selection that does not open a context closes any context already open.
            state = state + ("context" to JSONValue.Null)
        }
    }

    private fun treeRow(id: String): Map<String, JSONValue>? {
        // Rows are read from the current state, so earlier tree actions are seen. Returns null
        // when there is no tree or rows.
        val rows = state["tree"]?.get("rows")?.arrayValue ?: return null
        return rows.firstOrNull { it["id"]?.stringValue == id }?.objectValue
    }

    private fun applyTree(action: String, target: String?) {
        // Works on copies, then writes the whole tree back as a new object.
        val tree = (state["tree"]?.objectValue ?: emptyMap()).toMutableMap()
        val hidden = (tree["hidden"]?.arrayValue ?: emptyList()).toMutableList()
        var rows = tree["rows"]?.arrayValue ?: emptyList()
        when (action) {
            "toggleVisibility" -> {
                // Toggles by removing the id if present, else adding it. `apply` has already
                // ensured a target here.
                val value = JSONValue.Str(target ?: "")
                if (!hidden.remove(value)) hidden.add(value)
            }
            "isolate" -> {
                // Isolating the already isolated target again clears the isolation.
                tree["isolated"] = if (tree["isolated"]?.stringValue == target) JSONValue.Null else str(target)
            }
            "showAll" -> {
                hidden.clear()
                tree["isolated"] = JSONValue.Null
            }
            else -> rows = rows.map { element ->
                val row = element.objectValue?.toMutableMap()
                if (row != null && row["id"]?.stringValue == target) {
                    row["expanded"] = JSONValue.Bool(action == "expand")
                    JSONValue.Obj(row)
                } else element
            }
        }
        tree["hidden"] = JSONValue.Arr(hidden)
        tree["rows"] = JSONValue.Arr(rows)
        state = state + ("tree" to JSONValue.Obj(tree))
    }

    // ── history ──

    /** Records a successful commit; truncation keeps a new edit the tip. */
    fun recordCommit() {
        // Drops the redo tail so a new edit becomes the tip. Example: entries [a, b, c] with
        // cursor 1 becomes [a] before the append.
        while (entries.size > cursor) entries.removeAt(entries.size - 1)
        // Tagged with the open group's id, or null outside a group.
        entries.add(openGroup?.first)
        cursor = entries.size
        bumpRevision()
    }

    private val undoCount get() = cursor
    private val redoCount get() = entries.size - cursor

    /**
     * Ungrouped entries, and groups without a stored label, show "Edit".
     */
    private fun label(group: String?): JSONValue = JSONValue.Str(group?.let { groupLabels[it] } ?: "Edit")

    private fun bumpRevision(changed: Boolean = true) {
        // Adds one to the previous revision, or zero when `changed` is false. A missing revision
        // counts as 1.
        val revision = (state["history"]?.get("revision")?.intValue ?: 1L) + if (changed) 1L else 0L
        val history = mutableMapOf<String, JSONValue>(
            "canUndo" to JSONValue.Bool(undoCount > 0),
            "canRedo" to JSONValue.Bool(redoCount > 0),
            "undoLabel" to if (undoCount > 0) label(entries[cursor - 1]) else JSONValue.Null,
            "redoLabel" to if (redoCount > 0) label(entries[cursor]) else JSONValue.Null,
            "revision" to JSONValue.Int64(revision),
            "undoGroupId" to (entries.getOrNull(cursor - 1)?.let { JSONValue.Str(it) } ?: JSONValue.Null),
            "group" to JSONValue.Null
        )
        // Counts every entry tagged with the open group, including undone ones above the cursor.
        openGroup?.let {
            val opened = entries.count { e -> e == it.first }
            history["group"] = JSONValue.Obj(mapOf("id" to JSONValue.Str(it.first), "entries" to JSONValue.Int64(opened.toLong())))
        }
        state = state + ("history" to JSONValue.Obj(history))
    }

    /**
     * Builds an error-severity feedback record with no recommendation.
     */
    private fun issue(code: String, message: String, target: String?): JSONValue = JSONValue.Obj(mapOf(
        "severity" to JSONValue.Str("error"), "code" to JSONValue.Str(code),
        "message" to JSONValue.Str(message), "target" to str(target), "recommendation" to JSONValue.Null))

    private fun str(value: String?): JSONValue = value?.let { JSONValue.Str(it) } ?: JSONValue.Null

    companion object {
        /**
         * All ten channels this class answers. `handles` checks membership in this list.
         */
        val channels = listOf(
            "assembly.selection", "assembly.add", "assembly.replace", "assembly.move",
            "assembly.parameter", "assembly.attach", "assembly.delete", "assembly.tree",
            "assembly.history", "assembly.mode")
        /**
         * The six channels routed through `applyFlow`.
         */
        val flowChannels = listOf(
            "assembly.add", "assembly.replace", "assembly.move",
            "assembly.parameter", "assembly.attach", "assembly.delete")
        val depths = listOf("beginner", "advanced", "professional")
        val modes = listOf("design", "presentation", "interior", "exploded")
        val treeActions = listOf("expand", "collapse", "toggleVisibility", "isolate", "showAll")

        fun handles(channel: String) = channel in channels

        /**
         * Published seed from contracts/bridge/examples/assembly.state.json,
         * read from assets/examples/assembly.state.json when [assets] is given.
         */
        fun publishedTemplate(assets: AssetManager? = null): Map<String, JSONValue>? {
            // With assets, reads the bundled copy. Without them, reads a path relative to the
            // working directory. Any read or parse failure yields null.
            val envelope = if (assets != null) {
                runCatching { assets.open("examples/assembly.state.json").bufferedReader().use { JSONValue.parse(it.readText()) } }.getOrNull()
            } else {
                runCatching { JSONValue.parse(File("../contracts/bridge/examples/assembly.state.json").readText()) }.getOrNull()
            } ?: return null
            // Takes payload, then parameters, then the assembly object. Returns null if any level
            // is missing or is not an object.
            return envelope["payload"]?.get("parameters")?.get("assembly")?.objectValue
        }
    }
}
