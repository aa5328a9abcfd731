/*
 * Builds the JSON command maps sent on the presentation channel, each keyed by "action" and
 * carrying any parameters as string or integer values. Fixed commands are read-only maps created
 * once and shared, while the parameterized ones build a new map on every call, so callers never
 * see one another's arguments.
 */
package xin.dwy520ryj.bagdesign.presentation

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * The JSON command vocabulary sent on the `presentation` channel.
 */
object PresentationCommands {
    val channel = "presentation"

    val open: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("open"))
    val close: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("close"))
    /**
     * Every cover export asks for size 640, and nothing here lets a caller pick another size.
     */
    val exportCover: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("exportCover"), "size" to JSONValue.Int64(640))
    val exportTurntable: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("exportTurntable"))

    /** Switch preset. */
    fun setPreset(id: String): Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("setPreset"), "preset" to JSONValue.Str(id))

    /** Camera-preset quick view. */
    fun setView(view: String): Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("setView"), "view" to JSONValue.Str(view))

    /** Stage framing. */
    fun setFraming(framing: String): Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("setFraming"), "framing" to JSONValue.Str(framing))

    /** Export aspect. */
    fun setAspect(aspect: String): Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("setAspect"), "aspect" to JSONValue.Str(aspect))

    /** Turntable run command. */
    fun turntable(run: String): Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("turntable"), "run" to JSONValue.Str(run))

    /** View-set export; `set` and `background` are included only when given. */
    fun exportViewSet(set: String? = null, background: String? = null): Map<String, JSONValue> {
        // The map starts with only the action key, so a null argument leaves its key out rather
        // than sending a JSON null.
        val m = mutableMapOf<String, JSONValue>("action" to JSONValue.Str("exportViewSet"))
        if (set != null) m["set"] = JSONValue.Str(set)
        if (background != null) m["background"] = JSONValue.Str(background)
        return m
    }
}
