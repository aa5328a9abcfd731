/*
 * Keeps the loopback presentation panel's state (preset, view, framing, aspect, turntable) and
 * reports it as JSON for the bridge. `apply` checks a command's channel, action and verb, then
 * changes that state or runs an export. `state`, `context` and `operations` are computed fresh on
 * each read from the live fields and the companion catalogs, so they always show the latest
 * selection. View exports write PNGs under `exportRoot`, and turntable exports write frames under
 * `videoRoot`. A cover export only records a size: `takeCoverRequest` hands it out once, and
 * `completeCover` stores the result that `state` reports.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * The loopback presentation state machine. Selection channel: setPreset | setView | setFraming |
 * setAspect | turntable | open | close. Commit channel: exportView | exportViewSet | exportTurntable | exportCover.
 */
class PresentationPanelMock {

    /**
     * One studio or family look. Its background and ground feed `context`, and the optional
     * `heroElevation` adds an elevation to three-quarter camera intents.
     */
    class Preset(
        val id: String,
        val name: String,
        val family: String,
        val colorAccurate: Boolean,
        val mood: String,
        val background: Background,
        val ground: String,
        val groundStyle: JSONValue = JSONValue.Null,
        val look: JSONValue = JSONValue.Null,
        val heroElevation: Double? = null,
    ) {
        /**
         * `top` and `bottom` are set only for gradient backgrounds; `context` adds them to
         * `backgroundStyle` only when `top` is non-null.
         */
        data class Background(val kind: String, val color: String, val top: String? = null, val bottom: String? = null)
    }

    // Live state.
    var active = false
        private set
    /**
     * Must name an entry of `presets`, because the `preset` getter uses `first` and throws when
     * nothing matches; `setPreset` and `selectStudio` check membership before assigning it.
     */
    var presetId = "neutral-studio"
        private set
    /**
     * True only after a `setPreset` that gave an explicit version; `selectStudio` and a
     * versionless `setPreset` clear it.
     */
    var pinned = false
        private set
    /**
     * Always one of `views`: `setView` checks membership, and `turntable start` resets
     * non-standard views to `threeQuarterFrontLeft`.
     */
    var view = "threeQuarterFrontLeft"
        private set
    /**
     * The product framing the user chose; `shotFraming` replaces it for exploded, interior and
     * detail views.
     */
    var framing = "bodyPriority"
        private set
    var aspect = "device"
        private set
    /**
     * `turntablePaused` only changes while this is true, and `close` and `stop` clear both flags.
     */
    var turntableRunning = false
        private set
    var turntablePaused = false
        private set
    var turntableDirection = "clockwise"
        private set
    /**
     * Degrees per second, kept within (0, 45] by `apply`.
     */
    var turntableSpeed = 15.0
        private set

    /**
     * Replaced by each `exportView` or `exportViewSet`; `state` rereads its shot files from disk
     * on every access.
     */
    var lastExport: Export? = null
        private set
    var pendingExports = 0
        private set

    /**
     * Viewport width divided by height, so values below 1 mean a portrait viewport. It drives
     * `targetAspect`, `exportRect` and the pixel width of every export made with the device
     * aspect.
     */
    var viewportAspect = 0.4612676056338028

    // Turntable video.
    var videoRoot: File = File(System.getProperty("java.io.tmpdir"), "bagdesign-loopback-video")
    /**
     * Set by each `exportTurntable` call, whether or not the frames were written.
     */
    var lastVideo: JSONValue = JSONValue.Null
        private set

    /** Exported view shots are written under `exports/presentation/<name>/` here. */
    var exportRoot: File = File(System.getProperty("java.io.tmpdir"), "bagdesign-loopback")

    // Cover export.
    var lastCover: JSONValue = JSONValue.Null
        private set
    /**
     * Pending cover edge length in pixels, set by `exportCover` and cleared by `takeCoverRequest`.
     */
    var coverSize: Int? = null
        private set

    /**
     * `shots` pairs a file key with the view it shows. `size` is the pixel height; the width is
     * derived from `aspect` in both `writeShots` and `state`.
     */
    data class Export(
        val name: String,
        val set: String?,
        val aspect: String,
        val preset: String,
        val background: String,
        val shots: List<Pair<String, String>>,
        val size: Long,
    )

    // MARK: - Turntable video

    /**
     * Render a turntable into a working-copy folder. Frames are written to `frames/%06d.jpg`;
     * no mp4 is encoded here.
     */
    private fun exportTurntable(args: Map<String, JSONValue>): String? {
        /**
         * Each argument falls back to the default that `state` advertises under `video.defaults`,
         * and each range check is inclusive at both ends.
         */
        val seconds = args["seconds"]?.doubleValue ?: 8.0
        if (seconds < 2 || seconds > 30) return "seconds must be between 2 and 30"
        val fps = (args["fps"]?.intValue ?: 30).toInt()
        if (!listOf(24, 30, 60).contains(fps)) return "fps must be 24 | 30 | 60"
        val requestedSize = (args["size"]?.intValue ?: 1080).toInt()
        if (requestedSize < 256 || requestedSize > 2160) return "size must be between 256 and 2160 pixels"
        val degrees = args["degrees"]?.doubleValue ?: 360.0
        if (degrees < 30 || degrees > 360) return "degrees must be between 30 and 360"
        /**
         * With no argument, the current turntable direction is used. It is only recorded in
         * `source` and is not passed to the frame writer.
         */
        val direction = args["direction"]?.stringValue ?: turntableDirection
        if (!listOf("clockwise", "counterclockwise").contains(direction)) return "direction must be clockwise | counterclockwise"

        // Snapshot with the effective aspect; even and not larger than requested.
        val maxEdge = requestedSize
        /**
         * For aspects below 1, the requested size is the height and the width shrinks. With device
         * aspect 0.46127 and size 1080, the width is round(498.17) = 498 and the height is 1080;
         * with 1:1 both are 1080.
         */
        val snapEdge = if (targetAspect >= 1) maxEdge else (maxEdge * targetAspect).roundToInt()
        val snapHeight = if (targetAspect >= 1) (maxEdge / targetAspect).roundToInt() else maxEdge
        /**
         * Subtracting the remainder rounds odd edges down to even. For example, size 257 on the
         * device aspect gives 119 × 257, which becomes 118 × 256.
         */
        val snapW = snapEdge - snapEdge % 2
        val snapH = snapHeight - snapHeight % 2

        /**
         * `given` is kept as the display name, while the folder uses `safeSegment`. A blank or
         * missing name becomes "turntable".
         */
        val given = args["name"]?.stringValue?.takeIf { it.isNotBlank() } ?: "turntable"
        val folder = safeSegment(given)
        val dir = File(videoRoot, folder)
        /**
         * Frames = seconds × fps, rounded, with a floor of 2. For example, 8 s at 30 fps gives 240
         * frames.
         */
        val frameCount = maxOf(2, (seconds * fps).roundToInt())
        /**
         * Only recorded in `source`. `opening` and non-standard views fall back to
         * `threeQuarterFrontLeft`, even though `opening` is a standard view.
         */
        val turnView = if (standardViews.contains(view) && view != "opening") view else "threeQuarterFrontLeft"

        // The frames are written to disk; no mp4 is encoded.
        val wrote = LoopbackTurntableFrames.write(File(dir, "frames"), frameCount, snapW, snapH, preset.background.color, degrees)

        /**
         * The reported length comes from the rounded frame count, to the millisecond. For example,
         * 2.01 s at 24 fps gives 48 frames, reported as 2.0 s.
         */
        val duration = Math.rint(frameCount.toDouble() / fps * 1000) / 1000
        /**
         * `status` and `reason` come from the frame writer's boolean, so callers read a failed
         * render here and not from the return value.
         */
        lastVideo = JSONValue.Obj(
            mapOf(
                "name" to JSONValue.Str(given),
                "status" to JSONValue.Str(if (wrote) "rendered" else "failed"),
                "reason" to if (wrote) JSONValue.Null else JSONValue.Str("frames not written"),
                "folder" to JSONValue.Str(dir.absolutePath),
                "framesPath" to JSONValue.Str(File(dir, "frames").absolutePath),
                "moviePath" to JSONValue.Str(File(dir, "$folder.mp4").absolutePath),
                "framePattern" to JSONValue.Str("%06d.jpg"),
                "frames" to JSONValue.Int64(frameCount.toLong()),
                "fps" to JSONValue.Int64(fps.toLong()),
                "seconds" to JSONValue.Double64(duration),
                "loops" to JSONValue.Bool(degrees >= 360),
                "width" to JSONValue.Int64(snapW.toLong()),
                "height" to JSONValue.Int64(snapH.toLong()),
                "renderedAt" to JSONValue.Int64(System.currentTimeMillis()),
                "source" to JSONValue.Obj(mapOf(
                    "kind" to JSONValue.Str("turntable"), "projectId" to JSONValue.Str("prj_loopback"), "revision" to JSONValue.Int64(3),
                    "preset" to JSONValue.Str("$presetId@1"), "view" to JSONValue.Str(turnView),
                    "aspect" to JSONValue.Str(aspect), "degrees" to JSONValue.Double64(degrees), "direction" to JSONValue.Str(direction),
                ))
            )
        )
        /**
         * Null means the arguments were valid; a failed frame write still returns null and shows
         * up only in `lastVideo`.
         */
        return null
    }

    // MARK: - Geometry

    val targetAspect: Double get() = if (aspect == "1:1") 1.0 else viewportAspect

    /** The export rectangle in normalized (0…1) coordinates: x, y, width, height. */
    val exportRect: List<Double>
        get() {
            // Fits the target aspect inside the viewport. With device aspect, height = 1 and
            // fraction = 1, giving [0, 0, 1, 1]. With 1:1 on aspect 0.46127, height = 2.1679,
            // width = 0.46127 and fraction = 1, giving a centred band [0, 0.2694, 1, 0.4613].
            val height = max(1.0, targetAspect / viewportAspect)
            val width = 1.0 / height
            val snapshotAspect = targetAspect * width
            val fraction = snapshotAspect / viewportAspect
            val rect = listOf((1.0 - fraction) / 2, (1.0 - width) / 2, fraction, width)
            // Each coordinate is rounded to 4 decimals so the snapshot stays stable.
            return rect.map { Math.rint(it * 10_000) / 10_000 }
        }

    // MARK: - Catalog

    private val preset: Preset get() = presets.first { it.id == presetId }

    /**
     * The framing actually used for the shot. Exploded, interior and detail views force their own
     * framing; every other view uses the stored product framing.
     */
    private val shotFraming: String
        get() = when (view) {
            "exploded" -> "explodedGroup"
            "interior" -> "interior"
            "logoDetail", "hardwareDetail", "zipperDetail" -> "detail"
            else -> framing
        }

    /**
     * Groups views into lighting classes. The four three-quarter views fall through to the else
     * branch.
     */
    private val lightingClass: String
        get() = when (view) {
            "front" -> "front"
            "back" -> "back"
            "left", "right" -> "side"
            "opening" -> "top"
            "exploded" -> "exploded"
            "interior" -> "interior"
            "logoDetail", "hardwareDetail", "zipperDetail" -> "detail"
            else -> "threeQuarter"
        }

    /**
     * Per-view camera intent. The special views carry fixed angles, lens and safe margin. Detail
     * views target the view name minus "Detail", so "logoDetail" targets "logo".
     */
    private val cameraIntent: JSONValue
        get() = when (view) {
            "opening" -> JSONValue.Obj(mapOf(
                "azimuthDeg" to JSONValue.Double64(0.0), "elevationDeg" to JSONValue.Double64(60.0),
                "framing" to JSONValue.Str(framing), "lens" to JSONValue.Str("product"), "roll" to JSONValue.Str("level"),
                "target" to JSONValue.Str("body"), "safeMargin" to JSONValue.Double64(0.12),
            ))
            "interior" -> JSONValue.Obj(mapOf(
                "azimuthDeg" to JSONValue.Double64(15.0), "elevationDeg" to JSONValue.Double64(65.0),
                "framing" to JSONValue.Str("interior"), "lens" to JSONValue.Str("wide"), "roll" to JSONValue.Str("level"),
                "target" to JSONValue.Str("interior"), "safeMargin" to JSONValue.Double64(0.06),
            ))
            "exploded" -> JSONValue.Obj(mapOf(
                "view" to JSONValue.Str("threeQuarterFrontLeft"), "elevationDeg" to JSONValue.Double64(24.0),
                "framing" to JSONValue.Str("explodedGroup"), "lens" to JSONValue.Str("product"), "roll" to JSONValue.Str("level"),
                "target" to JSONValue.Str("exploded"), "safeMargin" to JSONValue.Double64(0.08),
            ))
            "logoDetail", "hardwareDetail", "zipperDetail" -> JSONValue.Obj(mapOf(
                "azimuthDeg" to JSONValue.Double64(18.0), "elevationDeg" to JSONValue.Double64(12.0),
                "framing" to JSONValue.Str("detail"), "lens" to JSONValue.Str("macro"), "roll" to JSONValue.Str("level"),
                "target" to JSONValue.Str(view.replace("Detail", "")), "safeMargin" to JSONValue.Double64(0.10),
            ))
            else -> JSONValue.Obj(buildMap {
                // Standard views except `opening` take this branch. It has no azimuth and adds an
                // elevation only when the preset defines one.
                put("view", JSONValue.Str(view))
                put("framing", JSONValue.Str(framing))
                put("lens", JSONValue.Str("product"))
                put("roll", JSONValue.Str("level"))
                put("target", JSONValue.Str("body"))
                put("safeMargin", JSONValue.Double64(0.12))
                // The hero elevation only applies to three-quarter views.
                preset.heroElevation?.let { if (view.startsWith("threeQuarter")) put("elevationDeg", JSONValue.Double64(it)) }
            })
        }

    /**
     * Reports the family preset that interior and exploded views use instead of the studio preset.
     */
    private val familyPreset: JSONValue
        get() {
            val family = when (view) {
                "interior" -> "interior-clean"
                "exploded" -> "exploded-technical"
                else -> null
            }
            // Null while the panel is closed, or when the view has no family, so the design view
            // never reports one.
            if (!active || family == null) return JSONValue.Null
            val effective = if (family == "interior-clean") "interior" else "exploded"
            return JSONValue.Obj(mapOf(
                "id" to JSONValue.Str(family), "version" to JSONValue.Int64(1), "family" to JSONValue.Str(effective),
                "pinned" to JSONValue.Bool(false), "colorAccurate" to JSONValue.Bool(false),
            ))
        }

    /**
     * Render context for the current selection. `selectedView` reads "design" while inactive;
     * `framingPolicy` is the shot framing, not the stored one.
     */
    val context: JSONValue
        get() = JSONValue.Obj(mapOf(
            "schemaVersion" to JSONValue.Int64(1),
            "bag" to JSONValue.Obj(mapOf("projectId" to JSONValue.Str("prj_loopback"), "revision" to JSONValue.Int64(3))),
            "studioPreset" to JSONValue.Obj(mapOf(
                "id" to JSONValue.Str(preset.id), "version" to JSONValue.Int64(1), "family" to JSONValue.Str("product"),
                "pinned" to JSONValue.Bool(pinned), "colorAccurate" to JSONValue.Bool(preset.colorAccurate),
            )),
            "familyPreset" to familyPreset,
            "cameraIntent" to cameraIntent,
            "camera" to run {
                // Every entry of `views` has a camera entry, so the fallback is unused for valid
                // views; it repeats the `threeQuarterFrontLeft` numbers.
                val c = cameras[view] ?: listOf(131.26, 12.0, 1550.6, 30.0)
                JSONValue.Obj(mapOf(
                    "yaw" to JSONValue.Double64(c[0]), "pitch" to JSONValue.Double64(c[1]), "distance" to JSONValue.Double64(c[2]),
                    "fovDeg" to JSONValue.Double64(c[3]),
                    "pivot" to JSONValue.Arr(listOf(JSONValue.Double64(-13.60), JSONValue.Double64(324.60), JSONValue.Double64(10.50))),
                ))
            },
            "lightingMood" to JSONValue.Str(preset.mood),
            "backgroundStyle" to (preset.background.top?.let {
                // Gradient backgrounds add `top` and `bottom`, with a missing `bottom` becoming an
                // empty string. Solid backgrounds give only `kind` and `color`.
                JSONValue.Obj(mapOf("kind" to JSONValue.Str(preset.background.kind), "color" to JSONValue.Str(preset.background.color),
                    "top" to JSONValue.Str(it), "bottom" to JSONValue.Str(preset.background.bottom ?: "")))
            } ?: JSONValue.Obj(mapOf("kind" to JSONValue.Str(preset.background.kind), "color" to JSONValue.Str(preset.background.color)))),
            "groundStyle" to preset.groundStyle,
            "colorLook" to preset.look,
            "framingPolicy" to JSONValue.Str(shotFraming),
            "selectedView" to JSONValue.Str(if (active) view else "design"),
            "aspectRatio" to JSONValue.Str(aspect),
            "turntable" to JSONValue.Obj(mapOf(
                "running" to JSONValue.Bool(turntableRunning), "paused" to JSONValue.Bool(turntablePaused),
                "direction" to JSONValue.Str(turntableDirection), "speedDegPerSec" to JSONValue.Double64(turntableSpeed),
            )),
        ))

    // MARK: - Snapshot

    val state: JSONValue get() {
        // Shot status is recomputed from the files on disk each time the snapshot is read, so a
        // file deleted afterwards reports "failed".
        val lexp: JSONValue = lastExport?.let { ex ->
            JSONValue.Obj(mapOf(
                "name" to JSONValue.Str(ex.name),
                "set" to (ex.set?.let { JSONValue.Str(it) } ?: JSONValue.Null),
                "aspect" to JSONValue.Str(ex.aspect), "preset" to JSONValue.Str(ex.preset), "background" to JSONValue.Str(ex.background),
                "shots" to JSONValue.Arr(ex.shots.map { s ->
                    val w = if (ex.aspect == "1:1") ex.size else (ex.size * viewportAspect).roundToInt().toLong()
                    // Builds the same path `writeShots` used for the shot, and the width uses the
                    // same formula, so the reported size matches the written file.
                    val file = shotFile(ex.name, s.first)
                    JSONValue.Obj(mapOf(
                        "key" to JSONValue.Str(s.first), "view" to JSONValue.Str(s.second),
                        "status" to JSONValue.Str(if (file.isFile) "written" else "failed"),
                        "path" to JSONValue.Str(file.absolutePath),
                        "reason" to if (file.isFile) JSONValue.Null else JSONValue.Str("shot not written"),
                        "width" to JSONValue.Int64(w), "height" to JSONValue.Int64(ex.size),
                    ))
                }),
            ))
        } ?: JSONValue.Null

        // Snapshot of the whole panel. `framing` is the effective shot framing and
        // `productFraming` the stored choice; `video` and `cover` carry the last results.
        return JSONValue.Obj(mapOf(
            "active" to JSONValue.Bool(active),
            "preset" to presetJSON(preset, pinned),
            "presets" to JSONValue.Arr(presets.map { presetJSON(it, false) }),
            "familyPresets" to JSONValue.Arr(familyPresets.map { presetJSON(it, false) }),
            "view" to JSONValue.Str(view),
            "views" to JSONValue.Arr(views.map { v ->
                val group = when {
                    // Standard views group as "standard" and names ending in "Detail" as "detail";
                    // `interior` and `exploded` become their own groups.
                    standardViews.contains(v) -> "standard"
                    v.endsWith("Detail") -> "detail"
                    else -> v
                }
                // Every view is reported as available, with no reason.
                JSONValue.Obj(mapOf("view" to JSONValue.Str(v), "group" to JSONValue.Str(group), "available" to JSONValue.Bool(true), "reason" to JSONValue.Null))
            }),
            "framing" to JSONValue.Str(shotFraming),
            "productFraming" to JSONValue.Str(framing),
            "framings" to JSONValue.Arr(framings.map { JSONValue.Str(it) }),
            "aspect" to JSONValue.Str(aspect),
            "aspects" to JSONValue.Arr(aspects.map { JSONValue.Str(it) }),
            "exportFrame" to JSONValue.Obj(mapOf(
                "aspect" to JSONValue.Double64(Math.rint(targetAspect * 10_000) / 10_000),
                "rect" to JSONValue.Arr(exportRect.map { JSONValue.Double64(it) }),
            )),
            "lightingClass" to JSONValue.Str(lightingClass),
            "turntable" to JSONValue.Obj(mapOf(
                "running" to JSONValue.Bool(turntableRunning), "paused" to JSONValue.Bool(turntablePaused),
                "direction" to JSONValue.Str(turntableDirection), "speed" to JSONValue.Double64(turntableSpeed),
            )),
            "viewSet" to JSONValue.Obj(mapOf(
                "sets" to JSONValue.Arr(viewSets.map { JSONValue.Str(it) }),
                "shots" to JSONValue.Arr(viewSetShots.map { s ->
                    JSONValue.Obj(mapOf("key" to JSONValue.Str(s.first), "title" to JSONValue.Str(s.second), "view" to JSONValue.Str(s.third)))
                }),
                "pending" to JSONValue.Int64(pendingExports.toLong()), "last" to lexp,
            )),
            "video" to JSONValue.Obj(mapOf(
                "defaults" to JSONValue.Obj(mapOf("seconds" to JSONValue.Double64(8.0), "fps" to JSONValue.Int64(30), "size" to JSONValue.Int64(1080), "degrees" to JSONValue.Double64(360.0))),
                "fpsOptions" to JSONValue.Arr(listOf(JSONValue.Int64(24), JSONValue.Int64(30), JSONValue.Int64(60))),
                "pending" to JSONValue.Int64(0), "progress" to JSONValue.Null, "last" to lastVideo,
            )),
            "cover" to JSONValue.Obj(mapOf("pending" to JSONValue.Int64(0), "last" to lastCover)),
            "context" to context,
        ))
    }

    /**
     * Lists the commands the panel accepts, each prefixed with "presentation.". The first entry is
     * whichever of open or close applies to the current `active` state.
     */
    val operations: List<String> get() =
        listOf(if (active) "close" else "open", "setPreset", "setView", "setFraming", "setAspect", "turntable", "exportView", "exportViewSet", "exportTurntable", "exportCover").map { "presentation.$it" }

    // MARK: - Apply

    fun apply(command: EditorCommandPayload): String? {
        // Returns null on success or an error message. The checks run in order (channel, action,
        // verb), so a wrong verb is reported only for a known action.
        if (command.channel != channel) return "unknown channel '${command.channel}'"
        val args = command.args ?: emptyMap()
        // An empty action string counts as missing.
        val action = args["action"]?.stringValue?.takeIf { it.isNotEmpty() } ?: return "action is required"
        val expected = when {
            selectActions.contains(action) -> "select"
            commitActions.contains(action) -> "commit"
            else -> return "unknown action '$action'"
        }
        // Select actions need the verb "select" and export actions need "commit".
        if (command.verb != expected) return "$action requires verb $expected"

        // Each error return happens before that branch assigns anything, except in `turntable`,
        // noted below.
        when (action) {
            "open" -> active = true
            "close" -> { active = false; turntableRunning = false; turntablePaused = false }
            "setView" -> {
                val v = args["view"]?.stringValue ?: return "view is required"
                if (!views.contains(v)) return "unknown view '$v'"
                // Choosing a view also opens the panel.
                view = v; active = true
            }
            "setFraming" -> {
                val f = args["framing"]?.stringValue ?: return "framing is required"
                if (!framings.contains(f)) return "framing must be wholeProduct | bodyPriority"
                framing = f
            }
            "setAspect" -> {
                val a = args["aspect"]?.stringValue ?: return "aspect is required"
                if (!aspects.contains(a)) return "aspect must be device | 1:1"
                aspect = a
            }
            "setPreset" -> {
                val p = args["preset"]?.stringValue ?: return "preset is required"
                // Family preset ids are rejected with their family name before the unknown-id
                // check, pointing the caller to the interior or exploded view.
                familyPresets.firstOrNull { it.id == p }?.let { return "'$p' is a ${it.family} preset; select its view instead" }
                if (presets.none { it.id == p }) return "unknown preset '$p'"
                val v = args["version"]?.intValue
                // Version 1 is the only accepted version, compared as a `Long`.
                if (v != null && v != 1L) return "unknown preset '$p@$v'"
                // Any explicit version pins the preset. For example, `{preset: "clean-white",
                // version: 1}` sets `pinned` = true, while omitting the version unpins it.
                presetId = p; pinned = args["version"]?.intValue != null
            }
            "turntable" -> {
                // With no `run` argument, the action starts the turntable.
                val run = args["run"]?.stringValue ?: "start"
                // Direction and speed are stored before `run` is checked, so a bad `run` value
                // still leaves them updated.
                args["direction"]?.stringValue?.let {
                    if (!listOf("clockwise", "counterclockwise").contains(it)) return "direction must be clockwise | counterclockwise"
                    turntableDirection = it
                }
                args["speed"]?.doubleValue?.let {
                    if (it <= 0 || it > 45) return "speed must be within (0, 45]"
                    turntableSpeed = it
                }
                when (run) {
                    "start" -> {
                        active = true; turntableRunning = true; turntablePaused = false
                        // The turntable only shows standard views; interior, exploded and detail
                        // views switch to `threeQuarterFrontLeft`.
                        if (!standardViews.contains(view)) view = "threeQuarterFrontLeft"
                    }
                    "pause" -> if (turntableRunning) turntablePaused = true
                    "resume" -> if (turntableRunning) turntablePaused = false
                    "stop" -> { turntableRunning = false; turntablePaused = false }
                    else -> return "run must be start | pause | resume | stop"
                }
            }
            "exportView" -> {
                // `size` is the pixel height; the width comes from the aspect in `writeShots`.
                val size = args["size"]?.intValue ?: 2048
                if (size < 256 || size > 8192) return "size must be between 256 and 8192 pixels"
                val background = args["background"]?.stringValue ?: "studio"
                if (!listOf("studio", "transparent").contains(background)) return "background must be studio | transparent"
                // With no name, the export is named after the current view, e.g. "view-front". A
                // single shot is made, keyed by that name, so the file is
                // `<name>/<name>.export.png`.
                val name = args["name"]?.stringValue ?: "view-${view}"
                // The preset is recorded as "<id>@1", and `set` stays null to mark a single view
                // export.
                lastExport = Export(name, null, aspect, "$presetId@1", background, listOf(name to view), size)
                writeShots(lastExport!!)
            }
            "exportViewSet" -> {
                val size = args["size"]?.intValue ?: 2048
                if (size < 256 || size > 8192) return "size must be between 256 and 8192 pixels"
                val background = args["background"]?.stringValue ?: "studio"
                if (!listOf("studio", "transparent").contains(background)) return "background must be studio | transparent"
                // "golden-tote" is the default and the only set in `viewSets`. Its eight shots
                // come from `viewSetShots` as key and view pairs, and their titles are dropped.
                val set = args["set"]?.stringValue ?: "golden-tote"
                if (!viewSets.contains(set)) return "unknown view set '$set'"
                lastExport = Export(set, set, aspect, "$presetId@1", background, viewSetShots.map { it.first to it.third }, size)
                writeShots(lastExport!!)
            }
            "exportTurntable" -> return exportTurntable(args)
            "exportCover" -> {
                // Cover exports default to 640 px and only record the size, which
                // `takeCoverRequest` hands out.
                val size = args["size"]?.intValue ?: 640
                if (size < 256 || size > 8192) return "size must be between 256 and 8192 pixels"
                coverSize = size.toInt()
            }
        }
        return null
    }

    /**
     * Both the export name and the shot key pass through `safeSegment`, so neither can add path
     * separators.
     */
    private fun shotFile(name: String, key: String): File = File(exportRoot, "exports/presentation/${safeSegment(name)}/${safeSegment(key)}.export.png")

    /**
     * Every character other than a letter, digit, '-' or '_' becomes '-'. For example, "My Tote/1"
     * becomes "My-Tote-1".
     */
    private fun safeSegment(s: String): String = s.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '-' }.joinToString("")

    /** Renders each shot of an export as a PNG at the size the snapshot reports. */
    private fun writeShots(ex: Export) {
        // For example, size 2048 on the device aspect gives a width of round(944.68) = 945, with a
        // height of 2048.
        val width = if (ex.aspect == "1:1") ex.size.toInt() else (ex.size * viewportAspect).roundToInt()
        for ((key, shotView) in ex.shots) {
            val file = shotFile(ex.name, key)
            // Deleting first means a failed write leaves no earlier file under the same name, so
            // `state` reports "failed" and not a stale shot.
            file.delete()
            // Transparent backgrounds pass a null color. The yaw is the shot view's camera yaw,
            // defaulting to 131.26.
            LoopbackTurntableFrames.still(file, width, ex.size.toInt(),
                if (ex.background == "transparent") null else preset.background.color, cameras[shotView]?.first() ?: 131.26)
        }
    }

    /** Returns the committed cover edge length (and clears the request), or null when none pending. */
    fun takeCoverRequest(): Int? { val s = coverSize; coverSize = null; return s }
    /** Record the committed cover result for getState. */
    fun completeCover(projectId: String, revision: Long, size: Int, stored: Boolean) {
        // Stores the result shown under `cover.last` in `state`. Width and height are both the
        // given edge length.
        lastCover = JSONValue.Obj(mapOf(
            "projectId" to JSONValue.Str(projectId), "revision" to JSONValue.Int64(revision),
            "status" to JSONValue.Str(if (stored) "written" else "failed"),
            "reason" to if (stored) JSONValue.Null else JSONValue.Str("cover not stored"),
            "width" to JSONValue.Int64(size.toLong()), "height" to JSONValue.Int64(size.toLong()),
        ))
    }

    /** Select a studio by id. */
    fun selectStudio(id: String): Boolean {
        // Only studio presets are accepted; family preset ids return false. The selection always
        // unpins.
        if (presets.none { it.id == id }) return false
        presetId = id; pinned = false
        return true
    }

    companion object {
        /**
         * Commands for any other channel are rejected by `apply`, and `handles` tests against this
         * name.
         */
        const val channel = "presentation"
        val selectActions = listOf("open", "close", "setPreset", "setView", "setFraming", "setAspect", "turntable")
        val commitActions = listOf("exportView", "exportViewSet", "exportTurntable", "exportCover")
        /**
         * `opening` counts as standard for grouping and turntable checks, but `exportTurntable`
         * replaces it.
         */
        val standardViews = listOf("front", "threeQuarterFrontLeft", "threeQuarterFrontRight", "left", "right", "back",
            "threeQuarterBackLeft", "threeQuarterBackRight", "opening")
        val views = standardViews + listOf("interior", "exploded", "zipperDetail", "hardwareDetail", "logoDetail")
        val framings = listOf("wholeProduct", "bodyPriority")
        val aspects = listOf("device", "1:1")
        val viewSets = listOf("golden-tote")
        /**
         * Each triple is (file key, title, view); the numeric prefixes keep the files in shot
         * order.
         */
        val viewSetShots = listOf(
            Triple("01-front", "Front", "front"), Triple("02-three-quarter-front", "3/4 Front", "threeQuarterFrontLeft"),
            Triple("03-back", "Back", "back"), Triple("04-interior", "Interior", "interior"),
            Triple("05-exploded", "Exploded", "exploded"), Triple("06-logo-detail", "Logo Detail", "logoDetail"),
            Triple("07-hardware-detail", "Hardware Detail", "hardwareDetail"), Triple("08-zipper-detail", "Zipper Detail", "zipperDetail"),
        )

        /**
         * Each list holds yaw, pitch, distance and field of view, read by index in `context` and
         * `writeShots`. Left and right, and front and back, mirror each other's yaw.
         */
        private val cameras: Map<String, List<Double>> = mapOf( // yaw, pitch, distance, fov
            "front" to listOf(180.0, 0.0, 1451.6, 30.0),
            "threeQuarterFrontLeft" to listOf(131.26, 12.0, 1550.6, 30.0),
            "threeQuarterFrontRight" to listOf(-131.26, 12.0, 1550.6, 30.0),
            "left" to listOf(90.0, 0.0, 1588.0, 30.0),
            "right" to listOf(-90.0, 0.0, 1588.0, 30.0),
            "back" to listOf(0.0, 0.0, 1451.6, 30.0),
            "threeQuarterBackLeft" to listOf(48.74, 12.0, 1550.6, 30.0),
            "threeQuarterBackRight" to listOf(-48.74, 12.0, 1550.6, 30.0),
            "opening" to listOf(180.0, 60.0, 1215.0, 30.0),
            "interior" to listOf(165.0, 65.0, 742.5, 38.0),
            "exploded" to listOf(131.26, 24.0, 3465.2, 30.0),
            "logoDetail" to listOf(162.0, 12.0, 350.4, 22.0),
            "hardwareDetail" to listOf(108.0, 12.0, 252.0, 22.0),
            "zipperDetail" to listOf(162.0, 12.0, 271.1, 22.0),
        )

        /**
         * Every preset is reported at version 1, with 1 as its only version; `pinned` comes from
         * the caller.
         */
        private fun presetJSON(p: Preset, pinnedFlag: Boolean): JSONValue = JSONValue.Obj(mapOf(
            "id" to JSONValue.Str(p.id), "name" to JSONValue.Str(p.name), "version" to JSONValue.Int64(1),
            "latestVersion" to JSONValue.Int64(1), "versions" to JSONValue.Arr(listOf(JSONValue.Int64(1))), "pinned" to JSONValue.Bool(pinnedFlag),
            "family" to JSONValue.Str(p.family), "colorAccurate" to JSONValue.Bool(p.colorAccurate), "mood" to JSONValue.Str(p.mood),
            "background" to JSONValue.Obj(mapOf(
                "kind" to JSONValue.Str(p.background.kind), "color" to JSONValue.Str(p.background.color),
                "top" to (p.background.top?.let { JSONValue.Str(it) } ?: JSONValue.Null),
                "bottom" to (p.background.bottom?.let { JSONValue.Str(it) } ?: JSONValue.Null),
            )),
            "ground" to JSONValue.Str(p.ground),
        ))

        /**
         * Height is always 0, and color is added only when given; the shadow-catcher ground passes
         * null.
         */
        private fun ground(kind: String, color: String?, roughness: Double, reflection: Double, shadow: Double, spread: Double) = JSONValue.Obj(
            buildMap {
                put("kind", JSONValue.Str(kind)); put("roughness", JSONValue.Double64(roughness))
                put("reflectionStrength", JSONValue.Double64(reflection)); put("shadowStrength", JSONValue.Double64(shadow))
                put("shadowSpreadMm", JSONValue.Double64(spread)); put("heightMm", JSONValue.Double64(0.0))
                if (color != null) put("color", JSONValue.Str(color))
            },
        )
        /**
         * Saturation is always 0 and tonemapping "neutral"; the white balance is in kelvin.
         */
        private fun look(exposure: Double, wb: Double, contrast: Double) = JSONValue.Obj(mapOf(
            "exposureEv" to JSONValue.Double64(exposure), "whiteBalanceK" to JSONValue.Double64(wb),
            "tonemapping" to JSONValue.Str("neutral"), "contrast" to JSONValue.Double64(contrast), "saturation" to JSONValue.Double64(0.0),
        ))

        /**
         * Only neutral-studio is colour-accurate, and it is the initial `presetId`.
         */
        val presets = listOf(
            Preset("neutral-studio", "Neutral Studio", "product", true, "neutral",
                Preset.Background("solid", "#EDECEA"), "matteSeamless",
                ground("matteSeamless", "#E4E2DE", 0.9, 0.0, 0.6, 35.0), look(0.0, 6500.0, 0.0)),
            Preset("clean-white", "Clean White", "product", false, "highKey",
                Preset.Background("solid", "#FFFFFF"), "shadowCatcher",
                ground("shadowCatcher", null, 1.0, 0.0, 0.45, 45.0), look(0.3, 6500.0, 0.0)),
            Preset("luxury-dark", "Luxury Dark", "product", false, "lowKey",
                Preset.Background("gradient", "#161618", "#2A2A2D", "#0B0B0C"), "reflective",
                ground("reflective", "#0E0E0F", 0.25, 0.35, 0.5, 30.0), look(-0.1, 6000.0, 8.0), heroElevation = 8.0),
        )
        val studioKeys: List<String> get() = presets.map { it.id }
        /**
         * Unknown ids return the id itself.
         */
        fun studioName(id: String): String = presets.firstOrNull { it.id == id }?.name ?: id

        /**
         * These are only reported and used to reject `setPreset`. Their ground and look stay at
         * `JSONValue.Null`.
         */
        val familyPresets = listOf(
            Preset("interior-clean", "Interior Clean", "interior", false, "neutral",
                Preset.Background("solid", "#EDECEA"), "matteSeamless"),
            Preset("exploded-technical", "Exploded Technical", "exploded", false, "technical",
                Preset.Background("solid", "#EDECEA"), "matteSeamless"),
        )

        /**
         * `Companion.channel` names the constant explicitly, because the parameter shadows it.
         */
        fun handles(channel: String): Boolean = channel == Companion.channel
    }
}
