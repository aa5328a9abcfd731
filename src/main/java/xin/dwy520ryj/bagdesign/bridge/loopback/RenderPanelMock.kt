/*
 * Simulates the render panel for loopback runs by keeping a small set of render settings in memory
 * and reporting them back as JSON. `apply` checks that the command's action matches its verb and
 * that its arguments are valid, then either updates one field or writes a still PNG through
 * `LoopbackTurntableFrames`. `state` rebuilds the whole snapshot on every read, deriving the
 * render profile from `mode` and `effectiveTier`, so it reflects every successful `apply` made
 * before it. The list of studio keys is read from `PresentationPanelMock` each time it is used,
 * and exports go under `exportRoot`, which should be set before any export action runs.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import java.io.File
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * Deterministic loopback mock of the render panel: applies `render.*` commands
 * and reports a fixed-shape state snapshot.
 */
class RenderPanelMock {
    /**
     * Holds one of `modes`; `apply` never stores "export" here, because exports are a separate
     * action.
     */
    var mode: String = "design"
        private set
    /**
     * "auto" means "use `deviceTier`"; any other value from `tiers` overrides the device.
     */
    var requestedTier: String = "auto"
        private set
    /**
     * Nothing in this class assigns it, so it stays "high" and is what "auto" resolves to.
     */
    var deviceTier: String = "high"
        private set
    var studio: String = "neutral-studio"
        private set
    /**
     * Nothing in this class changes it, so the snapshot always reports 0 pending exports.
     */
    var pendingExports: Int = 0
        private set

    /** Exports are written under `exports/` here. */
    var exportRoot: File = File(System.getProperty("java.io.tmpdir"), "bagdesign-loopback")

    /** (name, width, height) of the most recent export. */
    var lastExport: Triple<String, Long, Long>? = null
        private set
    /**
     * Set only by a successful benchmark action; null until then.
     */
    var lastBenchmark: String? = null
        private set
    /**
     * Counts every useNeutralLighting action, including ones made while the studio is already
     * neutral.
     */
    var neutralRequests: Int = 0
        private set

    /**
     * For example, requested "auto" resolves to "high" through `deviceTier`, while requested
     * "compatibility" stays "compatibility".
     */
    val effectiveTier: String
        get() = if (requestedTier == "auto") deviceTier else requestedTier

    /** Returns an error message when [command] is invalid, null on success. */
    fun apply(command: EditorCommandPayload): String? {
        // Null args become an empty map, so a command with no args fails with "action is required"
        // rather than throwing.
        val args = command.args ?: emptyMap()
        val action = args["action"]?.stringValue
            ?: return "action is required"
        // An unknown action returns here, before the verb check, so it reports the action error
        // whatever verb was sent.
        val requiredVerb = when (action) {
            "setMode", "setTier", "setStudio", "useNeutralLighting" -> "select"
            "export", "benchmark" -> "commit"
            else -> return "unknown action '$action'"
        }
        // For example, setMode sent with verb "commit" returns "setMode requires verb select" and
        // changes nothing.
        if (command.verb != requiredVerb)
            return "$action requires verb $requiredVerb"
        when (action) {
            "setMode" -> {
                val next = args["mode"]?.stringValue ?: return "mode is required"
                // Checked before the `modes` lookup so that "export" gets its own message instead
                // of the generic unknown-mode error.
                if (next == "export")
                    return "export is requested with the export action, not set as a mode"
                if (next !in modes) return "unknown render mode '$next'"
                mode = next
            }
            "setTier" -> {
                val next = args["tier"]?.stringValue ?: return "tier is required"
                if (next !in tiers) return "unknown tier '$next'"
                requestedTier = next
            }
            "setStudio" -> {
                val next = args["studio"]?.stringValue ?: return "studio is required"
                // The error message lists the currently available studio keys, joined with commas.
                if (next !in studios) return "studio '$next' is not available; only ${studios.joinToString(", ")}"
                studio = next
            }
            "useNeutralLighting" -> {
                // The counter goes up before the studio changes, and this action needs no
                // arguments.
                neutralRequests += 1
                studio = "neutral-studio"
            }
            "export" -> {
                // Width and height default to 2048 and must each fall in 256..8192 inclusive; for
                // example, width 100 with no height is rejected even though the default height is
                // valid.
                val width = args["width"]?.intValue ?: 2048L
                val height = args["height"]?.intValue ?: 2048L
                if (width !in 256L..8192L || height !in 256L..8192L)
                    return "export size must be between 256 and 8192 pixels"
                val name = args["name"]?.stringValue ?: "export"
                // Rejecting both separator styles keeps the file directly inside `exports/` under
                // `exportRoot`.
                if ('/' in name || '\\' in name) return "export name must not contain path separators"
                // `lastExport` is recorded before the file is written, so if the write throws, the
                // snapshot still names this export.
                lastExport = Triple(name, width, height)
                // Writes to the same `exports/<name>.png` path that `state` later reports as the
                // last export's path.
                LoopbackTurntableFrames.still(File(exportRoot, "exports/${lastExport!!.first}.png"), width.toInt(), height.toInt(),
                    "#EDECEA", 131.26)
            }
            "benchmark" -> {
                // With no name given, the only known set is used, so a bare benchmark commit
                // succeeds.
                val name = args["name"]?.stringValue ?: "golden-tote"
                if (name !in benchmarkSets) return "unknown benchmark set '$name'"
                lastBenchmark = name
            }
        }
        // Null means every check passed and the state change above was made.
        return null
    }

    /** Snapshot of the panel's state, including the render profile derived from mode and tier. */
    val state: JSONValue
        get() {
            // These two flags decide every variable profile value. For example, design with
            // compatibility gives renderScale 0.85, msaa 2, shadow 1024, probe 64 and anisotropic
            // 2. Presentation with high gives shadow 4096, probe 256, anisotropic 16, and turns on
            // SSAO and parallax.
            val high = effectiveTier == "high"
            val presentation = mode == "presentation"
            val profile = JSONValue.Obj(
                mapOf(
                    "mode" to JSONValue.Str(mode),
                    "tier" to JSONValue.Str(effectiveTier),
                    "renderScale" to JSONValue.Double64(if (high || presentation) 1.0 else 0.85),
                    "msaa" to JSONValue.Int64((if (high || presentation) 4 else 2).toLong()),
                    "shadow" to JSONValue.Obj(
                        mapOf(
                            "resolution" to JSONValue.Int64(
                                (if (presentation) (if (high) 4096 else 2048) else if (high) 2048 else 1024).toLong()
                            ),
                            "distanceM" to JSONValue.Double64(4.0),
                            "soft" to JSONValue.Bool(high || presentation),
                            "cascades" to JSONValue.Int64(1)
                        )
                    ),
                    "ssao" to JSONValue.Obj(
                        mapOf(
                            "enabled" to JSONValue.Bool(presentation && high),
                            "radiusM" to JSONValue.Double64(0.03),
                            "intensity" to JSONValue.Double64(1.5)
                        )
                    ),
                    "reflectionProbeResolution" to JSONValue.Int64(
                        (if (presentation) (if (high) 256 else 128) else if (high) 128 else 64).toLong()
                    ),
                    "anisotropic" to JSONValue.Int64((if (presentation) (if (high) 16 else 4) else if (high) 8 else 2).toLong()),
                    "textureMaxSize" to JSONValue.Int64((if (high) 2048 else 1024).toLong()),
                    "microDetail" to JSONValue.Bool(high),
                    "clearcoat" to JSONValue.Bool(high),
                    "parallax" to JSONValue.Bool(presentation && high),
                    "postProcessing" to JSONValue.Bool(true),
                    "tonemapping" to JSONValue.Str("neutral"),
                    "exposureEv" to JSONValue.Double64(0.0),
                    "geometryLod" to JSONValue.Int64((if (presentation) 0 else 1).toLong()),
                    "export" to JSONValue.Null
                )
            )
            // Apart from mode, tier, studio, export and benchmark details, the values here are
            // fixed. In telemetry, only activeLod follows the mode, and its renderScale is always
            // 1.0 even when the profile uses 0.85.
            return JSONValue.Obj(
                mapOf(
                    "mode" to JSONValue.Str(mode),
                    "modes" to JSONValue.Arr(modes.map { JSONValue.Str(it) }),
                    "tier" to JSONValue.Obj(
                        mapOf(
                            "requested" to JSONValue.Str(requestedTier),
                            "device" to JSONValue.Str(deviceTier),
                            "effective" to JSONValue.Str(effectiveTier),
                            "reason" to JSONValue.Str(if (requestedTier == "auto") "auto: loopback" else "requested"),
                            "thermal" to JSONValue.Str("nominal")
                        )
                    ),
                    "tiers" to JSONValue.Arr(tiers.map { JSONValue.Str(it) }),
                    "studio" to JSONValue.Obj(
                        mapOf(
                            "key" to JSONValue.Str(studio),
                            "name" to JSONValue.Str(PresentationPanelMock.studioName(studio)),
                            "colorAccurate" to JSONValue.Bool(studio == "neutral-studio")
                        )
                    ),
                    // Studio keys come from the presentation panel mock.
                    "studios" to JSONValue.Arr(studios.map { JSONValue.Str(it) }),
                    "profile" to profile,
                    "export" to JSONValue.Obj(
                        mapOf(
                            "width" to JSONValue.Int64(2048),
                            "height" to JSONValue.Int64(2048),
                            "pending" to JSONValue.Int64(pendingExports.toLong()),
                            "last" to (lastExport?.let { (name, width, height) ->
                                JSONValue.Obj(
                                    mapOf(
                                        "name" to JSONValue.Str(name),
                                        "path" to JSONValue.Str(File(exportRoot, "exports/$name.png").absolutePath),
                                        "width" to JSONValue.Int64(width),
                                        "height" to JSONValue.Int64(height),
                                        "durationMs" to JSONValue.Double64(412.7),
                                        "tier" to JSONValue.Str(effectiveTier)
                                    )
                                )
                            } ?: JSONValue.Null)
                        )
                    ),
                    "telemetry" to JSONValue.Obj(
                        mapOf(
                            "frames" to JSONValue.Int64(60),
                            "cpuMs" to JSONValue.Obj(
                                mapOf(
                                    "avg" to JSONValue.Double64(11.2),
                                    "max" to JSONValue.Double64(16.4)
                                )
                            ),
                            "gpuMs" to JSONValue.Double64(9.8),
                            "fps" to JSONValue.Double64(89.3),
                            "drawCalls" to JSONValue.Int64(57),
                            "setPassCalls" to JSONValue.Int64(23),
                            "triangles" to JSONValue.Int64(184320),
                            "shadowCasters" to JSONValue.Int64(19),
                            "textureMemoryMb" to JSONValue.Double64(38.4),
                            "materialInstances" to JSONValue.Int64(6),
                            "activeLod" to JSONValue.Int64((if (presentation) 0 else 1).toLong()),
                            "renderScale" to JSONValue.Double64(1.0)
                        )
                    ),
                    "benchmark" to JSONValue.Obj(
                        mapOf(
                            "sets" to JSONValue.Arr(benchmarkSets.map { JSONValue.Str(it) }),
                            "last" to (lastBenchmark?.let { JSONValue.Str(it) } ?: JSONValue.Null)
                        )
                    )
                )
            )
        }

    /** Selects the studio [id]; ignores an unknown key. */
    fun useStudio(id: String) {
        // Unlike the setStudio action, an unknown key is ignored silently, with no error returned
        // and no counter changed.
        if (id in studios) studio = id
    }

    /**
     * Each action is prefixed with the channel, for example "render.export", and the list covers
     * every action `apply` accepts.
     */
    val operations: List<String> get() =
        listOf("setMode", "setTier", "setStudio", "useNeutralLighting", "export", "benchmark")
            .map { "$channel.$it" }

    companion object {
        /**
         * Only an exact match on "render" counts; no prefix or case-insensitive matching is done.
         */
        fun handles(channel: String) = channel == RenderPanelMock.channel

        const val channel: String = "render"
        val modes = listOf("design", "presentation")
        val tiers = listOf("auto", "high", "compatibility")
        /**
         * A getter, so the studio keys are re-read from `PresentationPanelMock` on each access,
         * and validation follows any change there.
         */
        val studios: List<String> get() = PresentationPanelMock.studioKeys
        val benchmarkSets = listOf("golden-tote")
    }
}
