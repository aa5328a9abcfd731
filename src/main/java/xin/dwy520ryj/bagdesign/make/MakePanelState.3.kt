package xin.dwy520ryj.bagdesign.make

import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * Holds the make panel's preflight, position and rework, each null when unset, and parses them
 * from bridge JSON. Absent fields become empty, zero, false or null, not errors.
 */
class MakePanelState {

    private var preflight: Preflight? = null
    private var position: Position? = null
    private var rework: Rework? = null

    data class Failure(val key: String, val label: String, val returnTo: String)

    data class File(val name: String, val path: String, val pages: Int, val pieces: Int)

    data class Finding(val code: String, val message: String, val count: Int)

    companion object {
        /**
         * Every field falls back to a default, so a step always builds. Parts without a name are
         * dropped, and a part without a quantity gets 0.
         */
        private fun step(json: JSONValue): Step =
            Step(
                key = json["key"]?.stringValue.orEmpty(),
                index = json["index"].readInt(),
                stage = json["stage"]?.stringValue.orEmpty(),
                group = json["group"]?.stringValue.orEmpty(),
                groupTitle = json["groupTitle"]?.stringValue.orEmpty(),
                title = json["title"]?.stringValue.orEmpty(),
                goal = json["goal"]?.stringValue.orEmpty(),
                parts = json["parts"].items().mapNotNull { part ->
                    part["name"]?.stringValue?.let { Part(DisplayName.zh(it), part["quantity"].readInt()) }
                },
                tools = json["tools"].items().mapNotNull { tool(it) },
                inputSteps = json["inputSteps"].strings(),
                instruction = DisplayName.zh(json["instruction"]?.stringValue.orEmpty()),
                irreversible = json["irreversible"].flag(),
                checkpoint = json["checkpoint"]?.let(::checkpoint),
                commonMistakes = json["commonMistakes"].strings(),
                professional = json["professional"]?.let(::professional),
                componentIds = json["highlight"]?.get("componentIds").strings(),
                status = json["status"]?.stringValue.orEmpty(),
            )

        /**
         * Returns null for JSON null or a missing key. Failures without a key are dropped, and a
         * missing label shows the key instead.
         */
        private fun checkpoint(json: JSONValue): Checkpoint? {
            if (json is JSONValue.Null) return null
            val key = json["key"]?.stringValue ?: return null
            return Checkpoint(
                key = key,
                kind = json["kind"]?.stringValue.orEmpty(),
                name = json["name"]?.stringValue.orEmpty(),
                criteria = json["criteria"].strings().map(DisplayName::zh),
                failures = json["failures"].items().mapNotNull { failure ->
                    val failKey = failure["key"]?.stringValue ?: return@mapNotNull null
                    Failure(
                        key = failKey,
                        label = failure["label"]?.stringValue ?: failKey,
                        returnTo = failure["returnTo"]?.stringValue.orEmpty(),
                    )
                },
            )
        }

        /**
         * Either operationCode or operationKey is enough to build this, so operationCode may still
         * end up empty. Measurements stay null when absent so that zero is not mistaken for a real
         * value. Only estimatedMinutes defaults to 0.0.
         */
        private fun professional(json: JSONValue): Professional? {
            if (json is JSONValue.Null) return null
            if (json["operationCode"] == null && json["operationKey"] == null) return null
            val stitchJson = json["stitch"]
            return Professional(
                operationCode = json["operationCode"]?.stringValue.orEmpty(),
                seamAllowanceMm = json["seamAllowanceMm"]?.doubleValue,
                stitch = if (stitchJson == null || stitchJson is JSONValue.Null) null else Stitch(
                    kind = stitchJson["kind"]?.stringValue.orEmpty(),
                    stitchesPerInch = stitchJson["stitchesPerInch"]?.doubleValue,
                    edgeOffsetMm = stitchJson["edgeOffsetMm"]?.doubleValue,
                    rows = stitchJson["rows"]?.intValue?.toInt(),
                    thread = stitchJson["thread"]?.stringValue,
                ),
                workLengthMm = json["workLengthMm"]?.doubleValue,
                seamPairs = json["seamPairs"].strings().map(DisplayName::zh),
                edgeRefs = json["edgeRefs"].strings().map(DisplayName::zh),
                materialLines = json["materialLines"].strings().map(DisplayName::zh),
                reversibility = json["reversibility"]?.stringValue.orEmpty(),
                estimatedMinutes = json["estimatedMinutes"]?.doubleValue ?: 0.0,
                difficulty = json["difficulty"].readInt(),
                prerequisiteCodes = json["prerequisiteCodes"].strings(),
                provenance = json["provenance"]?.stringValue.orEmpty(),
            )
        }

        private fun position(json: JSONValue): Position =
            Position(
                index = json["index"].readInt(),
                count = json["count"].readInt(),
                previous = json["previous"]?.stringValue,
                next = json["next"]?.stringValue,
            )

        private fun preflight(json: JSONValue): Preflight =
            Preflight(
                status = json["status"]?.stringValue.orEmpty(),
                blockers = json["blockers"].items().mapNotNull { finding(it) },
                warnings = json["warnings"].items().mapNotNull { finding(it) },
            )

        /**
         * A finding needs a code. The raw message, or the code itself if there is no message, is
         * what DisplayName.finding falls back on.
         */
        private fun finding(json: JSONValue): Finding? {
            val code = json["code"]?.stringValue ?: return null
            return Finding(
                code = code,
                message = DisplayName.finding(code, json["message"]?.stringValue ?: code),
                count = json["count"].readInt(),
            )
        }

        /**
         * Null when step is missing or returnTo does not resolve. Undo and redo entries that fail
         * to resolve are skipped.
         */
        private fun rework(json: JSONValue): Rework? {
            val step = json["step"]?.stringValue ?: return null
            return Rework(
                step = step,
                failure = json["failure"]?.stringValue,
                returnTo = ref(json["returnTo"]) ?: return null,
                undo = json["undo"].items().mapNotNull { ref(it) },
                redo = json["redo"].items().mapNotNull { ref(it) },
                needsNewMaterial = json["needsNewMaterial"].flag(),
                recut = json["recut"].strings(),
                leavesMarks = json["leavesMarks"].flag(),
            )
        }

        /**
         * A ref needs a key. Its title falls back to that key.
         */
        private fun ref(json: JSONValue?): Ref? {
            if (json == null || json is JSONValue.Null) return null
            return Ref(
                key = json["key"]?.stringValue ?: return null,
                index = json["index"].readInt(),
                title = json["title"]?.stringValue ?: json["key"]?.stringValue.orEmpty(),
            )
        }

        /**
         * Only a JSON boolean true counts, so "true" as a string or 1 reads as false.
         */
        private fun JSONValue?.flag(): Boolean = (this as? JSONValue.Bool)?.value ?: false

        private fun JSONValue?.readInt(): Int = this?.intValue?.toInt() ?: 0

        /**
         * Any value that is not an array reads as empty.
         */
        private fun JSONValue?.items(): List<JSONValue> = (this as? JSONValue.Arr)?.value ?: emptyList()

        /**
         * Non-string elements are dropped, not converted.
         */
        private fun JSONValue?.strings(): List<String> = items().mapNotNull { it.stringValue }
    }
}
