/*
 * Simulates a region-selection channel entirely in memory. `apply` takes editor commands, checks
 * them and changes the selection, tool, profile, mode, hover and placement state, returning an
 * error message or null. `state` and `operations` read that same state back as a JSON snapshot and
 * as the list of actions the current primary item allows. The order of `items` matters throughout:
 * the first entry is the primary one that drill, cycle, placement and operations look at.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * Loopback mock of the region channel. It keeps the selection, tool, profile
 * and mode state and answers with the five regions of a hardcoded front
 * component.
 */
class RegionPanelMock {
    /**
     * Holds the channel name and the allowed tools, profiles and modes that `apply` checks
     * incoming values against.
     */
    companion object {
        const val channel = "region"

        val tools = listOf(
            "select", "color", "material", "pattern", "image", "logo", "print",
            "emboss", "embroidery", "add-pocket", "add-hardware", "attach",
            "stitch", "construction-edit",
        )
        val profiles = listOf("beginner", "advanced", "professional")
        val modes = listOf("navigation", "local-edit", "surface-edit")

        /**
         * Five fixed regions; `mirror` pairs the left and right gussets with each other, and
         * `selectSymmetric`, `operations` and `render` rely on that link. `uvRect` holds four
         * numbers and `sizeMm` holds two.
         */
        private val regions = listOf(
            Region("region.front.main", "Front", "design", listOf("color", "material", "pattern", "image", "print"), listOf(0.0, 0.0, 1.0, 1.0), listOf(380.0, 300.0), null),
            Region("region.front.logo-safe", "Logo area", "design", listOf("logo", "print", "image", "emboss", "embroidery"), listOf(0.0671, 0.086, 0.9329, 0.9169), listOf(329.7, 250.0), null),
            Region("region.front.pocket", "Pocket area", "functional", listOf("pocket", "hardware", "attachment"), listOf(0.1066, 0.1359, 0.8934, 0.8671), listOf(300.0, 220.0), null),
            Region("region.gusset.left", "Left Side", "design", listOf("color", "material", "pattern", "print", "hardware", "attachment"), listOf(0.0, 0.0, 1.0, 1.0), listOf(120.0, 297.6), "region.gusset.right"),
            Region("region.gusset.right", "Right Side", "design", listOf("color", "material", "pattern", "print", "hardware", "attachment"), listOf(0.0, 0.0, 1.0, 1.0), listOf(120.0, 297.6), "region.gusset.left"),
        )

        /**
         * The parameter shadows the constant, so the comparison has to go through
         * `Companion.channel`.
         */
        fun handles(channel: String): Boolean = channel == Companion.channel
    }

    /**
     * `depth` is one of "component", "surface", "region" or "feature". `id` is what `toggle` and
     * `selectSymmetric` use to spot duplicates.
     */
    private data class Item(
        val id: String,
        val depth: String,
        val componentId: String,
        val regionKey: String?,
    )

    /** Hardcoded front-component geometry. */
    private data class Region(
        val key: String,
        val name: String,
        val type: String,
        val capabilities: List<String>,
        val uvRect: List<Double>,
        val sizeMm: List<Double>,
        val mirror: String?,
    )

    /**
     * Only the "hover" action sets this; a null target clears it.
     */
    var hover: String? = null
        private set
    /**
     * Cleared on each tap and reported in `state`.
     */
    var reason: String? = null
        private set
    var tool: String = "select"
        private set
    var profile: String = "beginner"
        private set
    var mode: String = "navigation"
        private set
    var linked: Boolean = true
        private set
    /**
     * The first entry is the primary selection that later commands and `operations` inspect.
     */
    private var items = mutableListOf<Item>()
    /**
     * Holds the last `checkPlacement` result until a clear or a tool change resets it.
     */
    private var placement: JSONValue = JSONValue.Null

    val selectionIds: List<String> get() = items.map { it.id }

    /**
     * Returns null on success or an error message. Every error return happens before any field
     * changes, so a rejected command leaves the state untouched.
     */
    fun apply(command: EditorCommandPayload): String? {
        // A null args map behaves like one with every key missing.
        val args = command.args ?: emptyMap()
        // Viewport selection — verb "select".
        if (command.verb == "select") {
            val target = command.target
            // A null or empty target clears the whole selection.
            if (target.isNullOrEmpty()) {
                items = mutableListOf()
                return null
            }
            val item = itemFor(target)
            // Only an exact `Bool(true)` makes the selection additive; any other value replaces
            // the selection.
            if (args["additive"] == JSONValue.Bool(true)) toggle(item) else items = mutableListOf(item)
            return null
        }
        if (command.verb != "region") return "region channel accepts verbs 'select' and 'region'"
        // A missing or non-string action falls through to the "unknown region action" error.
        when (args["action"]?.stringValue) {
            "tap" -> {
                // The `componentId` argument wins over the command target.
                val componentId = args["componentId"]?.stringValue ?: command.target
                if (componentId == null) { items = mutableListOf(); return null }
                // The active tool picks the region. For example, tool "logo" on "cmp-front" gives
                // id "cmp-front#region.front.logo-safe". Tool "select" gives the feature item
                // "feat-of-cmp-front", and tools such as "stitch" or "color" map to the main
                // region.
                val regionKey = when (tool) {
                    "logo", "embroidery", "emboss", "image", "print" -> "region.front.logo-safe"
                    "add-pocket", "add-hardware", "attach" -> "region.front.pocket"
                    "select" -> null
                    else -> "region.front.main"
                }
                val item = if (regionKey != null) {
                    Item("$componentId#$regionKey", "region", componentId, regionKey)
                } else {
                    Item("feat-of-$componentId", "feature", componentId, null)
                }
                if (args["additive"] == JSONValue.Bool(true)) toggle(item) else items = mutableListOf(item)
                reason = null
            }
            "drillDown" -> {
                val current = items.firstOrNull()
                // Component, surface or feature depth jumps straight to the main region and drops
                // any other selected items. A region item, or an empty selection, returns an
                // error.
                if (current != null && current.depth != "region") {
                    items = mutableListOf(Item("${current.componentId}#region.front.main", "region", current.componentId, "region.front.main"))
                } else return "nothing deeper to select"
            }
            "drillUp" -> {
                val current = items.firstOrNull()
                // Any depth except feature collapses to the feature of the same component,
                // replacing the whole selection.
                if (current != null && current.depth != "feature") {
                    items = mutableListOf(Item("feat-of-${current.componentId}", "feature", current.componentId, null))
                } else return "already at the top level"
            }
            "cycle" -> {
                val current = items.firstOrNull()
                // This only validates; on success it changes nothing.
                if (profile == "beginner" || current == null || current.depth != "region") return "no overlapping region to cycle to"
            }
            "clear" -> { items = mutableListOf(); placement = JSONValue.Null }
            "hover" -> hover = command.target
            "setTool" -> {
                val t = args["tool"]?.stringValue
                if (t == null || t !in tools) return "unknown tool"
                // These two tools need the professional profile.
                if (t in listOf("stitch", "construction-edit") && profile != "professional") {
                    return "tool '$t' needs the professional profile"
                }
                // Changing the tool throws away the previous placement check.
                tool = t; placement = JSONValue.Null
            }
            "setProfile" -> {
                val p = args["profile"]?.stringValue
                if (p == null || p !in profiles) return "profile must be beginner | advanced | professional"
                profile = p
                // A downgrade leaves professional-only tools, so the tool falls back to "select".
                if (tool in listOf("stitch", "construction-edit") && p != "professional") tool = "select"
            }
            "setMode" -> {
                val m = args["mode"]?.stringValue
                if (m == null || m !in modes) return "mode must be navigation | local-edit | surface-edit"
                mode = m
            }
            "setLinked" -> linked = args["linked"]?.boolValue ?: return "linked is required"
            "selectSymmetric" -> items.toList().forEach { current ->
                val key = current.regionKey ?: return@forEach
                // Items without a region key, or whose region has no mirror, are skipped.
                val mirror = regions.find { it.key == key }?.mirror ?: return@forEach
                // For example, "cmp-front#region.gusset.left" gives
                // "cmp-front-mirror#region.gusset.right". The loop runs over a copy because
                // `items` grows inside it.
                val item = Item("${current.componentId}-mirror#$mirror", "region", "${current.componentId}-mirror", mirror)
                // Adding the mirror item only when it is missing keeps repeated calls from
                // duplicating it.
                if (items.none { it.id == item.id }) items.add(item)
            }
            "selectSame" -> {
                val by = args["by"]?.stringValue ?: "semantic"
                // This only validates the `by` value; the selection is not changed.
                if (by !in listOf("semantic", "style")) return "by must be semantic | style"
            }
            "checkPlacement" -> {
                // Second coordinate of a two-element array, or null.
                fun second(value: JSONValue?): Double? {
                    val array = value?.arrayValue
                    // A missing, non-array or wrong-length value gives null.
                    return if (array != null && array.size == 2) array[1].doubleValue else null
                }
                // Only the length of `sizeMm` is checked; its values are not read.
                if (args["sizeMm"]?.arrayValue?.size != 2) return "sizeMm [width, height] is required"
                if (args["centerUv"] == null && args["centerMm"] == null) return "centerUv or centerMm is required"
                // A selected primary region is enough, and so is any command target.
                val hasTarget = items.firstOrNull()?.regionKey != null || command.target != null
                if (!hasTarget) return "checkPlacement needs a selected surface or target component#surface"
                // The y value of `centerMm` is used as is. Otherwise the `centerUv` y is scaled by
                // 300, and a missing y defaults to 0.5, which gives 150. For example, centerUv
                // [0.5, 0.95] gives 285, which is above 270, so a fold violation is reported. A y
                // of 0.9 gives exactly 270 and passes.
                val centerY = second(args["centerMm"]) ?: ((second(args["centerUv"]) ?: 0.5) * 300)
                val into = centerY > 270
                // The target region and footprint are fixed whatever the input; only `ok`,
                // `violations` and `suggestedCenterUv` depend on `centerY`.
                placement = JSONValue.Obj(mapOf(
                    "ok" to JSONValue.Bool(!into),
                    "targetRegion" to JSONValue.Str("region.front.logo-safe"),
                    "footprintUv" to JSONValue.Arr(listOf(
                        JSONValue.Double64(0.40), JSONValue.Double64(0.65),
                        JSONValue.Double64(0.60), JSONValue.Double64(0.75),
                    )),
                    "violations" to JSONValue.Arr(if (into) listOf(JSONValue.Obj(mapOf(
                        "code" to JSONValue.Str("exclusion.fold"),
                        "regionKey" to JSONValue.Str("region.front.top-fold"),
                        "message" to JSONValue.Str("On the top fold line"),
                    ))) else emptyList()),
                    "suggestedCenterUv" to (if (into) JSONValue.Arr(listOf(JSONValue.Double64(0.5), JSONValue.Double64(0.78))) else JSONValue.Null),
                ))
            }
            else -> return "unknown region action"
        }
        return null
    }

    /**
     * Builds a fresh snapshot on every read. "primary" is the first rendered item, or Null when
     * nothing is selected. Visible regions always list all five fixed regions under "cmp-front".
     */
    val state: JSONValue get() {
        val current = items.map { render(it) }
        return JSONValue.Obj(mapOf(
            "tool" to JSONValue.Str(tool),
            "profile" to JSONValue.Str(profile),
            "mode" to JSONValue.Str(mode),
            "linked" to JSONValue.Bool(linked),
            "selection" to JSONValue.Obj(mapOf("primary" to (current.firstOrNull() ?: JSONValue.Null), "items" to JSONValue.Arr(current))),
            "reason" to (reason?.let { JSONValue.Str(it) } ?: JSONValue.Null),
            "hover" to (hover?.let { JSONValue.Str(it) } ?: JSONValue.Null),
            "editTargets" to JSONValue.Arr(items.filter { it.regionKey != null }.map { JSONValue.Str(it.id) }),
            "visibleRegions" to JSONValue.Arr(regions.map { region ->
                JSONValue.Obj(mapOf(
                    "id" to JSONValue.Str("cmp-front#${region.key}"),
                    "regionKey" to JSONValue.Str(region.key),
                    "displayName" to JSONValue.Str(region.name),
                    "type" to JSONValue.Str(region.type),
                    "status" to JSONValue.Str("resolved"),
                ))
            }),
            "placement" to placement,
        ))
    }

    val operations: List<String>
        get() {
            // These five actions are always offered, even with an empty selection.
            val ops = mutableListOf("tap", "setTool", "setProfile", "setMode", "hover")
            val current = items.firstOrNull()
            if (current != null) {
                ops.addAll(listOf("clear", "selectSame"))
                // Component and surface depths get both drillDown and drillUp. For example, a
                // primary "cmp-front#region.gusset.left" with the advanced profile adds clear,
                // selectSame, drillUp, cycle, selectSymmetric, setLinked and checkPlacement.
                if (current.depth != "region") ops.add("drillDown")
                if (current.depth != "feature") ops.add("drillUp")
                if (current.depth == "region" && profile != "beginner") ops.add("cycle")
                current.regionKey?.let { key ->
                    if (regions.find { it.key == key }?.mirror != null) ops.addAll(listOf("selectSymmetric", "setLinked"))
                }
                if (current.regionKey != null) ops.add("checkPlacement")
            }
            // Each action name is prefixed with the channel, as in "region.tap".
            return ops.map { "${Companion.channel}.$it" }
        }

    private fun toggle(item: Item) {
        // Removes the item if its id is already selected, otherwise appends it, so the same tap
        // twice deselects.
        val i = items.indexOfFirst { it.id == item.id }
        if (i >= 0) items.removeAt(i) else items.add(item)
    }

    private fun itemFor(target: String): Item {
        // With a limit of 2, "a#b#c" splits into "a" and "b#c".
        val parts = target.split("#", limit = 2)
        if (parts.size != 2) return Item(target, "component", target, null)
        // For example, "cmp#region.x" gives depth "region" with key "region.x", while
        // "cmp#surface.front" gives depth "surface" with no region key.
        val depth = if (parts[1].startsWith("region.")) "region" else "surface"
        return Item(target, depth, parts[0], if (depth == "region") parts[1] else null)
    }

    private fun render(item: Item): JSONValue {
        // Defaults such as displayName "Front" and the fixed featureId apply to every item; a
        // feature item gets a null surfaceKey.
        val entries = mutableMapOf<String, JSONValue>(
            "id" to JSONValue.Str(item.id),
            "depth" to JSONValue.Str(item.depth),
            "featureId" to JSONValue.Str("feat-tote-body"),
            "componentId" to JSONValue.Str(item.componentId),
            "surfaceKey" to (if (item.depth == "feature") JSONValue.Null else JSONValue.Str("surface.front")),
            "regionKey" to (item.regionKey?.let { JSONValue.Str(it) } ?: JSONValue.Null),
            "displayName" to JSONValue.Str("Front"),
            "status" to JSONValue.Str("resolved"),
            "blocked" to JSONValue.Null,
        )
        // Only the professional profile exposes `semanticKey`.
        if (profile == "professional") entries["semanticKey"] = item.regionKey?.let { JSONValue.Str(it) } ?: JSONValue.Null
        // A region key not found in the fixed list keeps the defaults and gets no geometry fields.
        item.regionKey?.let { key ->
            regions.find { it.key == key }?.let { region ->
                // Region details from the hardcoded geometry.
                entries["displayName"] = JSONValue.Str(region.name)
                entries["uvRect"] = JSONValue.Arr(region.uvRect.map { JSONValue.Double64(it) })
                entries["sizeMm"] = JSONValue.Arr(region.sizeMm.map { JSONValue.Double64(it) })
                entries["capabilities"] = JSONValue.Arr(region.capabilities.map { JSONValue.Str(it) })
                entries["type"] = JSONValue.Str(region.type)
                entries["hasSymmetry"] = JSONValue.Bool(region.mirror != null)
            }
        }
        return JSONValue.Obj(entries)
    }
}
