/*
 * Builds the material panel's command payloads as maps from string keys to JSONValue. Each payload
 * carries an "action" entry that names the operation. Optional arguments are added only when they
 * are non-null, so a missing key means "not given" rather than an explicit null. Commands that
 * take no arguments are built once as shared read-only maps.
 */
package xin.dwy520ryj.bagdesign.materials

import java.util.Base64

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * 材质面板的指令构造。
 */
object MaterialCommands {
    const val channel: String = "material"

    /**
     * Only componentId is required. For example, setTarget("c1", slot = "front") gives three keys:
     * action, componentId and slot.
     */
    fun setTarget(componentId: String, slot: String? = null, regionKey: String? = null, componentName: String? = null): Map<String, JSONValue> {
        val map = mutableMapOf<String, JSONValue>(
            "action" to JSONValue.Str("setTarget"),
            "componentId" to JSONValue.Str(componentId),
        )
        if (slot != null) map["slot"] = JSONValue.Str(slot)
        if (regionKey != null) map["regionKey"] = JSONValue.Str(regionKey)
        if (componentName != null) map["componentName"] = JSONValue.Str(componentName)
        return map
    }

    fun setScope(scope: String): Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("setScope"), "scope" to JSONValue.Str(scope))

    fun toggleFavorite(cardId: String): Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("toggleFavorite"), "cardId" to JSONValue.Str(cardId))

    /**
     * Preview and apply come in pairs with the same arguments. Only the action string differs
     * between the two in each pair.
     */
    fun previewMaterial(definitionKey: String, variant: String?): Map<String, JSONValue> {
        val map = mutableMapOf<String, JSONValue>("action" to JSONValue.Str("previewMaterial"), "definitionKey" to JSONValue.Str(definitionKey))
        if (variant != null) map["variant"] = JSONValue.Str(variant)
        return map
    }

    fun previewColor(hex: String, definitionKey: String?): Map<String, JSONValue> {
        val map = mutableMapOf<String, JSONValue>("action" to JSONValue.Str("previewColor"), "hex" to JSONValue.Str(hex))
        if (definitionKey != null) map["definitionKey"] = JSONValue.Str(definitionKey)
        return map
    }

    /**
     * applyMaterial, applyColor and applyPhoto all send the action "apply". The receiver can only
     * tell them apart by which keys are present: definitionKey, hex, or photoTexture.
     */
    fun applyMaterial(definitionKey: String, variant: String?): Map<String, JSONValue> {
        val map = mutableMapOf<String, JSONValue>("action" to JSONValue.Str("apply"), "definitionKey" to JSONValue.Str(definitionKey))
        if (variant != null) map["variant"] = JSONValue.Str(variant)
        return map
    }

    fun applyColor(hex: String, definitionKey: String?): Map<String, JSONValue> {
        val map = mutableMapOf<String, JSONValue>("action" to JSONValue.Str("apply"), "hex" to JSONValue.Str(hex))
        if (definitionKey != null) map["definitionKey"] = JSONValue.Str(definitionKey)
        return map
    }

    /** 照片贴图：JPEG 数据以 Base64 传入。repeatMm 为贴图重复间距（mm）。 */
    fun applyPhoto(jpeg: ByteArray, hex: String, repeatMm: Double): Map<String, JSONValue> {
        // The standard Base64 encoder adds no line breaks, so the whole JPEG fits in a single JSON
        // string value.
        val encoded = Base64.getEncoder().encodeToString(jpeg)
        return mapOf(
            "action" to JSONValue.Str("apply"),
            "hex" to JSONValue.Str(hex),
            "photoTexture" to JSONValue.Str(encoded),
            "repeatMm" to JSONValue.Double64(repeatMm),
        )
    }

    /**
     * These maps are created once, when the object is initialized. Every access returns the same
     * instance.
     */
    val restoreFollow: Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("restoreFollow"))

    val useNeutralLighting: Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("useNeutralLighting"))

    val resetPreset: Map<String, JSONValue> =
        mapOf("action" to JSONValue.Str("resetPreset"))
}
