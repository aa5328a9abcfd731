/*
 * Simulates a shape-editing panel in memory. Commands arrive through apply, are routed by their
 * action argument to applyAction, and change a working draft of dimensions that a commit copies
 * into the committed copy. Every length edit goes through setLength, which bounds it by profile
 * through clamp and then relabels the size preset with refreshPreset. Drags snapshot the draft at
 * beginDrag and rebuild each update from that snapshot, so beginDrag must come before updateDrag
 * and endDrag. The state getter derives the outline, contour control points, measurements and
 * manipulators from the draft on every access.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import kotlin.math.abs
import kotlin.math.max

/**
 * Loopback mock of the shape panel. It models the panel-gusset size presets,
 * the contour control points (all exposed to the Professional profile), the
 * validation profiles and the draft/commit cycle.
 */
class ShapePanelMock(var profile: String = "beginner") {
    /**
     * Last committed dimensions. discardDraft restores the draft from it, and the canCommit and
     * manufacturing entries in state compare the draft against it.
     */
    private var committed = Dimensions()
    /**
     * Working dimensions that every edit writes to; state reports these rather than the committed
     * ones.
     */
    private var draft = Dimensions()
    /**
     * True only between a beginDrag and its endDrag, a cancel, a commit or an interrupting edit;
     * updateDrag is refused otherwise.
     */
    private var dragging = false
    /**
     * Handle named at beginDrag; updateDrag must name the same one.
     */
    private var dragHandle: String? = null
    /**
     * Snapshot of the draft taken at beginDrag. Each updateDrag restarts from it, and stopDrag and
     * cancelDrag restore it.
     */
    private var dragStart = Dimensions()
    /** When set, width and height edits scale each other. */
    private var proportionLock = false

    /** Builds the shape panel snapshot, mirroring the semantic state. */
    val state: JSONValue get() {
        // The outline comes from the draft, so preview edits show at once. canCommit and the
        // manufacturing status below depend on whether the draft still equals committed.
        val outline = getOutline()
        return JSONValue.Obj(mapOf(
            "profile" to JSONValue.Str(profile),
            "family" to JSONValue.Str("geometry.panel-gusset-family"),
            "resolver" to JSONValue.Str("panel-gusset-semantic/1.0.0"),
            "sizePreset" to JSONValue.Str(draft.sizePreset),
            "presetStatus" to JSONValue.Str(draft.presetStatus),
            "proportionLock" to JSONValue.Bool(proportionLock),
            "dragging" to JSONValue.Bool(dragging),
            "dragHandle" to (if (dragHandle != null) JSONValue.Str(dragHandle!!) else JSONValue.Null),
            "validity" to JSONValue.Str("valid"),
            "canCommit" to JSONValue.Bool(draft != committed),
            "parameters" to JSONValue.Obj(mapOf(
                "width" to mm(draft.width), "height" to mm(draft.height), "depth" to mm(draft.depth),
                "cornerRoundness" to JSONValue.Obj(mapOf("value" to JSONValue.Double64(draft.roundness),
                    "source" to JSONValue.Str("explicit-user"))),
                "cornerRadius" to mm(draft.cornerRadius),
                "handleDrop" to mm(draft.handleDrop),
                "sizePreset" to JSONValue.Obj(mapOf("value" to JSONValue.Str(draft.sizePreset), "source" to JSONValue.Str("explicit-user"))),
                "topWidth" to mm(draft.top),
                "bottomWidth" to mm(draft.bottom),
                "topTaper" to JSONValue.Obj(mapOf("value" to JSONValue.Double64(draft.topTaper), "source" to JSONValue.Str("explicit-user"))),
                "topDepth" to mm(draft.depth * (1 - draft.topTaper)),
                "topCornerRadius" to mm(draft.topCornerRadius),
                "topCurve" to mm(draft.topCurve),
                "bottomCurve" to mm(draft.bottomCurve),
                "sideCurve" to mm(draft.sideCurve),
            )),
            "outline" to JSONValue.Arr(outline.map {
                // Each outline point becomes a two-element [x, y] array.
                JSONValue.Arr(listOf(JSONValue.Double64(it.first), JSONValue.Double64(it.second)))
            }),
            "controlPoints" to JSONValue.Arr(getControlPoints()),
            "measurements" to JSONValue.Arr(listOf(
                measurement("width", draft.width),
                measurement("height", draft.height),
                measurement("depth", draft.depth),
            )),
            "manipulators" to JSONValue.Arr(listOf(
                manipulator("width", draft.width, listOf(draft.width / 2, draft.height / 2, 0.0), listOf(1.0, 0.0, 0.0)),
                manipulator("height", draft.height, listOf(0.0, draft.height, 0.0), listOf(0.0, 1.0, 0.0)),
                manipulator("depth", draft.depth, listOf(0.0, draft.height / 2, draft.depth / 2), listOf(0.0, 0.0, 1.0)),
            )),
            "dependencies" to JSONValue.Arr(emptyList()),
            "manufacturing" to JSONValue.Obj(mapOf(
                "stale" to JSONValue.Bool(false),
                "feasibility" to JSONValue.Str(if (draft == committed) "feasible" else "needs-revalidation"),
                "pattern" to JSONValue.Str(if (draft == committed) "current" else "needs-revalidation"),
            )),
            "issues" to JSONValue.Arr(emptyList()),
        ))
    }

    /** Applies an incoming command; returns null on success or a diagnostic. */
    fun apply(command: EditorCommandPayload): String? {
        // discardDraft is honoured under any verb because it is checked before the verb filter. It
        // resets the draft to committed and drops any drag.
        if (command.args?.get("action")?.stringValue == "discardDraft") {
            draft = committed.copy(); dragging = false; dragHandle = null; return null
        }
        // cancelPreview restores the drag baseline during a drag; outside a drag it leaves the
        // draft as it is.
        if (command.verb == "cancelPreview") { cancelDrag(); return null }
        val args = command.args ?: emptyMap()
        // A missing action ends in the unknown shape action diagnostic from applyAction.
        val action = args["action"]?.stringValue ?: ""
        if (action == "cancelDrag") { cancelDrag(); return null }
        // endDrag commits the dragged draft as it stands, keeping what updateDrag set. It needs
        // verb commit and an active drag.
        if (action == "endDrag") {
            if (command.verb != "commit") return "endDrag requires verb commit"
            if (!dragging) return "no active drag"
            committed = draft.copy(); dragging = false; dragHandle = null; return null
        }
        // All remaining actions need preview or commit; preview never touches committed.
        if (command.verb != "preview" && command.verb != "commit") {
            return "shape channel accepts preview, commit, or cancelPreview"
        }
        // On a diagnostic the method returns before the commit step, so committed stays unchanged.
        applyAction(action, args)?.let { return it }
        // A successful commit also ends any drag without restoring its baseline.
        if (command.verb == "commit") { committed = draft.copy(); dragging = false; dragHandle = null }
        return null
    }

    /**
     * Dispatches by action and returns null on success or a message. Edits other than drag steps
     * and the lock first call stopDrag, which discards an active drag's updates by restoring its
     * baseline.
     */
    private fun applyAction(action: String, args: Map<String, JSONValue>): String? { return when (action) {
        "applyPreset" -> {
            val preset = args["preset"]?.stringValue ?: return "preset is required"
            stopDrag()
            applyPreset(preset)
        }
        "setParameter" -> {
            val key = args["key"]?.stringValue ?: return "key and value are required"
            val value = args["value"] ?: return "key and value are required"
            stopDrag()
            // A numeric value goes to setLength for any key. A string is accepted only for
            // sizePreset or size, as a preset name.
            val n = value.doubleValue
            if (n != null) setLength(key, n)
            else if ((key == "sizePreset" || key == "size") && value.stringValue != null) applyPreset(value.stringValue!!)
            else "value must be a number or a string"
        }
        "setMillimetres" -> {
            // Same as a numeric setParameter, but both key and mm must be present.
            val key = args["key"]?.stringValue
            val mm = args["mm"]?.doubleValue
            if (key != null && mm != null) {
                stopDrag()
                setLength(key, mm)
            } else "key and mm are required"
        }
        "setSemantic" -> {
            val semantic = args["semantic"]?.stringValue ?: return "semantic is required"
            stopDrag()
            when (semantic) {
                "size" -> {
                    val p = args["preset"]?.stringValue ?: ""
                    applyPreset(p)
                }
                "roundness" -> {
                    val v = args["value"]?.doubleValue ?: return "value is required"
                    // Uses the same bounds as the cornerRoundness key in setLength, but skips the
                    // preset refresh.
                    draft.roundness = clamp(v, 0.05, 0.60, 0.0, 1.0)
                    null
                }
                else -> "unknown semantic '$semantic'"
            }
        }
        "beginDrag" -> {
            // Any handle starting with contour. is accepted here. An unknown point name is
            // reported only by dragContour on the first updateDrag.
            val handle = args["handle"]?.stringValue ?: ""
            if (handle in handleNames || handle.startsWith("contour.")) {
                dragging = true; dragHandle = handle; dragStart = draft.copy(); null
            } else "unknown manipulator"
        }
        "updateDrag" -> {
            val handle = args["handle"]?.stringValue ?: return "handle is required"
            if (!dragging || dragHandle != handle) return "no active $handle drag"
            // Each update starts over from the baseline, so values are absolute rather than
            // cumulative: updating width to 400 and then to 420 leaves 420.
            draft = dragStart.copy()
            if (handle.startsWith("contour.")) {
                val x = args["x"]?.doubleValue
                val y = args["y"]?.doubleValue
                // drop(8) removes the eight-character contour. prefix, leaving the point name that
                // dragContour matches.
                if (x != null && y != null) dragContour(handle.drop(8), x, y)
                else "x and y are required"
            } else {
                val value = args["value"]?.doubleValue ?: return "value is required"
                // The roundness handle is stored under the cornerRoundness key; the other named
                // handles pass through unchanged.
                setLength(if (handle == "roundness") "cornerRoundness" else handle, value)
            }
        }
        "setProportionLock" -> {
            // The lock can be toggled mid-drag, because this action does not call stopDrag.
            val locked = args["locked"]?.boolValue ?: return "locked is required"
            proportionLock = locked
            null
        }
        "setProfile" -> {
            val p = args["profile"]?.stringValue ?: return "unknown validation profile"
            // Switching profile changes the clamp bounds for later edits but does not reclamp
            // values already stored.
            if (p !in listOf("beginner", "advanced", "professional")) return "unknown validation profile"
            stopDrag()
            profile = p
            null
        }
        else -> "unknown shape action '$action'"
    } }

    /** Drags a contour control point on the panel's side silhouette. Each
     *  point resolves to the length parameters its dragged axis controls
     *  (x sets the top or bottom width, y sets the height or a curve/radius). */
    private fun dragContour(point: String, x: Double, y: Double): String? = when (point) {
        "topRight", "topLeft" -> { setLength("topWidth", 2 * abs(x)); setLength("height", y) }
        "bottomRight", "bottomLeft" -> setLength("bottomWidth", 2 * abs(x))
        "sideRight", "sideLeft" -> setLength("sideCurve", abs(x) - (draft.top + draft.bottom) / 4)
        "topCenter" -> setLength("topCurve", y - draft.height)
        "bottomCenter" -> setLength("bottomCurve", draft.bottomCurve - y)
        "topRoundRight", "topRoundLeft" -> setLength("topCornerRadius", max(0.0, (draft.height - 10.0 - y) / 0.414))
        "bottomRoundRight", "bottomRoundLeft" -> setLength("cornerRadius", max(0.0, (y - draft.bottomCurve - 10.0) / 0.414))
        else -> "unknown contour point '$point'"
    }

    /**
     * Clamps a named length to that parameter's recommended or hard bounds, then relabels the
     * preset. An out-of-range value is bounded without a diagnostic; only an unknown key returns
     * one.
     */
    private fun setLength(key: String, value: Double): String? {
        when (key) {
            "width" -> {
                // Example with the lock on and a width of 380 and height of 300: a width of 456
                // gives k = 1.2, so the height becomes 360. Under beginner, a width of 500 would
                // first clamp to 460.
                val v = clamp(value, 300.0, 460.0, 200.0, 600.0)
                // The zero check avoids dividing by a zero width.
                if (proportionLock && draft.width != 0.0) {
                    val k = v / draft.width
                    draft.height = clamp(draft.height * k, 240.0, 380.0, 150.0, 500.0)
                }
                draft.width = v
            }
            "height" -> {
                // Mirror of the width case: when locked, height drives width by the same ratio.
                val v = clamp(value, 240.0, 380.0, 150.0, 500.0)
                if (proportionLock && draft.height != 0.0) {
                    val k = v / draft.height
                    draft.width = clamp(draft.width * k, 300.0, 460.0, 200.0, 600.0)
                }
                draft.height = v
            }
            "depth" -> draft.depth = clamp(value, 80.0, 180.0, 50.0, 250.0)
            "handleDrop" -> draft.handleDrop = clamp(value, 180.0, 280.0, 100.0, 400.0)
            "topWidth" -> { draft.bottomWidth = draft.bottom; draft.topWidth = clamp(value, 300.0, 460.0, 200.0, 600.0); draft.width = maxOf(draft.top, draft.bottom) }
            "bottomWidth" -> { draft.topWidth = draft.top; draft.bottomWidth = clamp(value, 260.0, 460.0, 120.0, 600.0); draft.width = maxOf(draft.top, draft.bottom) }
            "topDepth" -> draft.topTaper = if (draft.depth > 0) 1 - clamp(value, 50.0, 180.0, 30.0, 250.0) / draft.depth else 0.0
            // Outline-editing parameters. Hard bounds widen past the
            // beginner recommended range.
            "cornerRadius" -> draft.cornerRadius = clamp(value, 0.0, 45.0, 0.0, 120.0)
            "topCornerRadius" -> draft.topCornerRadius = clamp(value, 0.0, 40.0, 0.0, 100.0)
            "topCurve" -> draft.topCurve = clamp(value, -40.0, 30.0, -80.0, 60.0)
            "bottomCurve" -> draft.bottomCurve = clamp(value, 0.0, 30.0, 0.0, 60.0)
            "sideCurve" -> draft.sideCurve = clamp(value, -15.0, 25.0, -40.0, 50.0)
            "topTaper" -> draft.topTaper = clamp(value, -0.30, 0.50, -0.5, 0.7)
            "cornerRoundness" -> draft.roundness = clamp(value, 0.05, 0.60, 0.0, 1.0)
            else -> return "unknown geometry parameter '$key'"
        }
        // Runs after every accepted length. A result within 0.5 mm of a preset's width, height and
        // depth takes that preset's label; anything else becomes custom.
        refreshPreset()
        return null
    }

    /**
     * Builds twelve points mirrored about x = 0. The path starts at the bottom centre (0, 0), runs
     * up the right side to the top centre and returns down the left. Corners sit at y =
     * bottomCurve, the side point is pushed out by sideCurve, and the top centre rises by
     * topCurve, with the quarter points taking 0.75 of each curve.
     */
    private fun getOutline(): List<Pair<Double, Double>> {
        val hw = draft.top / 2
        val hb = draft.bottom / 2
        // With top 400 and bottom 360, hw = 200 and hb = 180, so a zero sideCurve puts the side
        // point at x = 190.
        val w = (hw + hb) / 2 + draft.sideCurve
        val bot = draft.bottomCurve
        val side = (draft.height + bot) / 2
        return listOf(
            0.0 to 0.0,
            hb / 2 to bot * 0.75,
            hb to bot,
            w to side,
            hw to draft.height,
            hw / 2 to draft.height + draft.topCurve * 0.75,
            0.0 to draft.height + draft.topCurve,
            -hw / 2 to draft.height + draft.topCurve * 0.75,
            -hw to draft.height,
            -w to side,
            -hb to bot,
            -hb / 2 to bot * 0.75,
        )
    }

    /**
     * Each handle position is the inverse of how dragContour reads a drag. topRoundRight sits at
     * height - 10 - topCornerRadius * 0.414. With a height of 300 and a radius of 0 it sits at
     * 290; dragging it to 280 gives (300 - 10 - 280) / 0.414, about 24.2.
     */
    private fun getControlPoints(): List<JSONValue> {
        // Only the professional profile marks the eight non-corner points editable; the four
        // corner points are marked editable under every profile.
        val pro = profile == "professional"
        val hw = draft.top / 2
        val hb = draft.bottom / 2
        val w = (hw + hb) / 2 + draft.sideCurve
        // bottomCenter is reported at y = 0, not on the curve, so dragContour treats its drag as
        // an offset: from a baseline bottomCurve of 10, dragging to y = -5 gives 15.
        val bot = draft.bottomCurve
        // Side handles sit at half of height plus bottomCurve, the same height as the side point
        // in getOutline.
        val topCy = draft.height + bot
        val topInset = 10.0
        val bottomInset = 10.0
        return listOf(
            cp(pro, "topLeft", -hw, draft.height, "xy", listOf("topWidth", "height"), true),
            cp(pro, "topRight", hw, draft.height, "xy", listOf("topWidth", "height"), true),
            cp(pro, "bottomLeft", -hb, bot, "x", listOf("bottomWidth"), true),
            cp(pro, "bottomRight", hb, bot, "x", listOf("bottomWidth"), true),
            cp(pro, "topCenter", 0.0, draft.height + draft.topCurve, "y", listOf("topCurve"), false),
            cp(pro, "bottomCenter", 0.0, 0.0, "y", listOf("bottomCurve"), false),
            cp(pro, "sideLeft", -w, topCy / 2, "x", listOf("sideCurve"), false),
            cp(pro, "sideRight", w, topCy / 2, "x", listOf("sideCurve"), false),
            cp(pro, "topRoundLeft", -hw + topInset, draft.height - topInset - draft.topCornerRadius * 0.414, "y", listOf("topCornerRadius"), false),
            cp(pro, "topRoundRight", hw - topInset, draft.height - topInset - draft.topCornerRadius * 0.414, "y", listOf("topCornerRadius"), false),
            cp(pro, "bottomRoundLeft", -hb + bottomInset, bot + bottomInset + draft.cornerRadius * 0.414, "y", listOf("cornerRadius"), false),
            cp(pro, "bottomRoundRight", hb - bottomInset, bot + bottomInset + draft.cornerRadius * 0.414, "y", listOf("cornerRadius"), false),
        )
    }

    private fun cp(pro: Boolean, name: String, x: Double, y: Double, axis: String, params: List<String>, base: Boolean): JSONValue.Obj {
        val exposed = pro || base
        // The contour. prefix is what beginDrag and updateDrag recognise as a contour handle.
        val handle = "contour.$name"
        return JSONValue.Obj(mapOf(
            "handle" to JSONValue.Str(handle),
            "x" to JSONValue.Double64(x),
            "y" to JSONValue.Double64(y),
            "axis" to JSONValue.Str(axis),
            "parameters" to JSONValue.Arr(params.map { JSONValue.Str(it) }),
            "editable" to JSONValue.Bool(exposed),
        ))
    }

    /**
     * Presets write width, height and depth directly, bypassing clamp and refreshPreset. All other
     * parameters keep their values.
     */
    private fun applyPreset(preset: String): String? = when (preset) {
        "S" -> { draft.width = 320.0; draft.height = 250.0; draft.depth = 100.0; markPreset(preset); null }
        "M" -> { draft.width = 380.0; draft.height = 300.0; draft.depth = 120.0; markPreset(preset); null }
        "L" -> { draft.width = 440.0; draft.height = 350.0; draft.depth = 140.0; markPreset(preset); null }
        "custom" -> { markPreset(preset); null }
        else -> "unknown size preset '$preset'"
    }

    /**
     * custom marks the draft as diverged even if its sizes still match a preset; the next length
     * edit relabels it through refreshPreset.
     */
    private fun markPreset(preset: String) {
        draft.sizePreset = if (preset == "custom") "custom" else preset
        draft.presetStatus = if (preset == "custom") "diverged" else "applied"
    }

    private fun refreshPreset() {
        // These triples must match the values applyPreset writes, or a preset would read as custom
        // after a later edit.
        val presets = listOf("S" to Triple(320.0, 250.0, 100.0), "M" to Triple(380.0, 300.0, 120.0), "L" to Triple(440.0, 350.0, 140.0))
        for ((key, dim) in presets) {
            // Example: width 380.3, height 300 and depth 120 are within 0.5 mm of M and labelled
            // M; a width of 381 falls to custom.
            if (abs(dim.first - draft.width) < 0.5 &&
                abs(dim.second - draft.height) < 0.5 &&
                abs(dim.third - draft.depth) < 0.5
            ) {
                // The first matching preset wins and ends the search.
                draft.sizePreset = key; draft.presetStatus = "applied"; return
            }
        }
        draft.sizePreset = "custom"; draft.presetStatus = "diverged"
    }

    /** Ends an active drag, restoring the drag baseline. */
    private fun stopDrag() { if (!dragging) return; draft = dragStart.copy(); dragging = false; dragHandle = null }

    /** Discards the drag and restores the drag baseline. */
    private fun cancelDrag() { if (dragging) draft = dragStart.copy(); dragging = false; dragHandle = null }

    /** Beginner profile clamps within the recommended range; other profiles use the hard range. */
    private fun clamp(value: Double, recLo: Double, recHi: Double, hardLo: Double, hardHi: Double): Double =
        if (profile == "beginner") minOf(recHi, maxOf(recLo, value))
        else minOf(hardHi, maxOf(hardLo, value))

    /**
     * Wraps a length in the mm and source object used by each length parameter in state.
     */
    private fun mm(value: Double) = JSONValue.Obj(mapOf("mm" to JSONValue.Double64(value), "source" to JSONValue.Str("explicit-user")))

    private fun measurement(key: String, v: Double): JSONValue.Obj = JSONValue.Obj(mapOf(
        "key" to JSONValue.Str(key), "mm" to JSONValue.Double64(v), "editable" to JSONValue.Bool(true),
    ))

    /**
     * Maps roundness to cornerRoundness as updateDrag does, though state builds only width, height
     * and depth manipulators.
     */
    private fun manipulator(handle: String, value: Double, origin: List<Double>, axis: List<Double>): JSONValue.Obj = JSONValue.Obj(mapOf(
        "handle" to JSONValue.Str(handle),
        "parameter" to JSONValue.Str(if (handle == "roundness") "cornerRoundness" else handle),
        "value" to JSONValue.Double64(value),
        "origin" to JSONValue.Arr(origin.map { JSONValue.Double64(it) }),
        "axis" to JSONValue.Arr(axis.map { JSONValue.Double64(it) }),
    ))

    /**
     * The channel constant and handles compare against the same literal.
     */
    companion object {
        /** The channel this mock serves. */
        const val channel = "shape"

        // Non-contour handles that beginDrag accepts; updateDrag sends each one to setLength,
        // mapping roundness to cornerRoundness.
        private val handleNames = listOf("width", "height", "depth", "roundness", "cornerRadius")

        /** Whether this loopback's host claims a given channel. */
        fun handles(channel: String): Boolean = channel == "shape"
    }
}
