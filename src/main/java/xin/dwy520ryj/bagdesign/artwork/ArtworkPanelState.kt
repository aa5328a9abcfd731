/*
 * Builds a mutable panel state from a parsed JSON snapshot: `of` rejects anything but an object,
 * starts from the default state, then fills each section in turn. Each section is read into one of
 * the nested data classes. The three private extensions turn a missing or wrongly typed value into
 * false or an empty list, so gaps in the snapshot keep defaults rather than failing. List entries
 * that lack their key field are dropped, and the derived properties read the parsed status and
 * severity strings.
 */
package xin.dwy520ryj.bagdesign.artwork

import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

/** Artwork panel state parsed from a JSON snapshot.
 *  User-facing strings (a region display name, an item name, a selection
 *  detail, an issue message) are passed through [DisplayName] first. */
data class ArtworkPanelState(
    var profile: String = "beginner",
    var target: Target? = null,
    var staged: List<Staged> = emptyList(),
    var items: List<Item> = emptyList(),
    var selected: Selected? = null,
    var gesture: Gesture = Gesture(),
    var options: Options = Options(),
    var manufacturingStale: Boolean = false,
) {
    /**
     * True only when a selection exists and at least one of its issues has severity "soft" and is
     * not accepted. For example, issues [soft accepted, hard unaccepted] give false, and no
     * selection gives false.
     */
    val hasPendingSoftIssues: Boolean
        get() = selected?.issues?.any { it.severity == "soft" && !it.accepted } ?: false

    /**
     * Built only when the snapshot yields an id; sizeMm and accepts stay empty when absent or not
     * arrays.
     */
    data class Target(
        val id: String,
        val componentId: String,
        val regionKey: String,
        val displayName: String,
        val sizeMm: List<Double> = emptyList(),
        val accepts: List<String> = emptyList(),
    )

    /**
     * Keyed by artworkKey, which `id` exposes unchanged for callers that expect an id.
     */
    data class Staged(
        val artworkKey: String,
        val format: String,
        val aspect: Double,
        val source: String,
        val jobs: List<StagedJob> = emptyList(),
    ) {
        val id: String
            get() = artworkKey
    }

    /**
     * Parsing skips jobs without a uri, so every job kept has one.
     */
    data class StagedJob(
        val role: String,
        val uri: String,
        val pixelSize: List<Double> = emptyList(),
        val fromVector: Boolean,
    )

    /**
     * `id` mirrors treatmentId; items without one are skipped during parsing.
     */
    data class Item(
        val treatmentId: String,
        val name: String,
        val kind: String,
        val editMode: String,
        val status: String,
        val componentId: String,
        val regionKey: String,
        val thumbnail: String? = null,
        val selected: Boolean,
    ) {
        val id: String
            get() = treatmentId
    }

    /**
     * crop and visibleCrop default to the full unit rectangle [0, 0, 1, 1]. The three center lists
     * use null rather than empty to mean "not given".
     */
    data class Selected(
        val treatmentId: String,
        val kind: String,
        val editMode: String,
        val mode: String,
        val status: String,
        val detail: String? = null,
        val anchor: String,
        val offsetMm: List<Double> = emptyList(),
        val sizeMm: List<Double> = emptyList(),
        val rotationDeg: Double = 0.0,
        val aspectLock: Boolean = true,
        val crop: List<Double> = listOf(0.0, 0.0, 1.0, 1.0),
        val visibleCrop: List<Double> = listOf(0.0, 0.0, 1.0, 1.0),
        val issues: List<Issue> = emptyList(),
        val canCommit: Boolean = false,
        val suggestedCenterMm: List<Double>? = null,
        val centerMm: List<Double>? = null,
        val centerUv: List<Double>? = null,
        val regionBoxMm: List<Double> = emptyList(),
        val usableBoxMm: List<Double> = emptyList(),
        val previewUri: String? = null,
        val lowResolution: Boolean = false,
    ) {
        /**
         * Only the statuses "resolved" and "remapped" count. Because parsing defaults a missing
         * status to "resolved", a selection without a status is treated as placed.
         */
        val isPlaced: Boolean
            get() = status == "resolved" || status == "remapped"
    }

    data class Issue(
        val code: String,
        val severity: String,
        val message: String,
        val accepted: Boolean,
    )

    data class Gesture(var active: Boolean = false)

    /**
     * minSizeMm defaults to 5.0 here and again in the parser when the key is missing.
     */
    data class Options(
        var modes: List<String> = emptyList(),
        var anchors: List<String> = emptyList(),
        var aspectLockEditable: Boolean = false,
        var canConfirmWarnings: Boolean = false,
        var minSizeMm: Double = 5.0,
    )

    companion object {
        /**
         * Returns null only when the top-level value is not an object. Otherwise it always returns
         * a state in which absent sections keep their defaults.
         */
        fun of(json: JSONValue): ArtworkPanelState? {
            if (json !is JSONValue.Obj) return null
            val state = ArtworkPanelState()
            state.profile = json["profile"]?.stringValue ?: "beginner"
            json["target"]?.let { target ->
                val id = target["id"]?.stringValue ?: target["componentId"]?.stringValue
                if (id != null) {
                    state.target = Target(
                        id = id,
                        componentId = target["componentId"]?.stringValue.orEmpty(),
                        regionKey = target["regionKey"]?.stringValue.orEmpty(),
                        displayName = DisplayName.zh(target["displayName"]?.stringValue.orEmpty()),
                        sizeMm = target["sizeMm"].numbers(),
                        accepts = target["accepts"]?.array().orEmpty().mapNotNull { it.stringValue },
                    )
                }
            }
            // Entries without artworkKey are dropped. The other fields fall back to "raster",
            // aspect 1.0 and "user-uploaded".
            state.staged = json["staged"]?.array().orEmpty().mapNotNull { staged ->
                val artworkKey = staged["artworkKey"]?.stringValue ?: return@mapNotNull null
                Staged(
                    artworkKey = artworkKey,
                    format = staged["format"]?.stringValue ?: "raster",
                    aspect = staged["aspect"]?.doubleValue ?: 1.0,
                    source = staged["source"]?.stringValue ?: "user-uploaded",
                    jobs = staged["jobs"]?.array().orEmpty().mapNotNull { job ->
                        val uri = job["uri"]?.stringValue ?: return@mapNotNull null
                        StagedJob(
                            role = job["role"]?.stringValue.orEmpty(),
                            uri = uri,
                            pixelSize = job["pixelSize"].numbers(),
                            fromVector = job["fromVector"].bool(),
                        )
                    },
                )
            }
            // The name falls back to "Artwork" before DisplayName.zh is applied. A missing
            // selected flag becomes false.
            state.items = json["items"]?.array().orEmpty().mapNotNull { item ->
                val treatmentId = item["treatmentId"]?.stringValue ?: return@mapNotNull null
                Item(
                    treatmentId = treatmentId,
                    name = DisplayName.zh(item["name"]?.stringValue ?: "Artwork"),
                    kind = item["kind"]?.stringValue.orEmpty(),
                    editMode = item["editMode"]?.stringValue ?: "logo",
                    status = item["status"]?.stringValue ?: "resolved",
                    componentId = item["componentId"]?.stringValue.orEmpty(),
                    regionKey = item["regionKey"]?.stringValue.orEmpty(),
                    thumbnail = item["thumbnail"]?.stringValue,
                    selected = item["selected"].bool(),
                )
            }
            // A selected object without treatmentId leaves selected null, so hasPendingSoftIssues
            // is then false.
            json["selected"]?.let { selected ->
                val treatmentId = selected["treatmentId"]?.stringValue
                if (treatmentId != null) {
                    // detail passes through DisplayName.error only when present and stays null
                    // otherwise. A missing aspectLock parses to false, not the constructor default
                    // of true. crop and visibleCrop fall back to the full frame only when no
                    // numbers were read, so a partial list such as [0.1] is kept as is. previewUri
                    // and lowResolution come from the nested quality object.
                    state.selected = Selected(
                        treatmentId = treatmentId,
                        kind = selected["kind"]?.stringValue.orEmpty(),
                        editMode = selected["editMode"]?.stringValue ?: "logo",
                        mode = selected["mode"]?.stringValue ?: "anchored",
                        status = selected["status"]?.stringValue ?: "resolved",
                        detail = selected["detail"]?.stringValue?.let(DisplayName::error),
                        anchor = selected["anchor"]?.stringValue ?: "center",
                        offsetMm = selected["offsetMm"].numbers(),
                        sizeMm = selected["sizeMm"].numbers(),
                        rotationDeg = selected["rotationDeg"]?.doubleValue ?: 0.0,
                        aspectLock = selected["aspectLock"].bool(),
                        crop = selected["crop"].numbers().let { it.ifEmpty { listOf(0.0, 0.0, 1.0, 1.0) } },
                        visibleCrop = selected["visibleCrop"].numbers().let { it.ifEmpty { listOf(0.0, 0.0, 1.0, 1.0) } },
                        issues = selected["issues"]?.array().orEmpty().mapNotNull { issue ->
                            val code = issue["code"]?.stringValue ?: return@mapNotNull null
                            // A missing severity becomes "soft", so an unaccepted issue without
                            // severity counts toward hasPendingSoftIssues. The message falls back
                            // to the code before translation.
                            Issue(
                                code = code,
                                severity = issue["severity"]?.stringValue ?: "soft",
                                message = DisplayName.error(issue["message"]?.stringValue ?: code),
                                accepted = issue["accepted"].bool(),
                            )
                        },
                        canCommit = selected["canCommit"].bool(),
                        suggestedCenterMm = selected["suggestedCenterMm"].numbers().takeIf { it.isNotEmpty() },
                        centerMm = selected["centerMm"].numbers().takeIf { it.isNotEmpty() },
                        centerUv = selected["centerUv"].numbers().takeIf { it.isNotEmpty() },
                        regionBoxMm = selected["regionBoxMm"].numbers(),
                        usableBoxMm = selected["usableBoxMm"].numbers(),
                        previewUri = selected["quality"]?.get("previewUri")?.stringValue,
                        lowResolution = selected["quality"]?.get("lowResolution").bool(),
                    )
                }
            }
            // Gesture is replaced only when the key is present; otherwise active stays false.
            json["gesture"]?.let { state.gesture = Gesture(active = it["active"].bool()) }
            // A present options object replaces the whole Options, so its missing fields get
            // false, empty lists or 5.0, not any earlier values.
            json["options"]?.let {
                state.options = Options(
                    modes = it["modes"]?.array().orEmpty().mapNotNull { mode -> mode.stringValue },
                    anchors = it["anchors"]?.array().orEmpty().mapNotNull { anchor -> anchor.stringValue },
                    aspectLockEditable = it["aspectLockEditable"].bool(),
                    canConfirmWarnings = it["canConfirmWarnings"].bool(),
                    minSizeMm = it["minSizeMm"]?.doubleValue ?: 5.0,
                )
            }
            // False when either manufacturing or its stale field is missing, or when stale is not
            // a boolean.
            state.manufacturingStale = json["manufacturing"]?.get("stale").bool()
            return state
        }

        /**
         * Only a JSON boolean counts. null and every other type, including a string such as
         * "true", give false.
         */
        private fun JSONValue?.bool(): Boolean =
            (this as? JSONValue.Bool)?.value ?: false

        /**
         * null or any non-array value gives an empty list, so callers can chain mapNotNull without
         * null checks.
         */
        private fun JSONValue?.array(): List<JSONValue> =
            (this as? JSONValue.Arr)?.value.orEmpty()

        /**
         * Entries whose doubleValue is null are dropped, so the result can be shorter than the
         * source array. A non-array gives an empty list.
         */
        private fun JSONValue?.numbers(): List<Double> =
            this.array().mapNotNull { it.doubleValue }
    }
}
