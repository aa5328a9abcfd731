/*
 * Simulates a material-picking panel in memory. apply takes one editor command, checks its action
 * and verb, and updates the selected part, scope, preview, style-group defaults and per-part
 * overrides. It returns an error string, or null on success. The state getter rebuilds the whole
 * panel snapshot as JSON from those same fields, resolving each card id against the fixed cards
 * table in the companion object. Card ids look like definitionKey#variant, or
 * definitionKey#custom:#RRGGBB for a free colour, optionally with a photo suffix. Most actions
 * need setTarget first, because compatibility, scopes and the current card all derive from the
 * target's slot.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import java.util.Base64
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.materials.FabricLibrary

/**
 * Loopback mock of the Material panel: keeps the panel state, answers its
 * commands and reports the state as JSON.
 */
class MaterialPanelMock(var profile: String = "beginner") {

    /**
     * Null until a setTarget command succeeds. While it is null, compatible() is false for every
     * card, scopes() is empty, and most actions return "select a part first".
     */
    private var target: Target? = null
    /**
     * One of "region", "component" or "style-group". Only "style-group" changes where apply
     * writes; both other values write to overrides under the same componentId/slot key.
     */
    private var scope = "component"
    /**
     * Style group to committed card id. It starts from groupDefaults, and applyPreset and
     * resetPreset replace it with a fresh copy so later writes never touch the shared defaults.
     */
    private var groups = groupDefaults.toMutableMap()    // group -> card id
    /**
     * Keyed by key(target), so two regions of one component share a single override entry. An
     * entry here wins over the group value in currentCardId.
     */
    private var overrides = mutableMapOf<String, String>() // slot key -> card id
    /**
     * Uncommitted pick shown by state under "preview". It is cleared by cancelPreview, setTarget
     * and a successful apply.
     */
    private var preview: Pick? = null
    /**
     * Null means no preset was ever applied. applyPreset and resetPreset set "applied", and any
     * later apply turns it into "diverged".
     */
    private var presetStatus: String? = null
    /**
     * Most recent first, without duplicates. Only apply without a photo adds to it.
     */
    private val recent = mutableListOf<String>()
    private val favorites = mutableListOf<String>()
    /**
     * Upper-case hex strings, most recent first, fed by applies that carry a hex.
     */
    private val recentColors = mutableListOf<String>()
    private var environment = "neutral-studio"
    private var lastImpact = "none"
    /**
     * Replaced on every apply call, so an incompatibility issue raised by previewMaterial shows in
     * state only until the next command.
     */
    private var issues = emptyList<JSONValue>()
    /**
     * Keyed by the applied id including its ":photo:" suffix, so state finds the hash only when
     * that exact id is current.
     */
    private val photos = mutableMapOf<String, String>() // card id -> photo hash

    /**
     * Part the panel edits. regionKey is kept only for the scope choice and the JSON output; it is
     * not part of the override key.
     */
    private data class Target(
        val componentId: String,
        val componentName: String,
        val slot: String,
        val regionKey: String?,
    )

    private data class Pick(
        val definitionKey: String,
        val variant: String?,
        val hex: String?,
    ) {
        // Custom colours use the hex as the variant part. Pick("material.leather.pebbled",
        // "black", null) gives material.leather.pebbled#black, while the same key with hex #5B1E2A
        // gives material.leather.pebbled#custom:#5B1E2A. With both variant and hex null, the id
        // ends in a bare "#".
        val cardId: String
            get() = "$definitionKey#${hex?.let { "custom:$it" } ?: (variant ?: "")}"
    }

    /**
     * Short wrappers that turn Kotlin values into JSONValue nodes for the builders below; Long
     * maps to Int64.
     */
    private val String.json: JSONValue get() = JSONValue.Str(this)
    private val Boolean.json: JSONValue get() = JSONValue.Bool(this)
    private val Long.json: JSONValue get() = JSONValue.Int64(this)
    private val Double.json: JSONValue get() = JSONValue.Double64(this)

    private val beginner get() = profile == "beginner"

    /**
     * Per-component override key, for example "bag-body/body.primary". The region is not included.
     */
    private fun key(t: Target) = "${t.componentId}/${t.slot}"

    /**
     * The override for the target wins over the group value. For a "stitch" slot with no override,
     * groupOfSlot gives body.primary, so the result is material.leather.pebbled#black until that
     * group changes.
     */
    private val currentCardId: String?
        get() {
            val t = target ?: return null
            overrides[key(t)]?.let { return it }
            return groupOfSlot[t.slot]?.let { groups[it] }
        }

    /**
     * Returns null on success or a user-facing error message. An error return leaves the state as
     * it was, except for the issues reset on the first line.
     */
    fun apply(command: EditorCommandPayload): String? {
        issues = emptyList()
        // cancelPreview is recognised by verb alone, before any action check, so it needs no args.
        if (command.verb == "cancelPreview") {
            preview = null
            return null
        }
        val a = command.args ?: emptyMap()
        val action = a["action"]?.stringValue
        if (action.isNullOrEmpty()) return "action is required"

        // Each action is allowed under exactly one verb. For example, "apply" sent with verb
        // "preview" fails with "apply requires verb commit".
        val required = when (action) {
            "setTarget", "setScope" -> "select"
            "previewMaterial", "previewColor" -> "preview"
            "apply", "restoreFollow", "resetPreset", "applyPreset" -> "commit"
            "toggleFavorite", "useNeutralLighting" -> "select"
            else -> return "unknown action '$action'"
        }
        if (command.verb != required) return "$action requires verb $required"

        when (action) {
            "setTarget" -> {
                // The component id comes from args first and falls back to the command's own
                // target field.
                val id = a["componentId"]?.stringValue ?: command.target ?: return "componentId is required"
                val region = a["regionKey"]?.stringValue
                // When the same component is selected again, its earlier name and slot are kept
                // unless args override them. A new component takes its id as its name, and its
                // slot comes from slotFor.
                val name = a["componentName"]?.stringValue
                    ?: target?.takeIf { it.componentId == id }?.componentName ?: id
                val slot = a["slot"]?.stringValue
                    ?: target?.takeIf { it.componentId == id }?.slot
                    ?: slotFor(id, name, region)
                target = Target(id, name, slot, region)
                // Selecting a region forces region scope, and any other selection resets the scope
                // to component. This keeps scope within what scopes() offers.
                scope = if (region != null) "region" else "component"
                preview = null
            }

            "setScope" -> {
                val s = a["scope"]?.stringValue ?: return "scope is not available here"
                // Only scopes offered by scopes() for the current target are accepted. With no
                // target the list is empty, so every value fails.
                if (scopes().none { it.first == s }) return "scope is not available here"
                scope = s
            }

            "previewMaterial" -> {
                val t = target ?: return "select a part first"
                val definition = a["definitionKey"]?.stringValue ?: return "definitionKey is required"
                // Without a variant, the first table row of that definition supplies it, for
                // example "black" for material.leather.pebbled.
                val pick = Pick(definition, a["variant"]?.stringValue ?: cards.firstOrNull { it.definitionKey == definition }?.variant, null)
                val card = card(pick.cardId) ?: return "unknown material ${pick.cardId}"
                // An incompatible material is still previewed; the mismatch is only reported as an
                // error issue, and state shows canCommit false.
                if (!compatible(card)) {
                    issues = listOf(
                        JSONValue.Obj(
                            mapOf(
                                "severity" to "error".json,
                                "code" to "material.incompatible".json,
                                "message" to "${card.name} does not fit ${t.slot}".json,
                                "target" to t.componentId.json,
                            ),
                        ),
                    )
                }
                preview = pick
            }

            "previewColor" -> {
                val hex = a["hex"]?.stringValue
                if (hex == null || !isHex(hex)) return "hex must be #RRGGBB"
                // The material to recolour is taken from args, then the live preview, then the
                // committed card of the target.
                val definition = a["definitionKey"]?.stringValue
                    ?: preview?.definitionKey
                    ?: currentCardId?.let { card(it)?.definitionKey }
                    ?: return "no material to recolour"
                // The first table row decides for the whole definition; the zinc-alloy metal rows
                // have hexAllowed false, so they refuse a free colour here.
                if (cards.firstOrNull { it.definitionKey == definition }?.hexAllowed != true) {
                    return "hardware colour is a finish variant, not a free colour"
                }
                // Upper-casing makes #5b1e2a and #5B1E2A the same card id, so recent and
                // recentColors do not hold both.
                preview = Pick(definition, null, hex.uppercase())
            }

            "apply" -> {
                val t = target ?: return "select a part first"
                // Args override the preview. A hex in args builds a custom pick, a bare
                // definitionKey builds a normal one, and otherwise the preview is committed as it
                // is.
                var pick = preview
                var photoHash: String? = null
                a["hex"]?.stringValue?.let { hex ->
                    if (!isHex(hex)) return "hex must be #RRGGBB"
                    // A photo texture is read only together with a hex.
                    a["photoTexture"]?.stringValue?.let { payload ->
                        val bytes = runCatching { Base64.getDecoder().decode(payload) }.getOrNull()
                        // Payloads that do not decode as Base64, are shorter than four bytes or
                        // lack the expected two leading bytes all fail with the same JPEG message.
                        if (bytes == null || bytes.size < 4 || bytes[0] != (-1).toByte() || bytes[1] != (-40).toByte()) {
                            return "photo texture must be JPEG"
                        }
                        photoHash = FabricLibrary.sha256(bytes)
                    }
                    // With no definitionKey in args and no current card, the key becomes empty. No
                    // row matches that, so the commit stops below with "material does not fit".
                    pick = Pick(a["definitionKey"]?.stringValue ?: currentCardId?.let { card(it)?.definitionKey } ?: "", null, hex.uppercase())
                } ?: a["definitionKey"]?.stringValue?.let { definition ->
                    pick = Pick(definition, a["variant"]?.stringValue ?: cards.firstOrNull { it.definitionKey == definition }?.variant, null)
                }
                val chosen = pick ?: return "nothing to commit"
                // A custom pick has a null variant, so the exact lookup looks for "key#" and
                // misses. It then falls back to the definition's first row, which is only used for
                // checks.
                val card = card("${chosen.definitionKey}#${chosen.variant ?: ""}") ?: cards.firstOrNull { it.definitionKey == chosen.definitionKey }
                if (card == null || !compatible(card)) return "material does not fit ${t.slot}"
                if (chosen.hex != null && !card.hexAllowed) return "hardware colour is a finish variant, not a free colour"

                // Staying within the same definition counts as a "bom" change; switching
                // definitions, or committing with no current card, counts as "process". For
                // example, black to burgundy pebbled is bom, and pebbled to smooth is process.
                lastImpact = if (card.definitionKey == currentCardId?.let { card(it)?.definitionKey }) "bom" else "process"
                // A photo commit stores definitionKey#custom:#HEX:photo:<hash>. customHex later
                // takes only 7 characters after "#custom:", which drops the photo suffix.
                val appliedCardId = photoHash?.let { "${chosen.cardId}:photo:$it" } ?: chosen.cardId
                photoHash?.let { photos[appliedCardId] = it }
                // Style-group scope changes the shared group value for every slot mapped to that
                // group. Other scopes write only this component's override.
                if (scope == "style-group") {
                    groupOfSlot[t.slot]?.let { groups[it] = appliedCardId }
                } else {
                    overrides[key(t)] = appliedCardId
                }
                if (presetStatus != null) presetStatus = "diverged"
                // Photo commits stay out of recent and recentColors. Other commits move the id,
                // and any hex, to the front.
                if (photoHash == null) {
                    recent.removeAll { it == chosen.cardId }
                    recent.add(0, chosen.cardId)
                    chosen.hex?.let { recentColors.removeAll { color -> color == it }; recentColors.add(0, it) }
                }
                preview = null
            }

            "restoreFollow" -> {
                val t = target ?: return "already follows its style group"
                // Fails both with no target and when no override exists. Removing the override
                // makes currentCardId fall back to the group value.
                if (overrides.remove(key(t)) == null) return "already follows its style group"
            }

            "applyPreset" -> {
                // Only the single preset key in the companion is accepted. An absent key yields
                // "no style preset " followed by an empty name.
                if (a["preset"]?.stringValue != preset) return "no style preset ${a["preset"]?.stringValue ?: ""}"
                groups = groupDefaults.toMutableMap()
                presetStatus = "applied"
            }

            "resetPreset" -> {
                if (presetStatus == null) return "no style preset applied"
                // Unlike applyPreset, this also clears every component override, so the preset's
                // override count in state drops to 0.
                groups = groupDefaults.toMutableMap()
                overrides = mutableMapOf()
                presetStatus = "applied"
            }

            "toggleFavorite" -> {
                val id = a["cardId"]?.stringValue ?: return "cardId is required"
                // remove returns false when the id is absent, so the call adds it then. Ids are
                // not checked against the table.
                if (!favorites.remove(id)) favorites.add(id)
            }

            "useNeutralLighting" -> environment = "neutral-studio"
        }
        return null
    }

    /**
     * Rebuilt on every read from the mutable fields, so it always reflects the latest apply.
     */
    val state: JSONValue get() {
        val current = currentCardId
        // The colour and physical-scale blocks follow the preview when there is one, and otherwise
        // the committed card.
        val definitionKey = preview?.definitionKey ?: current?.let { card(it)?.definitionKey }
        val group = target?.let { groupOfSlot[it.slot] }
        val pick = preview
        // Same resolution as in apply. A custom pick misses the exact id and uses the first row of
        // its definition.
        val previewCard = pick?.let { p ->
            card("${p.definitionKey}#${p.variant ?: ""}")
                ?: cards.firstOrNull { it.definitionKey == p.definitionKey }
        }

        val targetJSON: JSONValue = target?.let {
            JSONValue.Obj(
                mapOf(
                    "componentId" to it.componentId.json,
                    "componentName" to it.componentName.json,
                    "slot" to it.slot.json,
                    "regionKey" to (it.regionKey?.let { r -> r.json } ?: JSONValue.Null),
                ),
            )
        } ?: JSONValue.Null

        // Scope is hidden as null until a part is selected, even though the field always holds a
        // value.
        val scopeJSON: JSONValue = if (target == null) JSONValue.Null else scope.json

        val scopesArray = JSONValue.Arr(
            scopes().map { (s, count) ->
                JSONValue.Obj(mapOf("scope" to s.json, "count" to count.json))
            },
        )

        // The key and name are fixed because applyPreset accepts only that one preset.
        val presetJSON: JSONValue = presetStatus?.let { status ->
            JSONValue.Obj(
                mapOf(
                    "key" to "style-preset.golden-tote-classic".json,
                    "name" to "Golden Tote Classic".json,
                    "status" to status.json,
                    "changedGroups" to JSONValue.Arr(emptyList()),
                    "overrides" to overrides.size.toLong().json,
                ),
            )
        } ?: JSONValue.Null

        return JSONValue.Obj(
            mapOf(
                "profile" to profile.json,
                "target" to targetJSON,
                "scope" to scopeJSON,
                "scopes" to scopesArray,
                "lighting" to JSONValue.Obj(
                    mapOf(
                        "environment" to environment.json,
                        "colorAccurate" to (environment == "neutral-studio").json,
                        "suggestNeutral" to (target != null && environment != "neutral-studio").json,
                    ),
                ),
                "preset" to presetJSON,
                "manufacturing" to JSONValue.Obj(
                    mapOf(
                        "stale" to (lastImpact != "none").json,
                        "impact" to lastImpact.json,
                        "completeness" to (if (target == null) JSONValue.Null else "estimated".json),
                    ),
                ),
                "issues" to JSONValue.Arr(issues),
                "current" to (
                    current?.let { id ->
                        card(id)?.let { c ->
                            val hex = customHex(id)
                            // The target property is mutable, so Kotlin cannot smart-cast it and
                            // needs the non-null assertion. "customized" depends only on an
                            // override existing, not on the scope used to commit.
                            val status = if (target != null && overrides[key(target!!)] != null) "customized" else "follows"
                            JSONValue.Obj(
                                buildMap {
                                    put("cardId", id.json)
                                    // For a custom id, the base row's variant name is dropped from
                                    // its name. Black Pebbled Leather with #5B1E2A becomes
                                    // "Pebbled Leather #5B1E2A".
                                    put("name", (hex?.let { h -> customName(c, h) } ?: c.name).json)
                                    put("swatch", (hex ?: c.swatch).json)
                                    put("status", status.json)
                                    put("canRestoreFollow", (status == "customized").json)
                                    put(
                                        "photoHash",
                                        photos[id]?.json ?: JSONValue.Null,
                                    )
                                    // Beginners only see the card itself, not where it comes from.
                                    if (!beginner) {
                                        // The origin layer follows the status: an override means a
                                        // component override, and otherwise the value comes from
                                        // the style group.
                                        put(
                                            "layer",
                                            (if (status == "customized") "component-override" else "style-group").json,
                                        )
                                        put(
                                            "styleGroup",
                                            group?.let {
                                                // The group key doubles as its display name.
                                                JSONValue.Obj(mapOf("key" to it.json, "name" to it.json))
                                            } ?: JSONValue.Null,
                                        )
                                    }
                                },
                            )
                        }
                    } ?: JSONValue.Null
                ),
                "preview" to (
                    if (pick != null && previewCard != null) {
                        val c = previewCard
                        val hex = pick.hex
                        JSONValue.Obj(
                            mapOf(
                                "active" to true.json,
                                "card" to cardJSON(c, pick.cardId, hex?.let { h -> customName(c, h) } ?: c.name, hex ?: c.swatch, true),
                                "canCommit" to compatible(c).json,
                                "affected" to (if (scope == "style-group") 16L else 1L).json,
                                "treatments" to JSONValue.Arr(emptyList()),
                                "impact" to (if (c.definitionKey == current?.let { id -> card(id)?.definitionKey }) "bom" else "process").json,
                            ),
                        )
                    } else {
                        JSONValue.Obj(
                            mapOf(
                                "active" to false.json,
                                "card" to JSONValue.Null,
                                "canCommit" to false.json,
                                "affected" to 0L.json,
                                "treatments" to JSONValue.Arr(emptyList()),
                                "impact" to "none".json,
                            ),
                        )
                    }
                ),
                "sections" to run {
                    val currentId = current
                    // Recommended cards are always limited to compatible ones. The official
                    // catalogue is too for beginners, while other profiles see every card with its
                    // compatibility status.
                    val visible = cards.filter { compatible(it) }
                    val shown = if (beginner) visible else cards

                    JSONValue.Obj(
                        mapOf(
                            "recommended" to JSONValue.Arr(
                                visible.filter { group?.let { g -> it.recommendedFor.contains(g) } == true }
                                    .map { cardJSON(it, selected = it.cardId == (preview?.cardId ?: currentId)) },
                            ),
                            "recent" to JSONValue.Arr(recent.mapNotNull { recentCardJSON(it) }),
                            "favorites" to JSONValue.Arr(favorites.mapNotNull { card(it) }.filter(::compatible).map { cardJSON(it) }),
                            "official" to JSONValue.Arr(
                                (
                                    if (target == null) {
                                        emptyList()
                                    } else {
                                        shown
                                    }
                                    ).groupBy { it.family }.toSortedMap().map { (family, cs) ->
                                    JSONValue.Obj(
                                        mapOf(
                                            "family" to family.json,
                                            "name" to cs[0].familyName.json,
                                            "cards" to JSONValue.Arr(cs.map { cardJSON(it) }),
                                        ),
                                    )
                                },
                            ),
                        ),
                    )
                },
                "color" to (
                    definitionKey?.let { definition ->
                        val presets = cards.filter { it.definitionKey == definition }
                        JSONValue.Obj(
                            mapOf(
                                "definitionKey" to definition.json,
                                "presets" to JSONValue.Arr(
                                    presets.map {
                                        JSONValue.Obj(mapOf("variant" to it.variant.json, "hex" to it.swatch.json, "name" to it.variantName.json))
                                    },
                                ),
                                "recentColors" to JSONValue.Arr(recentColors.map { it.json }),
                                "hexAllowed" to (presets.firstOrNull()?.hexAllowed == true).json,
                            ),
                        )
                    } ?: JSONValue.Null
                ),
                "physicalScale" to (
                    definitionKey?.let { definition ->
                        cards.firstOrNull { it.definitionKey == definition }?.repeatMm?.let { repeat ->
                            JSONValue.Obj(
                                buildMap {
                                    put("feature", "grain".json)
                                    // repeatMm 1.0 and 1.2 are fine, 2.8 is medium, and 4.0 or
                                    // above is coarse.
                                    put("coarseness", (if (repeat < 1.5) "fine" else if (repeat < 4.0) "medium" else "coarse").json)
                                    // Beginners get an explicit null rather than a missing key.
                                    put("repeatMm", if (beginner) JSONValue.Null else JSONValue.Arr(listOf(repeat.json, repeat.json)))
                                },
                            )
                        }
                    } ?: JSONValue.Null
                ),
            ),
        )
    }

    /**
     * Each scope is paired with the number of parts it affects. The region entry appears only with
     * a region key, and style-group only when the slot belongs to a group.
     */
    private fun scopes(): List<Pair<String, Long>> {
        val t = target ?: return emptyList()
        return buildList {
            if (t.regionKey != null) add("region" to 1L)
            add("component" to 1L)
            if (groupOfSlot[t.slot] != null) add("style-group" to 16L)
        }
    }

    /**
     * A region always counts as the body. Otherwise the lower-cased id and name are searched for
     * keywords.
     */
    private fun slotFor(componentId: String, name: String?, region: String?): String {
        if (region != null) return "body.primary"
        val needle = "$componentId ${name.orEmpty()}".lowercase()
        // The lining keywords are checked first, so a name containing both a lining word and
        // "zipper" maps to lining.primary. "zipper-pull" alone maps to hardware.primary.
        return when {
            needle.contains("lining") || needle.contains("里布") -> "lining.primary"
            needle.contains("dring") || needle.contains("d-ring") ||
                needle.contains("d ring") || needle.contains("hardware") ||
                needle.contains("slider") || needle.contains("hook") ||
                needle.contains("zipper") || needle.contains("拉链") ||
                needle.contains("五金") || needle.contains("d环") ||
                needle.contains("d 环") -> "hardware.primary"
            else -> "body.primary"
        }
    }

    /**
     * Needs exactly "#" plus six hex digits in either case. "#5b1e2a" passes, while "5B1E2A" and
     * "#5B1E2" fail on length.
     */
    private fun isHex(value: String): Boolean {
        if (value.length != 7 || value.first() != '#') return false
        return value.drop(1).all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
    }

    /**
     * A custom colour is not a row in the table; its card id carries the hex after
     * `#custom:`, and [card] resolves it back to the base card.
     */
    private fun customHex(id: String): String? =
        if (id.contains("#custom:")) id.substringAfter("#custom:").take(7) else null

    /**
     * If the name does not contain the variant name followed by a space, the replace leaves it
     * unchanged and the hex is simply appended.
     */
    private fun customName(base: Card, hex: String): String =
        "${base.name.replace("${base.variantName} ", "")} $hex"

    /**
     * Looks for an exact row first. For a custom id it falls back to the first row whose
     * definitionKey plus "#" prefixes the id, so material.leather.pebbled#custom:#5B1E2A resolves
     * to the black pebbled row.
     */
    private fun card(cardId: String): Card? {
        cards.firstOrNull { it.cardId == cardId }?.let { return it }
        return if (customHex(cardId) == null) {
            null
        } else {
            cards.firstOrNull { cardId.startsWith("${it.definitionKey}#") }
        }
    }

    private fun recentCardJSON(id: String): JSONValue? {
        val c = card(id) ?: return null
        if (!compatible(c)) return null
        // A plain id renders as its table row. A custom id keeps its own id, and shows a custom
        // name and the hex as its swatch.
        val hash = customHex(id) ?: return cardJSON(c)
        return cardJSON(c, id, customName(c, hash), hash)
    }

    /**
     * Membership of the target's slot in the card's slot list is the only test. No target means
     * nothing is compatible.
     */
    private fun compatible(card: Card): Boolean {
        val t = target ?: return false
        return t.slot in card.slots
    }

    /**
     * Optional arguments override the row's id, name and swatch, which lets custom colours reuse a
     * base row. Favourite and recent flags are looked up by that overriding id.
     */
    private fun cardJSON(
        c: Card,
        id: String? = null,
        name: String? = null,
        swatch: String? = null,
        selected: Boolean = false,
    ): JSONValue =
        JSONValue.Obj(
            mapOf(
                "cardId" to (id ?: c.cardId).json,
                "definitionKey" to c.definitionKey.json,
                "definitionVersion" to "1.0.0".json,
                "variant" to (if (id != null && id.contains("#custom:")) "custom".json else c.variant.json),
                "name" to (name ?: c.name).json,
                "family" to c.family.json,
                "familyName" to c.familyName.json,
                "variantName" to c.variantName.json,
                "finish" to (c.finish?.let { v -> v.json } ?: JSONValue.Null),
                "swatch" to (swatch ?: c.swatch).json,
                "thumbnail" to "asset.texture.${c.definitionKey}.thumbnail".json,
                "sourceType" to "official".json,
                "compatibility" to JSONValue.Obj(
                    mapOf(
                        "status" to (if (compatible(c)) "compatible" else "incompatible").json,
                        "reasons" to JSONValue.Arr(emptyList()),
                    ),
                ),
                "favorite" to favorites.contains(id ?: c.cardId).json,
                "recent" to recent.contains(id ?: c.cardId).json,
                "recommended" to (target != null && groupOfSlot[target!!.slot]?.let { g -> c.recommendedFor.contains(g) } == true).json,
                "selected" to selected.json,
                "physicalScale" to (
                    c.repeatMm?.let { repeat ->
                        JSONValue.Obj(
                            mapOf(
                                "feature" to "grain".json,
                                "repeatMm" to JSONValue.Arr(listOf(repeat.json, repeat.json)),
                                "coarseness" to (if (repeat < 1.5) "fine" else if (repeat < 4.0) "medium" else "coarse").json,
                            ),
                        )
                    } ?: JSONValue.Null
                ),
                "manufacturing" to "estimated".json,
            ),
        )

    /**
     * One row of the fixed material table. A definition can have several rows, one per variant.
     */
    data class Card(
        val definitionKey: String,
        val variant: String,
        val name: String,
        val family: String,
        val familyName: String,
        val variantName: String,
        val finish: String?,
        val swatch: String,
        val slots: List<String>,
        val recommendedFor: List<String>,
        val repeatMm: Double?,
        val hexAllowed: Boolean,
    ) {
        val cardId: String get() = "$definitionKey#$variant"
    }

    companion object {
        /**
         * Channel name that handles() matches against.
         */
        const val channel = "material"

        /** Component slot -> the style group that owns it. */
        private val groupOfSlot = mapOf(
            "body.primary" to "body.primary",
            "lining.primary" to "lining.primary",
            "stitch" to "body.primary",
            "hardware.primary" to "hardware.primary",
        )

        /**
         * Row order matters: lookups by definition pick the first matching row for the default
         * variant, hexAllowed and the custom-colour base.
         */
        val cards = listOf(
            Card("material.leather.pebbled", "black", "Black Pebbled Leather", "leather", "Leather", "Black", null, "#1A1A1A", listOf("body.primary", "stitch"), listOf("body.primary"), 2.8, true),
            Card("material.leather.pebbled", "burgundy", "Burgundy Pebbled Leather", "leather", "Leather", "Burgundy", null, "#5B1E2A", listOf("body.primary", "stitch"), listOf("body.primary"), 2.8, true),
            Card("material.leather.smooth", "black", "Black Smooth Leather", "leather", "Leather", "Black", null, "#161616", listOf("body.primary", "stitch"), listOf("body.primary"), 1.2, true),
            Card("material.leather.smooth", "burgundy", "Burgundy Smooth Leather", "leather", "Leather", "Burgundy", null, "#6A1F2B", listOf("body.primary", "stitch"), listOf("body.primary"), 1.2, true),
            Card("material.fabric.lining-twill", "light-beige", "Light Beige Lining Fabric", "lining", "Lining", "Light Beige", null, "#E8DCC8", listOf("lining.primary"), listOf("lining.primary"), 1.0, true),
            Card("material.fabric.lining-twill", "charcoal", "Charcoal Lining Fabric", "lining", "Lining", "Charcoal", null, "#3C3C3E", listOf("lining.primary"), listOf("lining.primary"), 1.0, true),
            Card("material.metal.zinc-alloy", "champagne-gold", "Champagne Gold", "metal", "Metal", "Champagne Gold", "polished-plated", "#D6B36A", listOf("hardware.primary"), listOf("hardware.primary", "hardware.secondary"), null, false),
            Card("material.metal.zinc-alloy", "polished-silver", "Polished Silver", "metal", "Metal", "Polished Silver", "polished-plated", "#D9D9D9", listOf("hardware.primary"), listOf("hardware.primary", "hardware.secondary"), null, false),
            Card("material.metal.zinc-alloy", "brushed-silver", "Brushed Silver", "metal", "Metal", "Brushed Silver", "brushed", "#C8C8C8", listOf("hardware.primary"), listOf("hardware.primary", "hardware.secondary"), null, false),
            Card("material.thread.bonded-nylon", "black", "Black Bonded Nylon Thread", "thread", "Thread", "Black", null, "#1C1C1C", listOf("stitch"), listOf("stitch.primary"), null, true),
            Card("material.thread.bonded-nylon", "cream", "Cream Bonded Nylon Thread", "thread", "Thread", "Cream", null, "#EDE3CF", listOf("stitch"), listOf("stitch.primary"), null, true),
        )

        fun handles(channel: String): Boolean = channel == MaterialPanelMock.channel

        /**
         * Default card id for each style group. These are the initial groups values and are
         * restored by applyPreset and resetPreset.
         */
        private val groupDefaults = mapOf(
            "body.primary" to "material.leather.pebbled#black",
            "lining.primary" to "material.fabric.lining-twill#light-beige",
            "hardware.primary" to "material.metal.zinc-alloy#champagne-gold",
        )

        private const val preset = "style-preset.golden-tote-classic"
    }
}
