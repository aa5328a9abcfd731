/*
 * Decodes a JSON tree into a mutable state record for a material-selection panel, built from
 * nested immutable records for the target, current material, preview, cards, families, colour
 * presets and issues. `from` walks the root object and relies on the private helpers `card`,
 * `bool` and `array`, so missing or wrongly typed values fall back to defaults instead of failing.
 * Display strings pass through DisplayName before they are stored. The companion also offers hex
 * colour normalisation that the decoding path does not use.
 */
package xin.dwy520ryj.bagdesign.materials

import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

// 素材选择面板的状态。
data class MaterialPanelState(
    var profile: String = "beginner", var target: Target? = null, var current: Current? = null,
    var scope: String? = null, var scopes: List<ScopeOption> = emptyList(),
    var preview: Preview = Preview(),
    var recommended: List<Card> = emptyList(), var recent: List<Card> = emptyList(),
    var favorites: List<Card> = emptyList(), var families: List<Family> = emptyList(),
    var color: Color? = null, var coarseness: String? = null, var suggestNeutral: Boolean = false,
    var preset: Preset? = null, var manufacturingStale: Boolean = false,
    var issues: List<Issue> = emptyList()
) {
    /**
     * True only when profile is exactly "beginner", which is also the value `from` uses when the
     * JSON omits it.
     */
    val isBeginner get() = profile == "beginner"

    data class Target(val componentId: String, val componentName: String,
                      val slot: String, val regionKey: String? = null)
    /**
     * When decoded, swatch defaults to "#888888" and status to "default"; canRestoreFollow is
     * false unless the JSON holds a real boolean true.
     */
    data class Current(val cardId: String, val name: String, val swatch: String, val status: String,
                       val canRestoreFollow: Boolean, val inherited: String? = null,
                       // 照片素材的参数，缺省为 null。
                       val photoHash: String? = null, val photoRepeatMm: Double? = null,
                       val photoOrientation: Int? = null, val photoScaleSource: String? = null)
    data class ScopeOption(val scope: String, val count: Int)
    /**
     * The defaults describe an inactive, empty preview, and `from` uses Preview() whenever the
     * "preview" key is absent.
     */
    data class Preview(val active: Boolean = false, val card: Card? = null,
                       val canCommit: Boolean = false, val affected: Int = 0,
                       val impact: String = "none", val treatments: List<String> = emptyList())
    /**
     * compatibility holds the nested "compatibility.status" string, not the whole compatibility
     * object.
     */
    data class Card(val cardId: String, val definitionKey: String, val variant: String,
                    val name: String, val family: String, val swatch: String,
                    val compatibility: String, val favorite: Boolean,
                    val selected: Boolean) {
        val isCustom get() = variant == "custom"
        /**
         * Any status other than the exact string "incompatible" counts as usable, including the
         * "compatible" default used when the status is missing.
         */
        val usable get() = compatibility != "incompatible"
    }
    data class Family(val family: String, val name: String, val cards: List<Card>)
    data class Color(val definitionKey: String, val presets: List<ColorPreset>,
                     val recentColors: List<String>, val hexAllowed: Boolean)
    data class ColorPreset(val variant: String, val hex: String, val name: String)
    data class Preset(val name: String, val status: String)
    data class Issue(val severity: String, val code: String, val message: String)

    companion object {
        // 将 JSON 解码为面板状态。非对象时返回 null；缺必需字段的条目被跳过。
        fun from(v: JSONValue): MaterialPanelState? {
            // A root that is not an object, such as an array or a string, yields null rather than
            // a default state.
            if (v !is JSONValue.Obj) return null

            // When "sections" is absent, the safe calls below produce empty recommended, recent,
            // favorites and families lists.
            val sections = v["sections"]
            // Scope entries without a "scope" string are dropped, and count defaults to 0. For
            // each treatment, "type" is taken, or "code" if "type" is missing; entries with
            // neither are dropped before the rest go through DisplayName.treatment.
            return MaterialPanelState(
                profile = v["profile"]?.stringValue ?: "beginner",
                target = v["target"]?.let { t ->
                    val id = t["componentId"]?.stringValue ?: return@let null
                    // The whole target becomes null when componentId is missing; the other missing
                    // strings become empty strings.
                    Target(id, DisplayName.zh(t["componentName"]?.stringValue ?: ""),
                        t["slot"]?.stringValue ?: "", t["regionKey"]?.stringValue)
                },
                current = v["current"]?.let { c ->
                    val cardId = c["cardId"]?.stringValue ?: return@let null
                    // The photo fields stay null when absent, and photoOrientation arrives as a
                    // Long before it is converted with toInt.
                    Current(cardId, DisplayName.zh(c["name"]?.stringValue ?: ""),
                        c["swatch"]?.stringValue ?: "#888888", c["status"]?.stringValue ?: "default",
                        bool(c["canRestoreFollow"]), c["inherited"]?.stringValue,
                        c["photoHash"]?.stringValue, c["photoRepeatMm"]?.doubleValue,
                        c["photoOrientation"]?.intValue?.toInt(), c["photoScaleSource"]?.stringValue)
                },
                scope = v["scope"]?.stringValue,
                scopes = array(v["scopes"]).mapNotNull { s -> s["scope"]?.stringValue?.let { ScopeOption(it, (s["count"]?.intValue ?: 0L).toInt()) } },
                preview = v["preview"]?.let { p -> Preview(bool(p["active"]), p["card"]?.let(this::card), bool(p["canCommit"]),
                    (p["affected"]?.intValue ?: 0L).toInt(), p["impact"]?.stringValue ?: "none",
                    array(p["treatments"]).mapNotNull { it["type"]?.stringValue ?: it["code"]?.stringValue }.map(DisplayName::treatment)) } ?: Preview(),
                recommended = array(sections?.get("recommended")).mapNotNull(this::card),
                recent = array(sections?.get("recent")).mapNotNull(this::card),
                favorites = array(sections?.get("favorites")).mapNotNull(this::card),
                families = array(sections?.get("official")).mapNotNull { f ->
                    val familyName = f["family"]?.stringValue ?: return@mapNotNull null
                    // A family's display name falls back to its family key, and cards without
                    // cardId or definitionKey are skipped by card.
                    Family(familyName, DisplayName.zh(f["name"]?.stringValue ?: familyName), array(f["cards"]).mapNotNull(this::card))
                },
                color = v["color"]?.let { c ->
                    val key = c["definitionKey"]?.stringValue ?: return@let null
                    // Preset hex strings are stored exactly as received; they are not passed
                    // through normalizedHex.
                    Color(key,
                        array(c["presets"]).mapNotNull { p ->
                            val hex = p["hex"]?.stringValue ?: return@mapNotNull null
                            val variant = p["variant"]?.stringValue ?: return@mapNotNull null
                            ColorPreset(variant, hex, DisplayName.zh(p["name"]?.stringValue ?: variant))
                        },
                        array(c["recentColors"]).mapNotNull { it.stringValue },
                        bool(c["hexAllowed"]))
                },
                coarseness = v["physicalScale"]?.get("coarseness")?.stringValue,
                suggestNeutral = bool(v["lighting"]?.get("suggestNeutral")),
                preset = v["preset"]?.let { p ->
                    val status = p["status"]?.stringValue ?: return@let null
                    Preset(DisplayName.zh(p["name"]?.stringValue ?: ""), status)
                },
                manufacturingStale = bool(v["manufacturing"]?.get("stale")),
                issues = array(v["issues"]).mapNotNull { i ->
                    val code = i["code"]?.stringValue ?: return@mapNotNull null
                    // Severity defaults to "warning", and the message falls back to the code
                    // before it goes through DisplayName.error.
                    Issue(i["severity"]?.stringValue ?: "warning", code,
                        DisplayName.error(i["message"]?.stringValue ?: code))
                }
            )
        }

        /**
         * Returns null when cardId or definitionKey is missing, so the mapNotNull callers skip the
         * entry without error. The name falls back to cardId, and variant and family fall back to
         * empty strings.
         */
        private fun card(c: JSONValue): Card? {
            val cardId = c["cardId"]?.stringValue ?: return null
            val definitionKey = c["definitionKey"]?.stringValue ?: return null
            return Card(cardId, definitionKey, c["variant"]?.stringValue ?: "",
                DisplayName.zh(c["name"]?.stringValue ?: cardId), c["family"]?.stringValue ?: "",
                c["swatch"]?.stringValue ?: "#888888", c["compatibility"]?.get("status")?.stringValue ?: "compatible",
                bool(c["favorite"]), bool(c["selected"]))
        }
        /**
         * Only a JSON Bool counts, so the string "true" or the number 1 gives false.
         */
        private fun bool(x: JSONValue?): Boolean = (x as? JSONValue.Bool)?.value ?: false
        /**
         * Any non-array value, including null, gives an empty list.
         */
        private fun array(x: JSONValue?): List<JSONValue> = (x as? JSONValue.Arr)?.value ?: emptyList()

        // 归一化 #RRGGBB：无效返回 null。
        fun normalizedHex(input: String): String? {
            // Trims the input, uppercases it and adds a missing '#'. For example, " a1b2c3 "
            // becomes "#A1B2C3", while "fff" becomes "#FFF", whose length of 4 makes it fail
            // isHex.
            val value = input.trim().uppercase().let { if (it.startsWith("#")) it else "#$it" }
            return if (isHex(value)) value else null
        }
        /**
         * Requires exactly seven characters: a leading '#' followed by six characters, each of
         * which passes isDigit or falls in A to F in either case.
         */
        fun isHex(value: String) = value.length == 7 && value[0] == '#' &&
            value.drop(1).all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }
    }
}
