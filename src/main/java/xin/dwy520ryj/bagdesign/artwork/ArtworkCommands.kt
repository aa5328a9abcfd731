package xin.dwy520ryj.bagdesign.artwork

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * The artwork verb name, paired with the built command objects below.
 */
object ArtworkCommands {
    /** The artwork verb name. */
    const val verb: String = "artwork"

    /** Channel name for artwork commands. */
    val channel: String = "artwork"

    /** Stage the imported upload. */
    fun importArtwork(
        mimeType: String,
        contentHash: String,
        pixelSize: IntArray? = null,
        svg: String? = null,
        hasAlpha: Boolean? = null,
        colorProfile: String? = null,
        origin: String? = null,
        fileName: String? = null,
        source: String = "user-uploaded",
        createdAt: String? = null,
    ): Map<String, JSONValue> {
        // Required keys are always present; each optional key is added only when its argument is
        // non-null, so an absent key means unset, never a JSON null.
        val o = mutableMapOf<String, JSONValue>(
            "action" to JSONValue.Str("import"),
            "source" to JSONValue.Str(source),
            "mimeType" to JSONValue.Str(mimeType),
            "contentHash" to JSONValue.Str(contentHash),
        )
        // Sent as a JSON integer array, e.g. intArrayOf(800, 600) becomes [800, 600]; length is
        // not checked here.
        pixelSize?.let { o["pixelSize"] = JSONValue.Arr(it.map { d -> JSONValue.Int64(d.toLong()) }) }
        svg?.let { o["svg"] = JSONValue.Str(it) }
        hasAlpha?.let { o["hasAlpha"] = JSONValue.Bool(it) }
        colorProfile?.let { o["colorProfile"] = JSONValue.Str(it) }
        origin?.let { o["origin"] = JSONValue.Str(it) }
        fileName?.let { o["fileName"] = JSONValue.Str(it) }
        createdAt?.let { o["createdAt"] = JSONValue.Str(it) }
        return o
    }

    /** place the committed artwork onto the panel. */
    fun place(artworkKey: String, editMode: String = "logo", widthMm: Double? = null): Map<String, JSONValue> {
        val o = mutableMapOf<String, JSONValue>(
            "action" to JSONValue.Str("place"),
            "artworkKey" to JSONValue.Str(artworkKey),
            "editMode" to JSONValue.Str(editMode),
        )
        // Without widthMm the key is omitted, leaving the width choice to the receiver.
        widthMm?.let { o["widthMm"] = JSONValue.Double64(it) }
        return o
    }

    // MARK: transform (embedded op)

    /** move by a delta; `snap` is sent only when given. */
    fun moveBy(dxMm: Double, dyMm: Double, snap: Boolean? = null): Map<String, JSONValue> {
        // The deltas are always sent, while snap is sent only when given.
        val fields = mutableMapOf<String, JSONValue>("dxMm" to JSONValue.Double64(dxMm), "dyMm" to JSONValue.Double64(dyMm))
        snap?.let { fields["snap"] = JSONValue.Bool(it) }
        return transform("move", fields)
    }

    /** move so the logo centre lands at an absolute position. Provide `centerMm`. */
    fun moveTo(centerMm: List<Double>): Map<String, JSONValue> =
        transform("move", mapOf("centerMm" to JSONValue.Arr(centerMm.map { JSONValue.Double64(it) })))

    /** set absolute size; height is sent only when given. */
    fun setSizeMm(widthMm: Double, heightMm: Double? = null): Map<String, JSONValue> {
        val fields = mutableMapOf<String, JSONValue>("widthMm" to JSONValue.Double64(widthMm))
        heightMm?.let { fields["heightMm"] = JSONValue.Double64(it) }
        return transform("setSize", fields)
    }

    /** multiply the current size. */
    fun scale(factor: Double): Map<String, JSONValue> = transform("scale", mapOf("factor" to JSONValue.Double64(factor)))

    /** set absolute rotation / apply a delta. */
    fun rotateTo(deg: Double): Map<String, JSONValue> = transform("rotate", mapOf("rotationDeg" to JSONValue.Double64(deg)))
    /**
     * rotateTo and rotateBy share op "rotate" and differ only by key (rotationDeg vs deltaDeg);
     * moveBy and moveTo likewise share "move" and differ by dxMm/dyMm vs centerMm.
     */
    fun rotateBy(deg: Double): Map<String, JSONValue> = transform("rotate", mapOf("deltaDeg" to JSONValue.Double64(deg)))

    fun center(axis: String): Map<String, JSONValue> = transform("center", mapOf("axis" to JSONValue.Str(axis)))
    /**
     * offsetMm is optional and is omitted when null.
     */
    fun edgeAlign(edge: String, offsetMm: Double? = null): Map<String, JSONValue> {
        val f = mutableMapOf<String, JSONValue>("edge" to JSONValue.Str(edge))
        offsetMm?.let { f["offsetMm"] = JSONValue.Double64(it) }
        return transform("edgeAlign", f)
    }
    fun setAnchor(anchor: String): Map<String, JSONValue> = transform("setAnchor", mapOf("anchor" to JSONValue.Str(anchor)))
    fun setMode(mode: String): Map<String, JSONValue> = transform("setMode", mapOf("mode" to JSONValue.Str(mode)))
    /** crop values as a list. Provide `crop`. */
    fun setCrop(crop: List<Double>): Map<String, JSONValue> =
        transform("setCrop", mapOf("crop" to JSONValue.Arr(crop.map { JSONValue.Double64(it) })))
    fun setAspectLock(locked: Boolean): Map<String, JSONValue> =
        transform("setAspectLock", mapOf("aspectLock" to JSONValue.Bool(locked)))

    /**
     * On duplicate keys the right-hand map wins, so any "action" or "op" in fields is overwritten
     * by "transform" and the given op.
     */
    fun transform(op: String, fields: Map<String, JSONValue> = emptyMap()): Map<String, JSONValue> =
        fields + mapOf("action" to JSONValue.Str("transform"), "op" to JSONValue.Str(op))

    // MARK: stage / commit

    /**
     * End a direct-manipulation gesture; `confirm` is sent only when given.
     */
    fun endGesture(confirm: Boolean? = null): Map<String, JSONValue> {
        // A top-level action rather than a transform op, so it carries no "op" key.
        val o = mutableMapOf<String, JSONValue>("action" to JSONValue.Str("endGesture"))
        confirm?.let { o["confirm"] = JSONValue.Bool(it) }
        return o
    }

    /** replace the committed artwork. */
    fun replace(artworkKey: String): Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("replace"), "artworkKey" to JSONValue.Str(artworkKey))

    /** clear placement. */
    val remove: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("remove"))

    /** accept the current warnings. */
    val acceptWarnings: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("acceptWarnings"))

    /** switch the open panel's profile. */
    fun setProfile(profile: String): Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("setProfile"), "profile" to JSONValue.Str(profile))

    /** set the target. */
    val setTarget: Map<String, JSONValue> = mapOf("action" to JSONValue.Str("setTarget"))
}
