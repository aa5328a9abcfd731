package xin.dwy520ryj.bagdesign.bridge.loopback

import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * The Artwork panel — imported artwork deliberately placed on one region. It
 * keeps two truths: the imported-artwork list a place can pick from, and the
 * placed treatments with their transform.
 */
class ArtworkPanelMock {
    /**
     * One placed treatment; offset is the centre shift in mm, measured from the region's centre or
     * from its top or bottom edge depending on anchor, size is [width, height] mm, crop is [x, y,
     * w, h], and aspect is the source width/height ratio before cropping.
     */
    data class Intent(
        var id: String,
        var assetKey: String,
        var editMode: String,
        var mode: String,
        var anchor: String = "center",
        var offset: MutableList<Double> = mutableListOf(0.0, 0.0),
        var size: MutableList<Double>,
        var rotation: Double = 0.0,
        var aspectLock: Boolean = true,
        var crop: MutableList<Double> = mutableListOf(0.0, 0.0, 1.0, 1.0),
        var aspect: Double,
        var componentId: String,
        var regionKey: String,
        var warningsAccepted: Boolean = false,
    )

    /**
     * Only ever increments, so placement ids run trt-1, trt-2 and so on, and an id is not reused
     * after its item is removed.
     */
    private var counter = 0
    // The region a configurator selection targets.
    var target: String? = null
        private set
    var profile = "beginner"
        private set
    var selectedId: String? = null
        private set
    // Imports that have not been placed yet. Whether an artwork is printed as
    // a logo or a full-body image is decided when it is placed.
    private val staged = mutableListOf<Staged>()
    /**
     * Committed placements, in placement order; store() replaces entries here by id.
     */
    val items = mutableListOf<Intent>()
    /**
     * Snapshot of the selected item taken at the first preview of a gesture; every later preview
     * is computed from this, not from the previous preview.
     */
    private var gestureStart: Intent? = null
    /**
     * Latest successful preview result; the state getter shows it in place of the committed item
     * until endGesture stores it or cancel() drops it.
     */
    private var preview: Intent? = null
    /**
     * Snap hints from the most recent transform; transform() clears them first and cancel() clears
     * them too.
     */
    private var snaps: List<JSONValue> = emptyList()
    /**
     * Set by every change to items and never cleared here; it is reported as manufacturing.stale.
     */
    private var stale = false

    val gestureActive: Boolean
        get() = gestureStart != null

    /**
     * An imported asset waiting to be placed. The key is derived from the content hash, so
     * importing the same hash twice stages two entries with the same key, and place or replace
     * takes the first one.
     */
    private data class Staged(
        val key: String,
        val aspect: Double,
        val format: String,
        val source: String,
        val jobs: List<JSONValue>,
    )

    /**
     * Dispatches on verb, then on args.action, to the handlers below; any non-null return is a
     * user-facing rejection, and a rejected command leaves state as it was, except for select and
     * transform commits given an unknown id.
     */
    fun apply(command: EditorCommandPayload): String? {
        val args = command.args ?: emptyMap()
        val action = args["action"]?.stringValue
        when (command.verb) {
            "select" -> {
                // A non-empty target selects that item; an empty or missing target clears the
                // selection and ends any gesture.
                val id = command.target
                if (!id.isNullOrEmpty()) {
                    if (items.none { it.id == id }) return "no artwork $id"
                    select(id)
                    return null
                }
                selectedId = null
                cancel()
                return null
            }
            "artwork" -> when (action) {
                "setTarget" -> {
                    // args.target wins over command.target; an empty value clears the target
                    // instead of failing.
                    val next = (args["target"]?.stringValue ?: command.target)
                    if (next == null || next.isEmpty()) { target = null; return null }
                    // Exactly one '#' is required, so "bag#front" passes but "bag" or "a#b#c" is
                    // refused.
                    if (next.split("#").size != 2) return "target must be <componentId>#<regionKey>"
                    target = next
                    return null
                }
                "import" -> {
                    val mime = args["mimeType"]?.stringValue ?: return "mimeType is required"
                    val hash = args["contentHash"]?.stringValue
                    // "sha256:" is 7 characters, so at least 16 more are required; the first 16
                    // after the prefix become the asset key.
                    if (hash == null || !hash.startsWith("sha256:") || hash.length < 7 + 16) {
                        return "contentHash must be sha256:<hex>"
                    }
                    val hex = hash.drop(7).take(16)
                    when (mime) {
                        "image/svg+xml" -> run {
                            // Vector imports get aspect 1.0 and a single 2048 x 2048 rasterized
                            // job flagged fromVector.
                            staged.add(Staged("asset.artwork.$hex", 1.0, "vector",
                                args["source"]?.stringValue ?: "user-uploaded",
                                listOf(job("rasterized", "artwork/$hex/proxy.png", 2048.0, 2048.0, true))))
                        }
                        "image/png", "image/jpeg", "image/heic", "image/webp" -> run {
                            val pixel = args["pixelSize"]?.arrayValue
                            val width = pixel?.getOrNull(0)?.doubleValue
                            val height = pixel?.getOrNull(1)?.doubleValue
                            if (pixel == null || pixel.size != 2 || width == null || height == null ||
                                width <= 0 || height <= 0) {
                                return "raster import needs pixel width and height"
                            }
                            val cap = 2048.0
                            // Downscale factor so the longer side fits 2048 px; for 4096 x 2048 it
                            // is 0.5 and yields a 2048 x 1024 preview proxy, while images already
                            // within 2048 get no proxy job.
                            val scale = minOf(1.0, cap / maxOf(width, height))
                            val jobs = mutableListOf<JSONValue>()
                            if (scale < 1) jobs.add(job("preview-proxy", "artwork/$hex/proxy.png",
                                kotlin.math.round(width * scale),
                                kotlin.math.round(height * scale), false))
                            // The thumbnail always brings the longer side to 256 px, up or down:
                            // 4096 x 2048 gives 256 x 128, and 100 x 50 gives 256 x 128 as well.
                            val thumbScale = 256 / maxOf(width, height)
                            jobs.add(job("thumbnail", "artwork/$hex/thumb.png",
                                kotlin.math.round(width * thumbScale),
                                kotlin.math.round(height * thumbScale), false))
                            // A raster import's aspect is its pixel ratio, for example 2.0 for
                            // 4096 x 2048.
                            staged.add(Staged("asset.artwork.$hex", width / height, "raster",
                                args["source"]?.stringValue ?: "user-uploaded", jobs))
                        }
                        else -> return "unsupported format $mime (PNG, JPEG, HEIC, WebP or SVG)"
                    }
                    return null
                }
                "setProfile" -> {
                    val value = args["profile"]?.stringValue ?: return "profile must be beginner | advanced | professional"
                    if (value !in listOf("beginner", "advanced", "professional")) {
                        return "profile must be beginner | advanced | professional"
                    }
                    profile = value
                    // Changing profile also drops any gesture in progress.
                    cancel()
                    return null
                }
                "selectArtwork" -> {
                    val id = args["treatmentId"]?.stringValue ?: command.target
                    if (id == null || items.none { it.id == id }) return "no artwork"
                    select(id)
                    return null
                }
                else -> return "artwork verb accepts setTarget | selectArtwork | setProfile | import"
            }
            "preview" -> {
                if (action != "transform") return "preview accepts action 'transform'"
                val id = command.target
                // A preview naming another item switches selection first, and select() also
                // discards the running gesture.
                if (id != null && selectedId != id) {
                    if (items.none { it.id == id }) return "no artwork $id"
                    select(id)
                }
                val item = items.firstOrNull { it.id == selectedId } ?: return "select an artwork first"
                // Only the first preview of a gesture snapshots the item; later previews reuse
                // that snapshot, so dx 5 followed by dx 10 ends at +10, not +15.
                if (gestureStart == null) gestureStart = item
                return when (val result = transform(gestureStart!!, args)) {
                    is Transform.Success -> { preview = result.intent; null }
                    is Transform.Failure -> result.reason
                }
            }
            "cancelPreview" -> { cancel(); return null }
            "commit" -> when (action) {
                "place" -> {
                    val key = args["artworkKey"]?.stringValue ?: return "artworkKey is required"
                    val slot = staged.indexOfFirst { it.key == key }
                    if (slot < 0) return "no imported artwork $key"
                    // command.target overrides the panel's current target for this placement only;
                    // target is updated to it further down.
                    val at = command.target ?: target ?: return "pick a spot on the bag first"
                    val parts = at.split("#")
                    if (parts.size != 2) return "target must be <componentId>#<regionKey>"
                    // Placing consumes the staged import, so each import can be placed only once.
                    val source = staged.removeAt(slot)
                    counter += 1
                    // Any editMode other than "full-image", including none, produces a logo.
                    val editMode = if (args["editMode"]?.stringValue == "full-image")
                        "full-image" else "logo"
                    // Full Image covers the usable area; a logo defaults to 65 mm wide.
                    val logoWidth = args["widthMm"]?.doubleValue ?: 65.0
                    // Full-image spans the usable box: 319.222 x 219.853 mm and mode fill. A logo
                    // is widthMm wide (default 65) with height from the aspect, so 65 mm at aspect
                    // 2.0 gives 32.5 mm.
                    val width = if (editMode == "full-image") usableBox[2] - usableBox[0] else logoWidth
                    val height = if (editMode == "full-image") usableBox[3] - usableBox[1] else width / source.aspect
                    items.add(Intent(
                        id = "trt-$counter", assetKey = key,
                        editMode = editMode, mode = if (editMode == "full-image") "fill" else "anchored",
                        size = mutableListOf(width, height), aspect = source.aspect,
                        componentId = parts[0], regionKey = parts[1],
                    ))
                    target = at
                    // Selecting the new item points target back at its component and region.
                    select("trt-$counter")
                    stale = true
                    return null
                }
                "transform" -> {
                    val id = command.target
                    if (id != null && selectedId != id) select(id)
                    val item = items.firstOrNull { it.id == selectedId } ?: return "select an artwork first"
                    // A commit transform applies directly to the stored item, with no gesture
                    // snapshot involved.
                    when (val result = transform(item, args)) {
                        is Transform.Success -> store(result.intent)
                        is Transform.Failure -> return result.reason
                    }
                    return null
                }
                "replace" -> {
                    val key = args["artworkKey"]?.stringValue
                    val slot = staged.indexOfFirst { it.key == key }
                    // A missing key and an unknown key both get the same message.
                    if (key == null || slot < 0) return "artworkKey is required"
                    val item = items.firstOrNull { it.id == selectedId } ?: return "select an artwork first"
                    val source = staged.removeAt(slot)
                    item.assetKey = key
                    item.aspect = source.aspect
                    item.crop = mutableListOf(0.0, 0.0, 1.0, 1.0)
                    // Crop was just reset to full, so the cropped aspect equals the new source
                    // aspect; an unlocked item keeps its old height.
                    if (item.aspectLock) item.size[1] = item.size[0] / source.aspect
                    store(item)
                    return null
                }
                "endGesture" -> {
                    if (gestureStart == null) return "no gesture to end"
                    // If every preview in the gesture failed, preview is null and nothing is
                    // stored.
                    preview?.let { store(it) }
                    cancel()
                    return null
                }
                "acceptWarnings" -> {
                    // Only Beginner is refused; other profiles keep the selected artwork where it is.
                    if (profile == "beginner") return "Beginner cannot keep artwork outside the safe area"
                    // With no selection this does nothing and still reports success.
                    items.firstOrNull { it.id == selectedId }?.let { it.warningsAccepted = true; store(it) }
                    return null
                }
                "remove" -> {
                    // command.target takes priority over the selection, so a non-selected item can
                    // be removed while the selection stays.
                    val id = command.target ?: selectedId
                    if (id == null || items.none { it.id == id }) return "select an artwork first"
                    items.removeAll { it.id == id }
                    if (selectedId == id) selectedId = null
                    cancel()
                    stale = true
                    return null
                }
                else -> return "commit accepts place | transform | endGesture | acceptWarnings | remove | replace"
            }
            else -> return "artwork channel accepts verbs select | artwork | preview | cancelPreview | commit"
        }
    }

    /**
     * Result of transform(): either the edited copy or a rejection message.
     */
    private sealed class Transform {
        data class Success(val intent: Intent) : Transform()
        data class Failure(val reason: String) : Transform()
    }

    /**
     * Validates op, then edits a copy of start and returns it; start itself is never mutated,
     * which lets previews replay from the gesture snapshot.
     */
    private fun transform(start: Intent, args: Map<String, JSONValue>): Transform {
        val op = args["op"]?.stringValue ?: return Transform.Failure("op is required")
        if (op !in ops) return Transform.Failure("unknown op '$op'")
        // The mutable lists are copied explicitly; the data-class copy alone would share them with
        // start.
        val item = start.copy(offset = start.offset.toMutableList(),
            size = start.size.toMutableList(), crop = start.crop.toMutableList())
        snaps = emptyList()
        // Fill mode is read from start, so a setMode to fill only restricts the transforms that
        // follow it.
        val full = start.mode == "fill"
        when (op) {
            "move" -> {
                if (full) return Transform.Failure("Fill covers the whole area; adjust the crop instead")
                // An absolute centerMm (what the app sends) sets the offsets that render() turns
                // back into that centre; otherwise dxMm/dyMm move by a delta.
                val center = args["centerMm"]?.arrayValue?.mapNotNull { it.doubleValue }
                if (center != null && center.size == 2) {
                    // The region centre x here is (25.451 + 354.549) / 2 = 190, so centerMm [200,
                    // 150] gives offset x 10.
                    item.offset[0] = center[0] - (regionBox[0] + regionBox[2]) / 2
                    // The y offset depends on anchor: for a 40 mm tall top-anchored item at cy 150
                    // it is 275 - 20 - 150 = 105, which render() maps back to 150.
                    item.offset[1] = offsetY(start.anchor, item.size[1], center[1])
                } else {
                    item.offset[0] += numberValue(args, "dxMm") ?: 0.0
                    item.offset[1] += let {
                        val d = numberValue(args, "dyMm") ?: 0.0
                        // Top-anchored offsets count downward from the top edge, so the dy delta
                        // is negated to keep positive dy moving the same way for every anchor.
                        if (start.anchor.startsWith("top")) -d else d
                    }
                }
                // Centered anchors snap to the sample bag's centerline when close to it.
                if ((start.anchor.endsWith("center") || start.anchor == "center") && Math.abs(item.offset[0]) <= 3) {
                    item.offset[0] = 0.0
                    snaps = listOf(JSONValue.Obj(mapOf(
                        "kind" to JSONValue.Str("centerline"),
                        "axis" to JSONValue.Str("x"),
                        "valueMm" to JSONValue.Double64(190.0),
                    )))
                }
            }
            "scale", "setSize" -> {
                if (full) return Transform.Failure("Fill sizes itself to the area; switch to Fit or a logo size first")
                // An absolute widthMm wins; otherwise factor scales the snapshot width, and with
                // neither the width stays the same.
                val width = numberValue(args, "widthMm") ?: start.size[0] * (numberValue(args, "factor") ?: 1.0)
                // With aspect lock, heightMm is ignored and height follows the cropped aspect.
                val height = if (item.aspectLock) width / croppedAspect(item)
                    else numberValue(args, "heightMm") ?: start.size[1]
                // Each side is floored at 5 mm on its own, so a locked 8 mm width at aspect 2 ends
                // up 8 x 5, not 8 x 4.
                item.size = mutableListOf(maxOf(5.0, width), maxOf(5.0, height))
            }
            "rotate" -> {
                if (full) return Transform.Failure("Fill does not rotate")
                // An absolute rotationDeg wins; deltaDeg is added to the snapshot rotation, so
                // repeated previews do not accumulate.
                item.rotation = numberValue(args, "rotationDeg")
                    ?: (numberValue(args, "deltaDeg")?.plus(start.rotation)
                    ?: return Transform.Failure("rotate needs rotationDeg or deltaDeg"))
            }
            "center" -> {
                val axis = args["axis"]?.stringValue ?: "both"
                if (axis !in listOf("horizontal", "vertical", "both")) {
                    return Transform.Failure("axis must be horizontal | vertical | both")
                }
                if (axis != "vertical") item.offset[0] = 0.0
                // Centering vertically converts the region's mid-height into the anchor's offset
                // form; for center anchors that gives 0.
                if (axis != "horizontal") item.offset[1] = offsetY(start.anchor, item.size[1], (regionBox[1] + regionBox[3]) / 2)
            }
            "edgeAlign" -> {
                if (full) return Transform.Failure("Fill already covers the area")
                val edge = args["edge"]?.stringValue
                if (edge == null || edge !in listOf("left", "right", "top", "bottom")) {
                    return Transform.Failure("edge must be left | right | top | bottom")
                }
                val inset = numberValue(args, "offsetMm") ?: 5.0
                // Beginner: keep artwork off the safe-area edge.
                if (profile == "beginner" && inset < 5) return Transform.Failure("Keep it inside the logo area")
                // "center" splits into one part, so both vertical and horizontal default to
                // center; "top-left" splits into top and left.
                val parts = start.anchor.split("-")
                var vertical = parts.firstOrNull() ?: "center"
                var horizontal = parts.lastOrNull() ?: "center"
                if (edge in listOf("top", "bottom")) vertical = edge
                if (edge in listOf("left", "right")) horizontal = edge
                // Only the axis of the chosen edge changes, so top on center-left becomes
                // top-left, and left on center stays center-left.
                item.anchor = if (vertical == "center" && horizontal == "center") "center" else "$vertical-$horizontal"
                item.mode = "anchored"
                val axis = if (edge in listOf("left", "right")) 0 else 1
                // For left with inset 5 and width 65: 25.451 + 5 + 32.5 - 190 = -127.049. For top
                // or bottom the inset itself is the offset, because those anchors measure from
                // their edge.
                item.offset[axis] = when (edge) {
                    "left" -> regionBox[0] + inset + item.size[0] / 2 - (regionBox[0] + regionBox[2]) / 2
                    "right" -> regionBox[2] - inset - item.size[0] / 2 - (regionBox[0] + regionBox[2]) / 2
                    else -> inset
                }
            }
            "setAnchor" -> {
                val anchor = args["anchor"]?.stringValue ?: return Transform.Failure("unknown anchor")
                if (anchor !in anchors) return Transform.Failure("unknown anchor")
                item.anchor = anchor
            }
            "setMode" -> {
                val mode = args["mode"]?.stringValue
                if (mode == null || mode !in listOf("physical-mm", "anchored", "normalized", "fit", "fill")) {
                    return Transform.Failure("unknown placement mode")
                }
                // Checked against the snapshot's editMode, so logos can only use physical-mm,
                // anchored or normalized.
                if (mode in listOf("fit", "fill") && start.editMode == "logo") {
                    return Transform.Failure("Fit / Fill belong to Full Image Mode")
                }
                item.mode = mode
            }
            "setCrop" -> {
                val bounds = args["crop"]?.arrayValue
                if (bounds == null || bounds.size != 4) return Transform.Failure("crop is [x, y, w, h]")
                // Non-numeric entries become 0.0, and the values are not range-checked.
                item.crop = bounds.map { it.doubleValue ?: 0.0 }.toMutableList()
                // Locked items in the non-fit, non-fill modes keep their width and take a height
                // that matches the cropped shape.
                if (item.aspectLock && item.mode != "fill" && item.mode != "fit") {
                    item.size[1] = item.size[0] / croppedAspect(item)
                }
            }
            "setAspectLock" -> {
                val lock = args["aspectLock"]?.boolValue
                    ?: return Transform.Failure("setAspectLock needs aspectLock")
                // Beginners may lock but not unlock the aspect ratio.
                if (!lock && profile == "beginner") return Transform.Failure("Beginner keeps the aspect ratio locked")
                item.aspectLock = lock
            }
        }
        return Transform.Success(item)
    }

    /** The y offset that render() places at centre [cy] mm for this anchor and height. */
    private fun offsetY(anchor: String, height: Double, cy: Double) = when {
        // Top anchors measure down from regionBox[3] and bottom anchors up from regionBox[1];
        // other anchors measure from the vertical middle, 150 mm here.
        anchor.startsWith("top") -> regionBox[3] - height / 2 - cy
        anchor.startsWith("bottom") -> cy - regionBox[1] - height / 2
        else -> cy - (regionBox[1] + regionBox[3]) / 2
    }

    /**
     * The crop's w/h scales the source aspect: aspect 2 with crop [0, 0, 0.5, 1] gives 1.0; a zero
     * crop height is floored to avoid division by zero.
     */
    private fun croppedAspect(item: Intent) = item.aspect * item.crop[2] / maxOf(1e-9, item.crop[3])

    /**
     * Replaces the stored item with the same id; an id not in items adds nothing, but stale is
     * still set.
     */
    private fun store(item: Intent) {
        val at = items.indexOfFirst { it.id == item.id }
        if (at >= 0) items[at] = item
        stale = true
    }

    /**
     * Ends any gesture before switching; if no item has the id, selectedId is still set and target
     * is left unchanged.
     */
    private fun select(id: String) {
        cancel()
        selectedId = id
        items.firstOrNull { it.id == id }?.let { target = "${it.componentId}#${it.regionKey}" }
    }

    /**
     * Drops the gesture snapshot, the pending preview and the snap hints together, so a later
     * preview starts fresh from the stored item.
     */
    private fun cancel() {
        gestureStart = null
        preview = null
        snaps = emptyList()
    }

    /**
     * Builds one rendition job description with role, output uri, pixel size and whether it comes
     * from a vector source.
     */
    private fun job(role: String, uri: String, width: Double, height: Double, vector: Boolean): JSONValue =
        JSONValue.Obj(mapOf(
            "role" to JSONValue.Str(role),
            "uri" to JSONValue.Str(uri),
            "pixelSize" to JSONValue.Arr(listOf(JSONValue.Double64(width), JSONValue.Double64(height))),
            "fromVector" to JSONValue.Bool(vector),
        ))

    /**
     * Lists actions as "artwork.<name>", mixing commit actions (place, remove, replace,
     * endGesture) with transform ops, each gated on the same conditions that apply() or
     * transform() enforce.
     */
    val operations: List<String>
        get() {
            val current = mutableListOf("import", "setTarget", "setProfile")
            // Place needs a target and at least one staged import.
            if (target != null && staged.isNotEmpty()) current.add("place")
            val item = items.firstOrNull { it.id == selectedId }
            if (item != null) {
                current.add("remove")
                if (staged.isNotEmpty()) current.add("replace")
                // Fill placements get no move, scale, rotate or edgeAlign, matching the Fill
                // refusals in transform().
                if (item.mode != "fill") current.addAll(listOf("move", "scale", "rotate", "edgeAlign"))
                current.addAll(listOf("center", "setAnchor", "setMode", "setCrop"))
                if (profile != "beginner") current.add("setAspectLock")
                if (gestureActive) current.add("endGesture")
            }
            return current.map { "artwork.$it" }
        }

    val state: JSONValue get() {
        // During a gesture the preview stands in for the selected item, so the shown placement
        // follows the drag before it is committed.
        val current = preview ?: items.firstOrNull { it.id == selectedId }
        val fullImageCurrent = current?.editMode == "full-image"
        // The target summary uses fixed display name, size and accepted kinds, not values taken
        // from any item.
        val selected = target?.let { at ->
            val parts = at.split("#")
            JSONValue.Obj(mapOf(
                "id" to JSONValue.Str(at),
                "componentId" to JSONValue.Str(parts[0]),
                "regionKey" to JSONValue.Str(if (parts.size > 1) parts[1] else ""),
                "displayName" to JSONValue.Str("Logo area"),
                "sizeMm" to JSONValue.Arr(listOf(JSONValue.Double64(329.731), JSONValue.Double64(250.0))),
                "accepts" to JSONValue.Arr(listOf(JSONValue.Str("logo"), JSONValue.Str("full-image"))),
            ))
        } ?: JSONValue.Null
        return JSONValue.Obj(mapOf(
            "profile" to JSONValue.Str(profile),
            "target" to selected,
            "staged" to JSONValue.Arr(staged.map { staged ->
                JSONValue.Obj(mapOf(
                    "artworkKey" to JSONValue.Str(staged.key),
                    "format" to JSONValue.Str(staged.format),
                    "aspect" to JSONValue.Double64(staged.aspect),
                    "source" to JSONValue.Str(staged.source),
                    "jobs" to JSONValue.Arr(staged.jobs),
                ))
            }),
            "items" to JSONValue.Arr(items.map { item ->
                JSONValue.Obj(mapOf(
                    "treatmentId" to JSONValue.Str(item.id),
                    "name" to JSONValue.Str(if (item.editMode == "logo") "Logo" else "Image"),
                    "kind" to JSONValue.Str(if (item.editMode == "logo") "logo-decal" else "print"),
                    "editMode" to JSONValue.Str(item.editMode),
                    "status" to JSONValue.Str("resolved"),
                    "componentId" to JSONValue.Str(item.componentId),
                    "regionKey" to JSONValue.Str(item.regionKey),
                    "thumbnail" to JSONValue.Str("artwork/${item.assetKey.replace("asset.artwork.", "")}/thumb.png"),
                    "selected" to JSONValue.Bool(item.id == selectedId),
                ))
            }),
            "selected" to (current?.let { render(it) } ?: JSONValue.Null),
            "gesture" to JSONValue.Obj(mapOf(
                "active" to JSONValue.Bool(gestureActive),
                "snaps" to JSONValue.Arr(snaps),
            )),
            "options" to JSONValue.Obj(mapOf(
                // Mode choices follow the current placement's edit mode.
                "modes" to JSONValue.Arr(
                    (if (fullImageCurrent) listOf("fill", "fit", "physical-mm") else listOf("anchored", "physical-mm", "normalized"))
                        .map { JSONValue.Str(it) }),
                "anchors" to JSONValue.Arr(anchors.map { JSONValue.Str(it) }),
                "aspectLockEditable" to JSONValue.Bool(profile != "beginner"),
                "canConfirmWarnings" to JSONValue.Bool(profile != "beginner"),
                "minSizeMm" to JSONValue.Double64(5.0),
            )),
            "manufacturing" to JSONValue.Obj(mapOf("stale" to JSONValue.Bool(stale))),
        ))
    }

    /**
     * Turns an Intent into region millimetres and front-panel UV, and flags logos whose centre
     * must move to fit inside the usable box.
     */
    private fun render(item: Intent): JSONValue {
        val top = item.anchor.startsWith("top")
        val cx = (regionBox[0] + regionBox[2]) / 2 + item.offset[0]
        // Inverts offsetY(): a top anchor with offset 105 and height 40 gives 275 - 105 - 20 =
        // 150, and a center anchor with offset 0 gives 150.
        val cy = if (top) regionBox[3] - item.offset[1] - item.size[1] / 2
            else if (item.anchor.startsWith("bottom")) regionBox[1] + item.offset[1] + item.size[1] / 2
            else (regionBox[1] + regionBox[3]) / 2 + item.offset[1]
        val isLogo = item.editMode == "logo"
        // uv spans the 380 mm x 300 mm front panel, not the print region rectangle.
        val bucketWidth = 380.0
        val bucketHeight = 300.0
        // A centre at cx 190 and cy 150 maps to uv [0.5, 0.5].
        val uv = listOf(rounded(cx / bucketWidth), rounded(cy / bucketHeight))
        val footprint = listOf(
            rounded((cx - item.size[0] / 2) / bucketWidth), rounded((cy - item.size[1] / 2) / bucketHeight),
            rounded((cx + item.size[0] / 2) / bucketWidth), rounded((cy + item.size[1] / 2) / bucketHeight),
        )
        val uri = "artwork/${item.assetKey.replace("asset.artwork.", "")}/proxy.png"
        // A logo reaching past the usable box gets a soft safe-area issue and a suggested centre
        // that brings it back inside.
        fun inside(c: Double, half: Double, low: Double, high: Double) = c.coerceIn(low + half, maxOf(low + half, high - half))
        val suggested = listOf(inside(cx, item.size[0] / 2, usableBox[0], usableBox[2]),
            inside(cy, item.size[1] / 2, usableBox[1], usableBox[3]))
        // Only logos get the safe-area issue. A 65 mm logo at cx 340 has a suggested cx of 349.611
        // - 32.5 = 317.111, so it is flagged; full images never are.
        val outside = isLogo && (Math.abs(suggested[0] - cx) > 1e-6 || Math.abs(suggested[1] - cy) > 1e-6)
        return JSONValue.Obj(mapOf(
            "treatmentId" to JSONValue.Str(item.id),
            "kind" to JSONValue.Str(if (isLogo) "logo-decal" else "print"),
            "editMode" to JSONValue.Str(item.editMode),
            "mode" to JSONValue.Str(item.mode),
            "status" to JSONValue.Str("resolved"),
            "detail" to JSONValue.Null,
            "anchor" to JSONValue.Str(item.anchor),
            "offsetMm" to JSONValue.Arr(item.offset.map { rounded(it) }),
            "sizeMm" to JSONValue.Arr(item.size.map { rounded(it) }),
            "rotationDeg" to rounded(item.rotation),
            "aspectLock" to JSONValue.Bool(item.aspectLock),
            "crop" to JSONValue.Arr(item.crop.map { rounded(it) }),
            "visibleCrop" to JSONValue.Arr(item.crop.map { rounded(it) }),
            "issues" to JSONValue.Arr(if (!outside) emptyList() else listOf(JSONValue.Obj(mapOf(
                "code" to JSONValue.Str("placement.safe-area"),
                "severity" to JSONValue.Str("soft"),
                "accepted" to JSONValue.Bool(item.warningsAccepted),
            )))),
            "canCommit" to JSONValue.Bool(true),
            "suggestedCenterMm" to if (outside) JSONValue.Arr(suggested.map { rounded(it) }) else JSONValue.Null,
            "stack" to JSONValue.Arr(listOf(JSONValue.Str(item.id))),
            "centerMm" to JSONValue.Arr(listOf(rounded(cx), rounded(cy))),
            "centerUv" to JSONValue.Arr(uv),
            "footprintUv" to JSONValue.Arr(footprint),
            "regionBoxMm" to JSONValue.Arr(regionBox.map { rounded(it) }),
            "usableBoxMm" to JSONValue.Arr(usableBox.map { rounded(it) }),
            "quality" to JSONValue.Obj(mapOf(
                "previewUri" to JSONValue.Str(uri),
                "exportDpi" to JSONValue.Double64(300.0),
                "lowResolution" to JSONValue.Bool(false),
            )),
            "manufacturing" to JSONValue.Obj(mapOf(
                "patternRole" to JSONValue.Str("front-panel"),
                "processType" to JSONValue.Str(if (isLogo) "decal" else "print"),
                "topOffsetMm" to rounded(bucketHeight - cy - item.size[1] / 2),
                "offsetFromCenterlineMm" to rounded(cx - 190),
            )),
        ))
    }

    /**
     * Rounds to three decimals, so 127.0494 becomes 127.049.
     */
    private fun rounded(value: Double): JSONValue {
        val scale = 1000.0
        return JSONValue.Double64(kotlin.math.round(value * scale) / scale)
    }

    private fun numberValue(args: Map<String, JSONValue>, key: String): Double? {
        return args[key]?.doubleValue
    }

    companion object {
        const val channel = "artwork"

        val anchors = listOf("top-left", "top-center", "top-right", "center-left", "center",
            "center-right", "bottom-left", "bottom-center", "bottom-right")

        val ops = listOf("move", "scale", "rotate", "center", "edgeAlign",
            "setAnchor", "setMode", "setCrop", "setAspectLock", "setSize")

        /**
         * Both boxes are [minX, minY, maxX, maxY] in mm, with the larger y at the top, as the
         * top-anchor math in render() and offsetY() shows.
         */
        private val regionBox = listOf(25.451, 25.0, 354.549, 275.0)
        private val usableBox = listOf(30.389, 30.0, 349.611, 249.853)

        /**
         * Compares against the same literal as channel.
         */
        fun handles(channel: String): Boolean = channel == "artwork"
    }
}
