/*
 * Builds JSON message bodies for the shape channel, each a map with an action name and a source
 * tag. Panel controls tag theirs "panel", and handle drags tag theirs "manipulator". beginDrag and
 * updateDrag name the handle, but endDrag and cancelDrag carry no handle.
 */
package xin.dwy520ryj.bagdesign.inspector

import xin.dwy520ryj.bagdesign.bridge.JSONValue

object ShapeCommands {
    /**
     * The channel name for the messages built here.
     */
    const val channel: String = "shape"

    fun applyPreset(preset: String): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("applyPreset"),
        "preset" to JSONValue.Str(preset),
        "source" to JSONValue.Str("panel"),
    )

    fun setMillimetres(key: String, mm: Double): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("setMillimetres"),
        "key" to JSONValue.Str(key),
        "mm" to JSONValue.Double64(mm),
        "source" to JSONValue.Str("panel"),
    )

    /**
     * Roundness has no action of its own. It goes out as setSemantic, with semantic set to
     * "roundness".
     */
    fun setRoundness(value: Double): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("setSemantic"),
        "semantic" to JSONValue.Str("roundness"),
        "value" to JSONValue.Double64(value),
        "source" to JSONValue.Str("panel"),
    )

    fun setProportionLock(locked: Boolean): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("setProportionLock"),
        "locked" to JSONValue.Bool(locked),
        "source" to JSONValue.Str("panel"),
    )

    fun setProfile(profile: String): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("setProfile"),
        "profile" to JSONValue.Str(profile),
        "source" to JSONValue.Str("panel"),
    )

    /**
     * The action string sent is setParameter, not setValue.
     */
    fun setValue(key: String, value: Double): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("setParameter"),
        "key" to JSONValue.Str(key),
        "value" to JSONValue.Double64(value),
        "source" to JSONValue.Str("panel"),
    )

    fun beginDrag(handle: String): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("beginDrag"),
        "handle" to JSONValue.Str(handle),
        "source" to JSONValue.Str("manipulator"),
    )

    /**
     * x and y are sent as given, and nothing here clamps or converts them.
     */
    fun dragPoint(handle: String, x: Double, y: Double): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("updateDrag"),
        "handle" to JSONValue.Str(handle),
        "x" to JSONValue.Double64(x),
        "y" to JSONValue.Double64(y),
        "source" to JSONValue.Str("manipulator"),
    )

    fun endDrag(): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("endDrag"),
        "source" to JSONValue.Str("manipulator"),
    )

    fun discardDraft(): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("discardDraft"),
        "source" to JSONValue.Str("panel"),
    )

    fun cancelDrag(): Map<String, JSONValue> = mapOf(
        "action" to JSONValue.Str("cancelDrag"),
        "source" to JSONValue.Str("manipulator"),
    )
}
