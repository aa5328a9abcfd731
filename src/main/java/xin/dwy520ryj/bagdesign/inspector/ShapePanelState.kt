/*
 * Holds the shape panel state parsed from a backend JSON reply, and formats millimetre values for
 * display. from() first reads the top-level flags with defaults, then fills the maps and lists
 * from parameters, outline, dependencies, controlPoints, measurements, manufacturing and issues,
 * dropping malformed entries instead of failing. The fields are mutable so the state can change
 * after parsing, and derived flags such as isAdvanced read the current fields on every access. mm
 * renders 120.0 as "120" and 12.34 as "12.3", using Locale.US so the decimal separator is always a
 * dot.
 */
package xin.dwy520ryj.bagdesign.inspector

import xin.dwy520ryj.bagdesign.bridge.JSONValue
import java.util.Locale

/**
 * Defaults match the fallbacks in from(), so a reply that lacks a flag yields the same value as a
 * default-constructed state.
 */
data class ShapePanelState(
    var profile: String = "beginner",
    var sizePreset: String = "custom",
    var presetStatus: String = "diverged",
    var proportionLock: Boolean = false,
    var dragging: Boolean = false,
    var validity: String = "valid",
    var canCommit: Boolean = false,
    /** millimetre distances keyed by parameter id. */
    var millimetres: MutableMap<String, Double> = mutableMapOf(),
    var roundness: Double = 0.0,
    var measurements: List<Measurement> = emptyList(),
    var manufacturing: Manufacturing = Manufacturing(),
    var issues: List<Issue> = emptyList(),
    /** Backend parameter values keyed by parameter id. */
    var values: MutableMap<String, Double> = mutableMapOf(),
    /** Live outline as model vertices. */
    var outline: List<Point> = emptyList(),
    var controlPoints: List<ControlPoint> = emptyList(),
    /** Details (or ids) of dependencies reported as incompatible. */
    var incompatible: List<String> = emptyList(),
) {

    /**
     * True for every profile other than "beginner", so "professional" counts as advanced too.
     */
    val isAdvanced: Boolean get() = profile != "beginner"
    val isProfessional: Boolean get() = profile == "professional"
    /**
     * False when the control point list is empty or no control point is marked editable.
     */
    val canEditContour: Boolean get() = controlPoints.any { it.editable }

    /**
     * True for a default-constructed state, because presetStatus defaults to "diverged".
     */
    val isDiverged: Boolean get() = presetStatus == "diverged"

    /** A 2D point on the outline, or a direction vector. */
    data class Point(val x: Double, val y: Double)

    /** A backend control handle. */
    data class ControlPoint(
        val handle: String,
        val x: Double,
        val y: Double,
        val axis: String,
        val parameters: List<String>,
        val editable: Boolean,
        /** Optional direction vector of the handle. */
        val direction: Point? = null,
    ) {
        /**
         * Alias that returns the handle string unchanged.
         */
        val id: String get() = handle
    }

    /** A model distance plus whether it is editable. */
    data class Measurement(val key: String, val millimetres: Double, val editable: Boolean)

    /** Manufacturing status reported by the backend. */
    data class Manufacturing(
        val stale: Boolean = false,
        val feasibility: String = "feasible",
        val pattern: String = "current",
    ) {
        /** Notice shown when the pattern needs revalidation, otherwise null. */
        val notice: String?
            get() = when (feasibility) {
                "needs-revalidation" -> "有些曲面摊成纸样后不完全平整，做出来可能和预览略有差别。"
                else -> null
            }
    }

    /**
     * Missing severity becomes "warning" in from(); parameter, requested and applied stay null
     * when the reply omits them.
     */
    data class Issue(
        val code: String,
        val severity: String,
        val parameter: String? = null,
        val requested: Double? = null,
        val applied: Double? = null,
    )

    companion object {
        /** Parameters shown in millimetres. */
        val millimetreKeys = listOf("width", "height", "depth", "cornerRadius", "handleDrop")
        val simpleKeys = listOf("width", "height", "depth", "topWidth", "bottomWidth")
        val professionalKeys = listOf(
            "topCornerRadius", "cornerRadius", "topCurve",
            "bottomCurve", "sideCurve", "topDepth", "handleDrop",
        )
        /**
         * The preset size names "S", "M" and "L".
         */
        val presets = listOf("S", "M", "L")

        /**
         * Returns null only when "parameters" is absent; every other section is optional and keeps
         * its default when missing or of the wrong JSON type.
         */
        fun from(json: JSONValue): ShapePanelState? {
            val params = json["parameters"] ?: return null
            // The state is built from scalar flags first, and the collections are assigned to it
            // afterwards.
            val s = ShapePanelState(
                profile = json["profile"]?.stringValue ?: "beginner",
                sizePreset = json["sizePreset"]?.stringValue ?: "custom",
                presetStatus = json["presetStatus"]?.stringValue ?: "diverged",
                proportionLock = json["proportionLock"]?.boolValue ?: false,
                dragging = json["dragging"]?.boolValue ?: false,
                validity = json["validity"]?.stringValue ?: "valid",
                canCommit = json["canCommit"]?.boolValue ?: false,
            )
            (params as? JSONValue.Obj)?.value?.forEach { key, p ->
                p["mm"]?.doubleValue?.let { s.millimetres[key] = it }
                // A parameter may supply "mm", "value", both or neither; each one present is
                // stored in its own map under the same key.
                p["value"]?.doubleValue?.let { s.values[key] = it }
                // cornerRoundness is also copied into roundness, besides being kept in values.
                if (key == "cornerRoundness") p["value"]?.doubleValue?.let { s.roundness = it }
            }
            (json["outline"] as? JSONValue.Arr)?.value?.let { arr ->
                s.outline = arr.mapNotNull {
                    // Each outline entry must be an array of exactly two numbers; anything else is
                    // skipped, so the outline can be shorter than the reply's array.
                    val xy = (it as? JSONValue.Arr)?.value ?: return@mapNotNull null
                    if (xy.size != 2) return@mapNotNull null
                    val x = xy[0].doubleValue ?: return@mapNotNull null
                    val y = xy[1].doubleValue ?: return@mapNotNull null
                    Point(x, y)
                }
            }
            (json["dependencies"] as? JSONValue.Arr)?.value?.let { arr ->
                s.incompatible = arr.mapNotNull { dep ->
                    if (dep["effect"]?.stringValue != "incompatible") return@mapNotNull null
                    // Only entries whose effect is "incompatible" are kept, as their detail or
                    // else their id; an entry with neither is dropped.
                    dep["detail"]?.stringValue ?: dep["id"]?.stringValue
                }
            }
            (json["controlPoints"] as? JSONValue.Arr)?.value?.let { arr ->
                s.controlPoints = arr.mapNotNull { item ->
                    val handle = item["handle"]?.stringValue ?: return@mapNotNull null
                    // A control point without a handle, x or y is discarded entirely, while the
                    // other fields fall back to defaults.
                    val x = item["x"]?.doubleValue ?: return@mapNotNull null
                    val y = item["y"]?.doubleValue ?: return@mapNotNull null
                    // Non-string items in the parameters array are ignored.
                    val parameters = (item["parameters"] as? JSONValue.Arr)?.value
                        ?.mapNotNull { it.stringValue } ?: emptyList()
                    // The direction is kept only when it holds exactly two numbers; otherwise it
                    // is null and the point is still kept.
                    val direction = (item["direction"] as? JSONValue.Arr)?.value?.let { values ->
                        if (values.size == 2) {
                            val dx = values[0].doubleValue ?: return@let null
                            val dy = values[1].doubleValue ?: return@let null
                            Point(dx, dy)
                        } else {
                            null
                        }
                    }
                    // A missing axis becomes "xy", and a missing editable flag becomes false,
                    // which removes the point from canEditContour.
                    ControlPoint(
                        handle,
                        x,
                        y,
                        item["axis"]?.stringValue ?: "xy",
                        parameters,
                        item["editable"]?.boolValue ?: false,
                        direction,
                    )
                }
            }
            (json["measurements"] as? JSONValue.Arr)?.value?.let { arr ->
                s.measurements = arr.mapNotNull { item ->
                    val key = item["key"]?.stringValue ?: return@mapNotNull null
                    // Measurements need both a key and a numeric mm; the editable flag defaults to
                    // false.
                    val mm = item["mm"]?.doubleValue ?: return@mapNotNull null
                    Measurement(key, mm, item["editable"]?.boolValue ?: false)
                }
            }
            // Any value under "manufacturing" replaces the default, and each missing field falls
            // back to the same default as Manufacturing().
            json["manufacturing"]?.let { item ->
                s.manufacturing = Manufacturing(
                    stale = item["stale"]?.boolValue ?: false,
                    feasibility = item["feasibility"]?.stringValue ?: "feasible",
                    pattern = item["pattern"]?.stringValue ?: "current",
                )
            }
            (json["issues"] as? JSONValue.Arr)?.value?.let { arr ->
                s.issues = arr.mapNotNull { iss ->
                    val code = iss["code"]?.stringValue ?: return@mapNotNull null
                    // Entries without a code are dropped, so issues never contain a blank
                    // placeholder.
                    Issue(
                        code,
                        iss["severity"]?.stringValue ?: "warning",
                        iss["parameter"]?.stringValue,
                        iss["requested"]?.doubleValue,
                        iss["applied"]?.doubleValue,
                    )
                }
            }
            // The state is returned even when "parameters" is not an object; in that case both
            // maps stay empty.
            return s
        }

        /** Integer-valued distances render without a decimal place. */
        fun mm(value: Double): String =
            if (value == Math.rint(value)) value.toInt().toString()
            else String.format(Locale.US, "%.1f", value)
    }
}
