/*
 * Simulates the native camera and interaction model in memory, so that editor commands can be
 * checked and answered without a real renderer. apply sends commands on the interaction channel to
 * applyInteraction and sends every other command to a camera action picked by its "action"
 * argument. Each action changes the private-set fields and returns null on success or a short
 * reason on failure. state and operations read those same fields back as a JSON snapshot and as
 * the list of operations allowed right now. enterView, enterPresentation and exitLocalEdit are the
 * shared steps that keep the tool, the local-edit target and the projection consistent when the
 * view changes.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * Mocked native camera. Answers the camera and interaction channels and keeps a two-dimension
 * interaction model: a view state plus an optional tool.
 */
class CameraPanelMock {
    // view state
    var viewState = "navigation"
        private set
    /**
     * When non-null, this takes the place of viewState in interactionState. It is set by select,
     * setMode and the localEdit/surfaceEdit actions, and every enterView call clears it.
     */
    var tool: String? = null
        private set
    var selection: String? = null
        private set

    // camera
    var projection = "perspective"
        private set
    /**
     * Becomes null after a reset, even though reset returns the pose to the three-quarter
     * front-left angles.
     */
    var standardView: String? = "threeQuarterFrontLeft"
        private set
    var framing = "standardView"
        private set
    /**
     * Holds the "bottom" argument of the occlusion action, and becomes null when that argument is
     * missing or not a number.
     */
    var occlusion: Double? = null
        private set

    // local/surface edit
    var localEditTarget: String? = null
        private set
    /**
     * Always true for surfaceEdit; for localEdit it follows the "orthographic" argument and
     * defaults to true. It also decides the projection while the edit is active.
     */
    var localEditOrthographic = false
        private set

    // interior + exploded
    var interiorStrategy = "transparent"
        private set
    /**
     * Kept within [0, 1]; the exploded action turns any amount up to 0.001 into 0, and setMode
     * exploded raises 0 to 0.5.
     */
    var explodeAmount = 0.0
        private set
    var focusGroup: String? = null
        private set

    // turntable + debug
    var turntableRunning = false
        private set
    var turntablePaused = false
        private set
    var turntableDirection = "clockwise"
        private set
    /**
     * Only speeds in (0, 45] are accepted by applyTurntable.
     */
    var turntableSpeed = 15.0
        private set
    var debug = false
        private set

    // pose
    private var yaw = 129.56
    /**
     * Together with yaw, changed only by the standardView and reset actions (through orientation)
     * and by local edit, which sets 180 and 0.
     */
    private var pitch = 12.0

    /** The active tool, or the view state when no tool is active. */
    val interactionState: String get() = tool ?: viewState

    /** Snapshot of the camera state as JSON. */
    val state: JSONValue
        get() = JSONValue.Obj(mapOf(
            "interactionState" to str(interactionState),
            "viewState" to str(viewState),
            "tool" to str(tool),
            "selection" to str(selection),
            "projection" to str(projection),
            "standardView" to str(standardView),
            "framing" to str(framing),
            "canReturnTo3D" to JSONValue.Bool(localEditTarget != null),
            "localEdit" to JSONValue.Obj(mapOf(
                "target" to str(localEditTarget),
                "orthographic" to JSONValue.Bool(localEditOrthographic)
            )),
            "interior" to JSONValue.Obj(mapOf(
                "active" to JSONValue.Bool(viewState == "interior"),
                "strategy" to str(interiorStrategy)
            )),
            "exploded" to JSONValue.Obj(mapOf(
                "active" to JSONValue.Bool(viewState == "exploded"),
                "amount" to JSONValue.Double64(explodeAmount),
                "focusGroup" to str(focusGroup)
            )),
            "turntable" to JSONValue.Obj(mapOf(
                "running" to JSONValue.Bool(turntableRunning),
                "paused" to JSONValue.Bool(turntablePaused),
                "direction" to str(turntableDirection),
                "speed" to JSONValue.Double64(turntableSpeed)
            )),
            "debug" to JSONValue.Bool(debug),
            "pose" to JSONValue.Obj(mapOf(
                "pivot" to JSONValue.Arr(listOf(
                    JSONValue.Double64(0.0),
                    JSONValue.Double64(264.5),
                    JSONValue.Double64(0.0)
                )),
                "yaw" to JSONValue.Double64(yaw),
                "pitch" to JSONValue.Double64(pitch),
                "roll" to JSONValue.Double64(0.0),
                "distance" to JSONValue.Double64(1348.86),
                "projection" to str(projection),
                "fov" to JSONValue.Double64(if (viewState == "presentation") 30.0 else 40.0),
                "orthoSize" to JSONValue.Double64(434.53),
                "framing" to str(framing),
                "mode" to str(interactionState)
            ))
        ))

    /** Operations available in the current state, prefixed with their channel. */
    val operations: List<String>
        get() {
            // These five camera operations are offered in every state; the ones added below depend
            // on selection, local edit and viewState.
            val out = mutableListOf("frameAll", "reset", "standardView", "projection", "debug")
            if (selection != null) out.addAll(listOf("frameSelection", "focus"))
            // An active local edit offers only its exit, while presentation and exploded views
            // offer no way to enter one.
            if (localEditTarget != null) {
                out += "exitLocalEdit"
            } else if (viewState != "presentation" && viewState != "exploded") {
                out.addAll(listOf("localEdit", "surfaceEdit"))
            }
            if (viewState != "interior") out += "interior"
            out += "exploded"
            if (viewState == "exploded") out += "focusGroup"
            if (viewState != "presentation") out += "presentation"
            // Example: in navigation with no tool, design is left out, but once a selection tool
            // is active it is offered again.
            if (viewState != "navigation" || tool != null) out += "design"
            out += "turntable"
            val result = out.map { "$channel.$it" }.toMutableList()
            // Tools go on the interaction channel. Example: in exploded with no tool, canEnter
            // lets only "selection" through, giving "interaction.selection".
            result += tools.filter { it != interactionState && canEnter(it) }.map { "$interactionChannel.$it" }
            return result
        }

    /** Verb/action dispatch; null on success, a failure reason otherwise. */
    fun apply(command: EditorCommandPayload): String? {
        // The interaction channel is checked first, so its commands never reach the camera verb
        // check.
        if (command.channel == interactionChannel) return applyInteraction(command)
        // Any command not on the interaction channel is treated as a camera command as long as its
        // verb is the camera channel name.
        if (command.verb != channel) return "$channel channel only accepts verb '$channel'"
        val args = command.args.orEmpty()
        return when (args["action"]?.stringValue) {
            "projection" -> {
                val p = args["projection"]?.stringValue
                if (p == null || p !in listOf("perspective", "orthographic")) "unknown projection"
                else { projection = p; null }
            }
            "standardView" -> {
                val v = args["view"]?.stringValue
                if (v == null || v !in standardViews) "unknown view"
                else {
                    standardView = v; framing = "standardView"
                    // Sets the pose from the preset. Example: "top" gives yaw 180 and pitch 90.
                    val o = orientation(v); yaw = o.first; pitch = o.second
                    null
                }
            }
            "focus" -> if (command.target == null) "target is required" else { framing = "selection"; null }
            "frameSelection" -> if (selection == null) "nothing selected" else { framing = "selection"; null }
            "frameAll" -> { framing = frameForView(); null }
            "occlusion" -> { occlusion = args["bottom"]?.doubleValue; framing = frameForView(); null }
            "reset" -> {
                exitLocalEdit()
                // Local edit is left first so its projection and framing are replaced here.
                // viewState and any non-edit tool are kept.
                projection = "perspective"; standardView = null
                val o = orientation("threeQuarterFrontLeft"); yaw = o.first; pitch = o.second
                framing = "standardView"; null
            }
            "localEdit", "surfaceEdit" -> {
                if (command.target == null) "target is required"
                else {
                    // Checked only after the target, so a missing target is reported before the
                    // view restriction.
                    if (viewState == "presentation" || viewState == "exploded") {
                        "no editable surface in $interactionState"
                    } else {
                        val mode = args["action"]?.stringValue ?: "localEdit"
                        tool = mode
                        localEditTarget = command.target
                        // Example: surfaceEdit with orthographic=false still edits
                        // orthographically, while localEdit with the same argument switches to
                        // perspective.
                        localEditOrthographic = if (mode == "surfaceEdit")
                            true else (args["orthographic"]?.boolValue ?: true)
                        projection = if (localEditOrthographic) "orthographic" else "perspective"
                        framing = "surface"; yaw = 180.0; pitch = 0.0
                        null
                    }
                }
            }
            "exitLocalEdit" -> { exitLocalEdit(); null }
            "interior" -> {
                // A missing strategy falls back to "transparent"; entering interior drops any tool
                // and local edit through enterView.
                val strategy = args["strategy"]?.stringValue ?: "transparent"
                if (strategy !in listOf("transparent", "hidden")) "unknown strategy"
                else { interiorStrategy = strategy; enterView("interior"); framing = "interior"; null }
            }
            "exploded" -> {
                val amount = args["amount"]?.doubleValue
                if (amount == null) "amount is required"
                else if (amount < 0 || amount > 1) "amount must be within [0, 1]"
                else {
                    // Amounts up to 0.001 count as closing the explosion. Example: 0.0005 returns
                    // to navigation with framing wholeBag, while 0.3 in navigation enters the
                    // exploded view.
                    if (amount <= 0.001) {
                        explodeAmount = 0.0; focusGroup = null
                        enterView("navigation"); framing = "wholeBag"
                    } else {
                        explodeAmount = amount
                        if (viewState != "exploded") enterView("exploded")
                        framing = "exploded"
                    }
                    null
                }
            }
            "focusGroup" -> {
                // A focus group needs both the exploded view and a target; both failures give the
                // same message.
                if (viewState != "exploded" || command.target == null) "unknown exploded group"
                else { focusGroup = command.target; null }
            }
            "presentation" -> { enterPresentation(); null }
            "design" -> {
                // Returns to plain navigation by stopping the turntable and collapsing the
                // explosion; selection is kept.
                turntableRunning = false; turntablePaused = false; explodeAmount = 0.0; focusGroup = null
                enterView("navigation"); framing = "wholeBag"
                null
            }
            "turntable" -> applyTurntable(args)
            "debug" -> { debug = args["enabled"]?.boolValue ?: !debug; null }
            else -> "unknown camera action"
        }
    }

    private fun applyInteraction(command: EditorCommandPayload): String? {
        if (command.verb == "select") {
            // Selecting a target outside presentation switches to the selection tool only when no
            // other tool is active. Clearing the selection drops that tool but no other tool.
            selection = command.target
            if (command.target != null && tool == null && viewState != "presentation") {
                tool = "selection"
            } else if (command.target == null && tool == "selection") {
                tool = null
            }
            return null
        }
        if (command.verb != "setMode") return "interaction channel accepts 'select' and 'setMode'"
        return when (val mode = command.args?.get("mode")?.stringValue) {
            null -> "interaction channel accepts 'select' and 'setMode'"
            "navigation" -> {
                // With a tool active, only the tool and any local edit are dropped, so the view
                // stays. Example: the selection tool in interior returns to interior, not
                // navigation.
                if (tool != null) { exitLocalEdit(); tool = null }
                else enterView("navigation")
                null
            }
            "exploded", "interior" -> {
                enterView(mode)
                if (mode == "exploded" && explodeAmount == 0.0) explodeAmount = 0.5
                null
            }
            "presentation" -> { enterPresentation(); null }
            "localEdit", "surfaceEdit" ->
                if (command.target == null) "target is required"
                else apply(EditorCommandPayload(
                    channel, channel, command.target, command.sequence,
                    mapOf("action" to JSONValue.Str(mode))
                ))
            else -> if (mode !in tools) "unknown interaction mode '$mode'"
                    else if (canEnter(mode)) { exitLocalEdit(); tool = mode; null }
                    else if (viewState == "presentation")
                        "presentation is view-only"
                    else "exploded view allows selection only"
        }
    }

    private fun applyTurntable(args: Map<String, JSONValue>): String? {
        // Direction and speed are stored before "run" is checked, so a bad run value still leaves
        // them changed.
        args["direction"]?.stringValue?.let {
            if (it !in listOf("clockwise", "counterclockwise")) return "unknown direction"
            turntableDirection = it
        }
        args["speed"]?.doubleValue?.let {
            if (it <= 0 || it > 45) return "speed must be within (0, 45]"
            turntableSpeed = it
        }
        // With no "run" argument, the turntable starts, which enters presentation if needed.
        val run = args["run"]?.stringValue ?: "start"
        when (run) {
            "start" -> {
                if (viewState != "presentation") enterPresentation()
                turntableRunning = true; turntablePaused = false
            }
            "pause" -> if (turntableRunning) turntablePaused = true
            "resume" -> if (turntableRunning) turntablePaused = false
            "stop" -> { turntableRunning = false; turntablePaused = false }
            else -> return "run must be start | pause | resume | stop"
        }
        return null
    }

    private fun canEnter(tool: String): Boolean {
        // Presentation allows no tool, and exploded allows only selection.
        if (viewState == "presentation") return false
        if (viewState == "exploded") return tool == "selection"
        return true
    }

    /**
     * The whole-bag framing is used for every view except interior and exploded, presentation
     * included.
     */
    private fun frameForView(): String =
        if (viewState == "interior") "interior" else if (viewState == "exploded") "exploded" else "wholeBag"

    /**
     * Switching view always drops the tool and the local-edit target; leaving local edit restores
     * perspective, and framing is left to the caller.
     */
    private fun enterView(view: String) {
        viewState = view
        tool = null
        // The projection is reset only when leaving a local edit, so a projection set by the
        // projection action survives other view changes.
        if (localEditTarget != null) projection = "perspective"
        localEditTarget = null
    }

    private fun enterPresentation() {
        // The selection is cleared as well as the tool, so presentation starts with nothing
        // selected.
        selection = null
        enterView("presentation")
        standardView = "threeQuarterFrontLeft"
        framing = "standardView"
        projection = "perspective"
    }

    private fun exitLocalEdit() {
        // Does nothing without a target, so callers can invoke it unconditionally without
        // resetting framing to "free".
        if (localEditTarget == null) return
        tool = null; localEditTarget = null
        projection = "perspective"; framing = "free"
    }

    companion object {
        const val channel = "camera"
        const val interactionChannel = "interaction"

        /**
         * The only view names the standardView action accepts.
         */
        val standardViews = listOf(
            "front", "back", "left", "right", "top", "bottom",
            "threeQuarterFrontLeft", "threeQuarterFrontRight", "threeQuarterBackLeft", "threeQuarterBackRight"
        )
        /**
         * The names setMode accepts as tools. localEdit and surfaceEdit are routed through apply
         * before this list is checked.
         */
        val tools = listOf("selection", "placement", "transform", "surfaceEdit", "localEdit")

        /**
         * Maps null to JSON null so that optional fields still appear in the snapshot.
         */
        private fun str(s: String?): JSONValue = s?.let { JSONValue.Str(it) } ?: JSONValue.Null

        /** Yaw and pitch for a preset view; unknown views fall back to the three-quarter front-left pose. */
        private fun orientation(view: String): Pair<Double, Double> = when (view) {
            "front" -> 180.0 to 0.0
            "back" -> 0.0 to 0.0
            "left" -> 90.0 to 0.0
            "right" -> -90.0 to 0.0
            "top" -> 180.0 to 90.0
            "bottom" -> 180.0 to -90.0
            "threeQuarterFrontLeft" -> 129.56 to 12.0
            "threeQuarterFrontRight" -> -129.56 to 12.0
            "threeQuarterBackLeft" -> 50.44 to 12.0
            "threeQuarterBackRight" -> -50.44 to 12.0
            else -> 129.56 to 12.0
        }

        /**
         * True for the camera and interaction channels, the two that apply answers.
         */
        fun handles(channel: String) = channel == Companion.channel || channel == interactionChannel
    }
}
