/*
 * Converts a loosely typed JSON payload into the assembly panel's read model, so the panel can
 * work with typed values instead of raw JSON. `from` is the only entry point for payloads: it
 * hands each top-level field to one private builder, and that builder may call smaller builders
 * such as `issue`, `item` or `planLine`. Missing fields get fixed defaults. Array entries without
 * their required key are dropped through `mapNotNull` and labelled returns, so one bad entry never
 * fails the whole parse. `parseMillimetres` and `formatMillimetres` stand apart from the payload
 * and handle numbers typed into or shown in the panel.
 */
package xin.dwy520ryj.bagdesign.assembly

import java.util.Locale
import kotlin.math.abs
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * Read model of the assembly panel, parsed from a JSON payload. Display names are passed through
 * shell.DisplayName while parsing.
 */
data class AssemblyPanelState(
    var mode: String = "design",
    var depth: String = "beginner",

    var selection: Selection? = null,
    var context: Context? = null,
    var contextRequest: Int = 0,
    var ghost: Ghost? = null,

    var addCatalog: List<CatalogEntry> = emptyList(),
    var replace: ReplaceList? = null,

    var tree: Tree = Tree(),
    var measurements: List<Measurement> = emptyList(),
    var history: History = History(),

    var feedback: List<Issue> = emptyList(),
) {
    // ── nested read models ────────────────────────────────────────────────────
    /** One link of a selection chain -- id/kind/level + a display name. */
    data class ChainLink(val id: String, val kind: String, val level: String, val name: String)

    /** The current selection with its chain of links. */
    data class Selection(
        val id: String,
        val kind: String,
        val level: String,
        val name: String,
        val definitionKey: String? = null,
        val featureId: String? = null,
        val componentId: String? = null,
        val key: String? = null,
        val contextType: String? = null,
        val chain: List<ChainLink> = emptyList(),
    )

    /**
     * Built only when the payload's `context` is an object. `type` falls back to "generic", and
     * `title` is passed through `DisplayName.label` even when it is absent and therefore empty.
     */
    data class Context(
        val type: String,
        val target: String?,
        val title: String,
        val sections: List<Section>,
    )
    /**
     * A section whose `key` is missing is dropped, while its items are parsed one by one through
     * `item`.
     */
    data class Section(val key: String, val items: List<Item>)

    /** One context row; its id is `target:key`. */
    data class Item(
        val key: String,
        val kind: String,
        val channel: String,
        val target: String? = null,
        val valueText: String? = null,
        val valueNumber: Double? = null,
        val unit: String? = null,
        val min: Double? = null, val max: Double? = null,
        val options: List<String> = emptyList(),
        val optionLabels: Map<String, String> = emptyMap(),
        val enabled: Boolean = true,
        val blockedBy: List<String> = emptyList(),
        val child: String? = null,
        val host: String? = null,
        val hostAnchor: String? = null,
        val attached: Boolean? = null,
    ) {
        /**
         * For example, target "frame" and key "width" give "frame:width". A null target gives
         * ":width", so two untargeted items with the same key get the same id.
         */
        val id: String get() = "${target ?: ""}:$key"
    }

    /**
     * `name` falls back to `key` before display conversion, `status` falls back to "available" and
     * `category` falls back to "".
     */
    data class CatalogEntry(
        val key: String, val name: String, val category: String,
        val status: String, val reasons: List<Issue>,
    )

    /**
     * `compatible` defaults to true when absent, and the entry is dropped when `candidate` is
     * missing.
     */
    data class Candidate(
        val candidate: String, val variant: String?, val name: String,
        val compatible: Boolean, val issues: List<Issue>,
    ) { val id: String get() = "$candidate|${variant ?: ""}" }

    /**
     * `target` may be null even when the list exists. The list itself is null when the payload's
     * `replace` is not an object.
     */
    data class ReplaceList(val target: String?, val candidates: List<Candidate>)

    /**
     * The defaults here match the builder's fallbacks: rows are visible unless the payload says
     * otherwise, and every other flag starts false.
     */
    data class TreeRow(
        val id: String, val name: String, val level: String,
        val definitionKey: String? = null, val ownership: String? = null,
        val depth: Int = 0, val hasChildren: Boolean = false, val expanded: Boolean = false,
        val visible: Boolean = true, val isolated: Boolean = false, val selected: Boolean = false,
    )

    /**
     * An absent or non-object `tree` yields this default: no rows, no isolated id, nothing hidden.
     */
    data class Tree(
        val rows: List<TreeRow> = emptyList(),
        val isolated: String? = null,
        val hidden: List<String> = emptyList(),
    )

    /**
     * `id` follows the same pattern as `Candidate.id`: key "gap" with target "lid" gives
     * "gap|lid", and with no target gives "gap|".
     */
    data class Measurement(
        val key: String, val target: String? = null,
        val valueMm: Double, val minMm: Double? = null, val maxMm: Double? = null,
    ) { val id: String get() = "$key|${target ?: ""}" }

    /**
     * `revision` keeps the full Long read from the payload, unlike `depth` and `contextRequest`,
     * which are narrowed to Int.
     */
    data class History(
        val canUndo: Boolean = false, val canRedo: Boolean = false,
        val undoLabel: String? = null, val redoLabel: String? = null,
        val revision: Long = 0,
    )

    /**
     * Exists only when the payload carries a `channel` string. `state` defaults to "valid" and
     * `canCommit` to false, so an incomplete ghost cannot be committed.
     */
    data class Ghost(
        val channel: String, val flow: String, val target: String?,
        val label: String, val state: String, val canCommit: Boolean,
        val snaps: List<String> = emptyList(),
        val issues: List<Issue> = emptyList(),
        val supporting: Supporting? = null,
        val detail: GhostDetail = GhostDetail(),
    )

    /**
     * Filled only from `detail.resolutions`. When `detail` is absent, the list is empty.
     */
    data class GhostDetail(val resolutions: List<String> = emptyList())

    // ── supporting components ─────────────────────────────────────────────────
    data class Part(val componentId: String, val role: String, val definitionKey: String, val name: String, val action: String)
    /**
     * `values` keeps only entries with a string value. `selected` defaults to "" when absent, and
     * nothing here checks that it appears in `values`.
     */
    data class SupportOption(val key: String, val role: String, val values: List<String>, val selected: String)
    /**
     * Each list is filtered on its own: parts need a `componentId` and options need a `key`. Plan
     * entries are flattened into display strings by `planLine`.
     */
    data class Supporting(
        val tier: String,
        val summary: String,
        val parts: List<Part>,
        val options: List<SupportOption>,
        val dependencyPlan: List<String>,
    )

    /**
     * Built only when both `target` and `candidate` are present. `name` falls back to `candidate`.
     */
    data class Fix(val target: String, val candidate: String, val variant: String? = null, val name: String)

    /**
     * `severity` defaults to "warning". `message` falls back to `code` before passing through
     * `DisplayName.error`, so every parsed issue carries some message.
     */
    data class Issue(
        val severity: String,
        val code: String, val message: String, val target: String? = null,
        val recommendation: String? = null,
        val fix: Fix? = null,
    )

    /**
     * The builders below rely only on optional lookups and `?:` fallbacks, so a malformed
     * sub-value yields a default or a dropped entry rather than an exception from this code.
     */
    companion object {
        /**
         * Parse a panel payload; returns null when it is not an object. Rows missing a required id
         * are skipped.
         */
        fun from(json: JSONValue): AssemblyPanelState? {
            // Only a non-object root makes the whole result null. Every missing field below falls
            // back to a default instead.
            val root = json as? JSONValue.Obj ?: return null
            // `intValue` gives a Long here, since the fallback is `0L`, and `toInt()` narrows it
            // for `contextRequest`.
            return AssemblyPanelState(
                mode = root["mode"]?.stringValue ?: "design",
                depth = root["depth"]?.stringValue ?: "beginner",
                selection = selection(root["selection"]),
                context = context(root["context"]),
                contextRequest = (root["contextRequest"]?.intValue ?: 0L).toInt(),
                ghost = ghost(root["ghost"]),
                addCatalog = arr(root["addCatalog"]).mapNotNull { catalog(it) },
                replace = replaceList(root["replace"]),
                tree = tree(root["tree"]),
                measurements = arr(root["measurements"]).mapNotNull { measurement(it) },
                history = history(root["history"]),
                feedback = arr(root["feedback"]).mapNotNull { issue(it) },
            )
        }

        /**
         * Parse a millimetre entry. Blank, non-numeric or non-finite input returns null.
         */
        fun parseMillimetres(text: String): Double? {
            // Surrounding whitespace is removed first, so " 12.5 " parses as 12.5.
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            // A sign is accepted, so "-3" returns -3.0, and no range is enforced here.
            val value = trimmed.toDoubleOrNull() ?: return null
            if (!value.isFinite()) return null
            return value
        }

        /** Whole number when within 0.05 of an integer, otherwise one decimal place. */
        fun formatMillimetres(value: Double): String {
            // `kotlin.math.round` rounds half to even, but values 0.5 away from an integer never
            // reach the whole-number branch, so that rule does not change the output.
            val rounded = kotlin.math.round(value)
            // For example, 12.04 gives "12", 12.96 gives "13" and 12.3 gives "12.3". `Locale.US`
            // keeps the decimal separator a dot whatever the device locale.
            return if (abs(value - rounded) < 0.05) "${rounded.toLong()}" else String.format(Locale.US, "%.1f", value)
        }

        // ── private builders ──────────────────────────────────────────────────
        private fun selection(json: JSONValue?): Selection? {
            val o = json as? JSONValue.Obj ?: return null
            // Without an id the whole selection is null, not just its chain.
            val id = o["id"]?.stringValue ?: return null              // hard requirement for constructible rows
            return Selection(
                id = id,
                kind = o["kind"]?.stringValue ?: "component",
                level = o["level"]?.stringValue ?: "component",
                name = DisplayName.zh(o["name"]?.stringValue ?: id),
                definitionKey = o["definitionKey"]?.stringValue,
                featureId = o["featureId"]?.stringValue,
                componentId = o["componentId"]?.stringValue,
                key = o["key"]?.stringValue,
                contextType = o["contextType"]?.stringValue,
                chain = arr(o["chain"]).mapNotNull { c ->
                    val cid = c["id"]?.stringValue ?: return@mapNotNull null
                    // Links without a kind or level get "", not the "component" default that the
                    // selection itself uses. The display name falls back to the link id.
                    ChainLink(cid, c["kind"]?.stringValue ?: "", c["level"]?.stringValue ?: "", DisplayName.zh(c["name"]?.stringValue ?: cid))
                },
            )
        }

        /**
         * The `key` check inside the section mapping uses a labelled return, so only that section
         * is dropped and the context is still built.
         */
        private fun context(json: JSONValue?): Context? {
            val o = json as? JSONValue.Obj ?: return null
            return Context(
                type = o["type"]?.stringValue ?: "generic",
                target = o["target"]?.stringValue,
                title = DisplayName.label(o["title"]?.stringValue ?: ""),
                sections = arr(o["sections"]).mapNotNull { s ->
                    Section(s["key"]?.stringValue ?: return@mapNotNull null, arr(s["items"]).mapNotNull { i -> item(i) })
                },
            )
        }

        /**
         * `key`, `kind` and `channel` are all required. Their `?: return null` inside the
         * constructor arguments exits `item`, so that row is dropped from its section.
         */
        private fun item(json: JSONValue): Item? {
            val key = json["key"]?.stringValue ?: return null
            // `value` is read twice, as text and as a number, so a consumer can use whichever form
            // the payload supplies. An explicit JSON null for `attached` is filtered out first, so
            // `attached` stays null rather than going through `boolValue`.
            return Item(
                key = key,
                kind = json["kind"]?.stringValue ?: return null,
                channel = json["channel"]?.stringValue ?: return null,
                target = json["target"]?.stringValue,
                valueText = json["value"]?.stringValue,
                valueNumber = json["value"]?.doubleValue,
                unit = json["unit"]?.stringValue,
                min = json["min"]?.doubleValue, max = json["max"]?.doubleValue,
                options = strings(json["options"]),
                optionLabels = stringMap(json["optionLabels"]),
                enabled = json["enabled"]?.boolValue ?: true,
                blockedBy = strings(json["blockedBy"]),
                child = json["child"]?.stringValue, host = json["host"]?.stringValue,
                hostAnchor = json["hostAnchor"]?.stringValue,
                attached = json["attached"]?.takeIf { it !is JSONValue.Null }?.boolValue,
            )
        }

        /**
         * Reasons reuse `issue`, so reasons without a `code` are silently left out.
         */
        private fun catalog(json: JSONValue): CatalogEntry? {
            val key = json["key"]?.stringValue ?: return null            // hard requirement
            return CatalogEntry(
                key = key,
                name = DisplayName.zh(json["name"]?.stringValue ?: key),
                category = json["category"]?.stringValue ?: "",
                status = json["status"]?.stringValue ?: "available",
                reasons = arr(json["reasons"]).mapNotNull { issue(it) },
            )
        }

        /**
         * The display name falls back to the raw candidate string. That fallback's own `?: ""` is
         * never reached, because entries without `candidate` have already been dropped.
         */
        private fun replaceList(json: JSONValue?): ReplaceList? {
            val o = json as? JSONValue.Obj ?: return null
            return ReplaceList(
                target = o["target"]?.stringValue,
                candidates = arr(o["candidates"]).mapNotNull { c ->
                    Candidate(
                        candidate = c["candidate"]?.stringValue ?: return@mapNotNull null,
                        variant = c["variant"]?.stringValue,
                        name = DisplayName.zh(c["name"]?.stringValue ?: (c["candidate"]?.stringValue ?: "")),
                        compatible = c["compatible"]?.boolValue ?: true,
                        issues = arr(c["issues"]).mapNotNull { issue(it) },
                    )
                },
            )
        }

        /**
         * Unlike `selection` and `ghost`, this always returns a `Tree`, so callers never have to
         * handle a null tree.
         */
        private fun tree(json: JSONValue?): Tree {
            val o = json as? JSONValue.Obj ?: return Tree()
            return Tree(
                rows = arr(o["rows"]).mapNotNull { r ->
                    val id = r["id"]?.stringValue ?: return@mapNotNull null  // hard requirement for constructible rows
                    // `depth` is read as a Long and narrowed with `toInt()`, defaulting to 0. Row
                    // order is kept exactly as the payload lists it.
                    TreeRow(
                        id = id,
                        name = DisplayName.zh(r["name"]?.stringValue ?: id),
                        level = r["level"]?.stringValue ?: "component",
                        definitionKey = r["definitionKey"]?.stringValue,
                        ownership = r["ownership"]?.stringValue,
                        depth = (r["depth"]?.intValue ?: 0L).toInt(),
                        hasChildren = r["hasChildren"]?.boolValue ?: false,
                        expanded = r["expanded"]?.boolValue ?: false,
                        visible = r["visible"]?.boolValue ?: true,
                        isolated = r["isolated"]?.boolValue ?: false,
                        selected = r["selected"]?.boolValue ?: false,
                    )
                },
                isolated = o["isolated"]?.stringValue,
                hidden = strings(o["hidden"]),
            )
        }

        /**
         * Both `key` and `valueMm` are required: a missing one returns null from inside the
         * constructor call, so the measurement is skipped. The bounds stay null when absent.
         */
        private fun measurement(json: JSONValue): Measurement? {
            return Measurement(
                key = json["key"]?.stringValue ?: return null,
                target = json["target"]?.stringValue,
                valueMm = json["valueMm"]?.doubleValue ?: return null,    // hard requirement
                minMm = json["minMm"]?.doubleValue, maxMm = json["maxMm"]?.doubleValue,
            )
        }

        /**
         * An absent `history` object yields both flags false, no labels and revision 0.
         */
        private fun history(json: JSONValue?): History {
            val o = json as? JSONValue.Obj ?: return History()
            return History(
                canUndo = o["canUndo"]?.boolValue ?: false,
                canRedo = o["canRedo"]?.boolValue ?: false,
                undoLabel = o["undoLabel"]?.stringValue, redoLabel = o["redoLabel"]?.stringValue,
                revision = o["revision"]?.intValue ?: 0L,
            )
        }

        private fun ghost(json: JSONValue?): Ghost? {
            val o = json as? JSONValue.Obj ?: return null
            // `channel` is the only required ghost field. Everything else falls back to a default.
            val channel = o["channel"]?.stringValue ?: return null
            // `detail` is kept as a raw value and indexed with `get`. When it is absent,
            // `strings(null)` yields an empty list.
            val detail = o["detail"]
            return Ghost(
                channel = channel,
                flow = o["flow"]?.stringValue ?: "",
                target = o["target"]?.stringValue,
                label = DisplayName.label(o["label"]?.stringValue ?: ""),
                state = o["state"]?.stringValue ?: "valid",
                canCommit = o["canCommit"]?.boolValue ?: false,
                snaps = strings(o["snaps"]),
                issues = arr(o["issues"]).mapNotNull { issue(it) },
                supporting = supporting(o["supporting"]),
                detail = GhostDetail(
                    resolutions = strings(detail?.get("resolutions")),
                ),
            )
        }

        /**
         * `tier` defaults to "", and `summary` goes through `DisplayName.summary` even when empty.
         */
        private fun supporting(json: JSONValue?): Supporting? {
            val o = json as? JSONValue.Obj ?: return null
            return Supporting(
                tier = o["tier"]?.stringValue ?: "",
                summary = DisplayName.summary(o["summary"]?.stringValue ?: ""),
                parts = arr(o["parts"]).mapNotNull { p ->
                    Part(
                        componentId = p["componentId"]?.stringValue ?: return@mapNotNull null,
                        role = p["role"]?.stringValue ?: "",
                        definitionKey = p["definitionKey"]?.stringValue ?: "",
                        name = DisplayName.zh(p["name"]?.stringValue ?: (p["componentId"]?.stringValue ?: "")),
                        action = p["action"]?.stringValue ?: "",
                    )
                },
                options = arr(o["options"]).mapNotNull { p ->
                    SupportOption(
                        key = p["key"]?.stringValue ?: return@mapNotNull null,
                        role = p["role"]?.stringValue ?: "",
                        values = strings(p["values"]),
                        selected = p["selected"]?.stringValue ?: "",
                    )
                },
                dependencyPlan = arr(o["dependencyPlan"]).mapNotNull { planLine(it) },
            )
        }

        /** A Chinese label for one dependency-plan entry, followed by its first available detail. */
        private fun planLine(json: JSONValue): String? {
            // An entry without `kind` is dropped from `dependencyPlan`. Unknown kinds are shown as
            // their raw text.
            val kind = json["kind"]?.stringValue ?: return null
            val label = when (kind) {
                "attachment" -> "连接"
                "dependency" -> "依赖"
                "constraint" -> "约束"
                else -> kind
            }
            // Detail fields are tried in order: `hostAnchor`, then `definitionKey`, then
            // `edgeType`. For example, kind "dependency" with definitionKey "strap" and no
            // hostAnchor gives the dependency label, a space and "strap".
            json["hostAnchor"]?.stringValue?.let { return "$label $it" }
            json["definitionKey"]?.stringValue?.let { return "$label $it" }
            json["edgeType"]?.stringValue?.let { return "$label $it" }
            // With no detail field present, only the label is returned, with no trailing space.
            return label
        }

        private fun issue(json: JSONValue): Issue? {
            val code = json["code"]?.stringValue ?: return null
            // A `fix` without a `target` or `candidate` becomes null, but the issue itself is
            // still kept.
            val fix = (json["fix"] as? JSONValue.Obj)?.let {
                val target = it["target"]?.stringValue ?: return@let null
                val candidate = it["candidate"]?.stringValue ?: return@let null
                Fix(target, candidate, it["variant"]?.stringValue, DisplayName.zh(it["name"]?.stringValue ?: candidate))
            }
            // `recommendation` is converted only when present, so an absent one stays null instead
            // of becoming converted empty text.
            return Issue(
                severity = json["severity"]?.stringValue ?: "warning",
                code = code,
                message = DisplayName.error(json["message"]?.stringValue ?: code),
                target = json["target"]?.stringValue,
                recommendation = json["recommendation"]?.stringValue?.let { DisplayName.error(it) },
                fix = fix,
            )
        }

        /**
         * Any non-array value, including null, reads as an empty list, which lets every builder
         * map without null checks.
         */
        private fun arr(json: JSONValue?): List<JSONValue> = (json as? JSONValue.Arr)?.value ?: emptyList()
        /**
         * Elements whose `stringValue` is null are dropped, so the result can be shorter than the
         * payload array.
         */
        private fun strings(json: JSONValue?): List<String> = arr(json).mapNotNull { it.stringValue }
        /**
         * Pairs whose value has no `stringValue` are dropped, and a non-object input gives an
         * empty map.
         */
        private fun stringMap(json: JSONValue?): Map<String, String> =
            (json as? JSONValue.Obj)?.value?.mapNotNull { (k, v) -> v.stringValue?.let { k to it } }?.toMap().orEmpty()
    }
}
