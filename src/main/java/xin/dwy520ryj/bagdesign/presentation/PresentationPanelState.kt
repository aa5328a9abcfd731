/*
 * Turns the engine's JSON snapshot of the presentation panel into a tree of mutable data classes.
 * The companion's `of` starts from a default state and overwrites it field by field. Nested rows
 * go through private decoders that return null for malformed entries, and those entries are then
 * dropped. Missing sections such as turntable, viewSet or video keep their defaults. Derived
 * properties report whether video is rendering, which exported shot files exist on disk, and
 * string keys for rows. `withPending` replaces only the view set; the copy still shares the same
 * Turntable and Video instances, because data-class copy is shallow.
 */
package xin.dwy520ryj.bagdesign.presentation

import java.io.File
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

/** The presentation panel's state, decoded from the engine's JSON by [of]. */
data class PresentationPanelState(
    var active: Boolean = false,
    var preset: Preset? = null,
    var presets: List<Preset> = emptyList(),
    var view: String = "",
    var views: List<ViewOption> = emptyList(),
    var framing: String = "",
    var productFraming: String = "",
    var framings: List<String> = emptyList(),
    var aspect: String = "",
    var aspects: List<String> = emptyList(),
    var turntable: Turntable = Turntable(),
    var viewSet: ViewSet = ViewSet(),
    var video: Video = Video(),
) {
    /** A copy whose view set reports [count] pending shots; the view set's last export is cleared. */
    fun withPending(count: Int): PresentationPanelState =
        copy(viewSet = viewSet.copy(pending = count, last = null))

    /** A row's trailing marker: an on/off state, a dangerous action, or nothing. */
    sealed class ActionFlag {
        data class Enabled(val on: Boolean) : ActionFlag()
        object Dangerous : ActionFlag()
        object None : ActionFlag()
    }

    /**
     * Decoded only from video.progress; a progress object with missing fields yields done = 0 and
     * total = 0.
     */
    data class Progress(
        val done: Int,
        val total: Int,
    )

    /**
     * backgroundColor comes from the nested background.color field and falls back to a fixed hex
     * string when absent.
     */
    data class Preset(
        val id: String,
        /** Pre-normalised by [DisplayName.zh]. */
        val name: String,
        val pinned: Boolean,
        val colorAccurate: Boolean,
        val backgroundColor: String,
    )

    /**
     * These defaults match the fallbacks `of` uses, so a missing turntable and one with missing
     * fields decode the same way.
     */
    data class Turntable(
        var running: Boolean = false,
        var paused: Boolean = false,
        var direction: String = "clockwise",
        var speed: Double = 15.0,
    )

    /**
     * `of` fills each field only when its JSON entry is present and not null.
     */
    data class Video(
        var pending: Int = 0,
        var progress: Progress? = null,
        var last: VideoResult? = null,
    ) {
        /** On while takes are pending or a progress is reported. */
        val rendering: Boolean
            get() = this.pending > 0 || this.progress != null
    }

    /**
     * `id` is just the view string, so two options with the same view have equal ids.
     */
    data class ViewOption(
        val view: String,
        val group: String,
        val available: Boolean,
        val reason: String? = null, // normalised by DisplayName.error
    ) {
        val id: String
            get() = this.view
    }

    /**
     * `last` is cleared by withPending and set by `of` only when viewSet.last is present and not
     * JSON null.
     */
    data class ViewSet(
        var sets: List<String> = emptyList(),
        var shots: List<ShotSpec> = emptyList(),
        var pending: Int = 0,
        var last: Export? = null,
    )

    data class Export(
        val name: String,
        val set: String? = null,
        val aspect: String,
        val preset: String,
        val background: String,
        val shots: List<ShotResult>,
    ) {
        /** Files of the written shots that exist on disk. */
        val writtenFiles: List<File>
            get() {
                // The filter runs on every read, so the list can change between reads as files
                // appear or are deleted.
                val files = ArrayList<File>()
                for (shot in this.shots) {
                    // Shots with any status other than the exact string "written" are skipped.
                    if (shot.status != "written") continue
                    // A null path and a path with no file on disk both skip the shot rather than
                    // failing.
                    val present = shot.path?.let { File(it) }?.takeIf { it.exists() } ?: continue
                    files.add(present)
                }
                return files
            }
    }

    data class ShotSpec(
        val key: String,
        val title: String,
        val view: String,
    ) {
        val id: String
            get() = this.key
    }

    /**
     * Rows missing key or view are rejected by shotResult; width and height default to 0.
     */
    data class ShotResult(
        val key: String,
        val view: String,
        val status: String,
        val path: String? = null,
        val reason: String? = null,
        val width: Int,
        val height: Int,
    ) {
        val id: String
            get() = this.key
    }

    /**
     * `source` keeps the raw JSON of the result, or JSONValue.Null when the field is missing.
     */
    data class VideoResult(
        val name: String,
        val status: String,
        val reason: String? = null,
        val folder: String,
        val framesPath: String,
        val moviePath: String,
        val frames: Int,
        val fps: Int,
        val seconds: Double,
        val width: Int,
        val height: Int,
        val renderedAt: Long,
        val source: JSONValue,
    ) {
        /**
         * Joins the movie path and render time, e.g. moviePath "/tmp/m.mov" and renderedAt 42 give
         * "/tmp/m.mov|42". A re-render to the same path therefore gets a new key.
         */
        val key: String
            get() = "${this.moviePath}|$renderedAt"

        val movieFile: File
            get() = File(this.moviePath)

        val framesFile: File
            get() = File(this.framesPath)
    }

    companion object {
        /**
         * Returns null only when the root is not a JSON object. Any other shape decodes, with
         * defaults filling the gaps.
         */
        fun of(json: JSONValue): PresentationPanelState? {
            val root: JSONValue.Obj = json as? JSONValue.Obj ?: return null

            val snapshot = PresentationPanelState()
            snapshot.active = root["active"].bool
            // Stays null when the entry is missing or has no id.
            snapshot.preset = root["preset"]?.let { preset(it) }
            snapshot.presets = root["presets"].array.mapNotNull { preset(it) }
            snapshot.view = root["view"]?.stringValue ?: ""
            snapshot.views = root["views"].array.mapNotNull { viewOption(it) }
            snapshot.framing = root["framing"]?.stringValue ?: ""
            // Falls back to the framing already decoded above, so this line must run after
            // `framing` is assigned. With no productFraming and framing "tight", the result is
            // "tight".
            snapshot.productFraming = root["productFraming"]?.stringValue ?: snapshot.framing
            snapshot.framings = root["framings"].strings
            snapshot.aspect = root["aspect"]?.stringValue ?: ""
            snapshot.aspects = root["aspects"].strings

            val turntableJson = root["turntable"]
            // An absent turntable keeps the default Turntable() from the constructor.
            if (turntableJson != null) {
                snapshot.turntable =
                    Turntable(
                        running = turntableJson["running"].bool,
                        paused = turntableJson["paused"].bool,
                        direction = turntableJson["direction"]?.stringValue ?: "clockwise",
                        speed = turntableJson["speed"]?.doubleValue ?: 15.0,
                    )
            }

            val viewSetJson = root["viewSet"]
            if (viewSetJson != null) {
                val set =
                    ViewSet(
                        sets = viewSetJson["sets"].strings,
                        shots = viewSetJson["shots"].array.mapNotNull { shotSpec(it) },
                        pending = viewSetJson["pending"].int,
                    )
                // JSON null and a missing key both leave `last` unset. Inside the export,
                // background defaults to "studio", and shot rows without key or view are dropped.
                viewSetJson["last"].takeUnless { it is JSONValue.Null }?.let { last ->
                    set.last =
                        Export(
                            name = last["name"]?.stringValue ?: "",
                            set = last["set"]?.stringValue,
                            aspect = last["aspect"]?.stringValue ?: "",
                            preset = last["preset"]?.stringValue ?: "",
                            background = last["background"]?.stringValue ?: "studio",
                            shots = last["shots"].array.mapNotNull { shotResult(it) },
                        )
                }
                snapshot.viewSet = set
            }

            val videoJson = root["video"]
            if (videoJson != null) {
                // Pending counts that don't fit in an Int are truncated by the `int` helper.
                val video = Video(pending = videoJson["pending"].int)
                // A missing or null progress leaves progress null, so `rendering` then depends
                // only on pending.
                videoJson["progress"].takeUnless { it is JSONValue.Null }?.let { progress ->
                    video.progress =
                        Progress(
                            done = progress["done"].int,
                            total = progress["total"].int,
                        )
                }
                // videoResult can still return null when either path is missing, which leaves
                // `last` null.
                videoJson["last"]?.takeUnless { it is JSONValue.Null }?.let { last ->
                    video.last = videoResult(last)
                }
                snapshot.video = video
            }
            return snapshot
        }

        private fun preset(json: JSONValue): Preset? {
            // Id is required. Name falls back to the id before DisplayName.zh normalises it.
            val id = json["id"]?.stringValue ?: return null
            val name = DisplayName.zh(json["name"]?.stringValue ?: id)
            return Preset(
                id = id,
                name = name,
                pinned = json["pinned"].bool,
                colorAccurate = json["colorAccurate"].bool,
                backgroundColor = json["background"]?.get("color")?.stringValue ?: "#EDECEA",
            )
        }

        private fun viewOption(json: JSONValue): ViewOption? {
            val view = json["view"]?.stringValue ?: return null
            // Missing or non-boolean counts as available.
            val available = (json["available"] as? JSONValue.Bool)?.value ?: true
            return ViewOption(
                view = view,
                group = json["group"]?.stringValue ?: "",
                available = available,
                reason = json["reason"]?.stringValue?.let { DisplayName.error(it) },
            )
        }

        private fun shotSpec(json: JSONValue): ShotSpec? {
            // Title falls back to the key, and view falls back to an empty string.
            val key = json["key"]?.stringValue ?: return null
            return ShotSpec(
                key = key,
                title = json["title"]?.stringValue ?: key,
                view = json["view"]?.stringValue ?: "",
            )
        }

        private fun shotResult(json: JSONValue): ShotResult? {
            val key = json["key"]?.stringValue ?: return null
            return ShotResult(
                key = key,
                view = json["view"]?.stringValue ?: return null,
                status = json["status"]?.stringValue ?: "",
                path = json["path"]?.stringValue,
                reason = json["reason"]?.stringValue?.let { DisplayName.error(it) },
                width = json["width"].int,
                height = json["height"].int,
            )
        }

        private fun videoResult(json: JSONValue): VideoResult? {
            // Both moviePath and framesPath are required, because the movieFile and framesFile
            // properties build File objects from them.
            val moviePath = json["moviePath"]?.stringValue ?: return null
            val framesPath = json["framesPath"]?.stringValue ?: return null
            return VideoResult(
                name = json["name"]?.stringValue ?: "",
                status = json["status"]?.stringValue ?: "",
                reason = json["reason"]?.stringValue?.let { DisplayName.error(it) },
                folder = json["folder"]?.stringValue ?: "",
                framesPath = framesPath,
                moviePath = moviePath,
                frames = json["frames"].int,
                fps = json["fps"].int,
                seconds = json["seconds"]?.doubleValue ?: 0.0,
                width = json["width"].int,
                height = json["height"].int,
                renderedAt = json["renderedAt"]?.intValue ?: 0L,
                source = json["source"] ?: JSONValue.Null,
            )
        }

        /**
         * Only a real JSON boolean counts. Strings such as "true" and numbers read as false.
         */
        private val JSONValue?.bool: Boolean
            get() = (this as? JSONValue.Bool)?.value ?: false

        /**
         * Long.toInt keeps the low 32 bits, so 4294967297 becomes 1. Missing values become 0.
         */
        private val JSONValue?.int: Int
            get() = (this?.intValue ?: 0L).toInt()

        /**
         * Elements whose stringValue is null are dropped, so the list may be shorter than the JSON
         * array.
         */
        private val JSONValue?.strings: List<String>
            get() = this.array.mapNotNull { it.stringValue }

        /**
         * Null and non-array values both give an empty list, so callers can chain mapNotNull
         * without null checks.
         */
        private val JSONValue?.array: List<JSONValue>
            get() = (this as? JSONValue.Arr)?.value ?: emptyList()
    }
}
