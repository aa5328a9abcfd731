/*
 * Translates one pending assistant tool call into display cards, checking it against a JSON digest
 * of the current bag and a catalogue of part variants. Each card holds a title, before and after
 * text (and swatches for materials), plus the CardStep sequence that carries the edit out. items
 * branches on the call name. Each branch looks up what it needs in the digest's "body", "parts",
 * "materials" or "logos" entries, and throws Failure with a user-facing message when an argument
 * or a target is missing. The formatting helpers below turn raw numbers and keys into readable
 * text, and label then titles the finished list.
 */
package xin.dwy520ryj.bagdesign.assistant

import java.util.Locale
import kotlin.math.floor
import xin.dwy520ryj.bagdesign.aiimage.AIImageKind
import xin.dwy520ryj.bagdesign.assembly.PartVariant
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.DisplayName

/** Turns an assistant tool call into edit cards ([items]) and gives a list of
 *  them its title ([label]). */
object CardPlanner {

    /** Thrown when a tool call can't be turned into cards. */
    class Failure(message: String) : Exception(message)

    /** Material role → its display name. */
    private val roles = mapOf(
        "exterior-main" to "包身",
        "exterior-accent" to "配色",
        "lining" to "内里",
        "hardware-main" to "五金",
        "hardware-secondary" to "次要五金",
        "stitch" to "缝线",
        "edge-paint" to "封边",
    )

    /** Tools whose cards may not be combined with other edits. */
    val alone: Set<String> = setOf("create_project", "generate_image")

    /** The card(s) an edit becomes: usually one, some fan out per parameter. */
    fun items(call: AssistantPendingCall, digest: JSONValue, parts: List<PartVariant>): List<CardItem> =
        when (call.name) {
            "set_dimensions" -> {
                // The body entry may be absent; the cards are still built, but every before value
                // is then null.
                val body = digest["body"]
                // The order is fixed as width, height, depth, and only axes whose argument reads
                // as a number survive. A call giving heightMm and depthMm yields two cards, height
                // then depth.
                val axes = listOf(
                    Triple("widthMm", "width", "宽度"),
                    Triple("heightMm", "height", "高度"),
                    Triple("depthMm", "depth", "厚度"),
                ).filter { call.arguments[it.first]?.doubleValue != null }
                // A call with no numeric dimension fails here rather than returning an empty card
                // list.
                if (axes.isEmpty()) throw Failure("没有给出要改的尺寸")
                // Every card except the last previews against a "field:<key>" target with
                // joinsHistory false. Only the last one commits with a null target and
                // joinsHistory true.
                axes.mapIndexed { index, (input, key, name) ->
                    val mm = call.arguments[input]!!.doubleValue!!
                    val last = index == axes.lastIndex
                    // The "#width"-style suffix keeps card ids distinct within one call, while
                    // callId still links every card to the call.
                    CardItem(
                        id = "${call.id}#$key",
                        callId = call.id,
                        title = name,
                        before = body?.get(input)?.doubleValue?.let { cm(it) },
                        after = cm(mm),
                        steps = listOf(CardStep(
                            verb = if (last) "commit" else "preview",
                            channel = "shape",
                            target = if (last) null else "field:$key",
                            args = mapOf(
                                "action" to JSONValue.Str("setMillimetres"),
                                "key" to JSONValue.Str(key),
                                "mm" to JSONValue.Double64(mm),
                                "source" to JSONValue.Str("ai"),
                            ),
                            joinsHistory = last,
                        )),
                    )
                }
            }
            "add_component" -> {
                // The part argument is matched against PartVariant.part, and the first catalogue
                // entry for that slot is the one added.
                val part = call.arguments["part"]?.stringValue
                val variant = parts.firstOrNull { it.part == part }
                // Both a part argument and a matching catalogue variant are required.
                if (part == null || variant == null) throw Failure("没有这个部件")
                listOf(CardItem(
                    id = call.id, callId = call.id, title = "新增", before = null,
                    after = variant.title,
                    steps = listOf(CardStep("commit", "assembly.add", variant.featureKey, emptyMap(), true)),
                ))
            }
            "remove_component" -> {
                // The featureId must name an entry in the digest's parts array. The delete is sent
                // with "cascade" resolution.
                val featureID = call.arguments["featureId"]?.stringValue
                val feature = featureID?.let { feature(digest, it) }
                if (featureID == null || feature == null) throw Failure("这个包没有这个部件")
                listOf(CardItem(
                    id = call.id, callId = call.id, title = "去掉", before = null,
                    after = partName(feature, parts),
                    steps = listOf(CardStep("commit", "assembly.delete", featureID,
                        mapOf("resolution" to JSONValue.Str("cascade")), true)),
                ))
            }
            "replace_component" -> {
                val featureID = call.arguments["featureId"]?.stringValue
                val feature = featureID?.let { feature(digest, it) }
                val key = call.arguments["variant"]?.stringValue
                val variant = parts.firstOrNull { it.key == key }
                // A null feature also covers a missing featureId, so one check rejects every
                // incomplete call.
                if (feature == null || key == null || variant == null) throw Failure("没有这个款式")
                // Same part → re-apply just the parameters; a different part
                // deletes the old one and adds the new one.
                val steps = if (variant.featureKey == feature["definitionKey"]?.stringValue) {
                    // This step sends the variant's whole parameter map to the existing feature,
                    // which is kept in place.
                    listOf(CardStep("commit", "assembly.parameter", featureID,
                        mapOf("parameters" to JSONValue.Obj(variant.parameters)), true))
                } else {
                    // The delete comes before the add. Both steps commit with joinsHistory true.
                    listOf(
                        CardStep("commit", "assembly.delete", featureID,
                            mapOf("resolution" to JSONValue.Str("cascade")), true),
                        CardStep("commit", "assembly.add", variant.featureKey, emptyMap(), true),
                    )
                }
                listOf(CardItem(
                    id = call.id, callId = call.id, title = "替换",
                    before = partName(feature, parts), after = variant.title,
                    steps = steps,
                ))
            }
            "set_part_parameter" -> {
                // The parameters argument must be a non-empty JSON object, and featureId must
                // resolve in the digest.
                val featureID = call.arguments["featureId"]?.stringValue
                val feature = featureID?.let { feature(digest, it) }
                val updates = (call.arguments["parameters"] as? JSONValue.Obj)?.value
                if (feature == null || updates.isNullOrEmpty()) throw Failure("这个包没有这个部件")
                val name = partName(feature, parts)
                // Keys are sorted so card order does not depend on map order. Only the first card
                // carries a step, and it sends every update at once; the rest are display-only.
                // For {strapDrop, handleWidth}, the handleWidth card holds the step.
                updates.keys.sorted().mapIndexed { index, parameter ->
                    CardItem(
                        id = "${call.id}#$parameter", callId = call.id,
                        title = name + PartVariant.label(parameter),
                        before = feature["parameters"]?.get(parameter)?.let { parameterText(it, parameter) },
                        after = parameterText(updates[parameter]!!, parameter),
                        steps = if (index == 0) listOf(CardStep(
                            "commit", "assembly.parameter", featureID,
                            mapOf("parameters" to JSONValue.Obj(updates)), true)) else emptyList(),
                    )
                }
            }
            "apply_material" -> {
                // The first material entry whose role matches is used, and it must carry a
                // componentId to act on.
                val role = call.arguments["role"]?.stringValue
                val panel = materials(digest).firstOrNull { it["role"]?.stringValue == role }
                val panelID = panel?.get("componentId")?.stringValue
                if (role == null || panel == null || panelID == null) throw Failure("这个包没有这组材质")
                val materialKey = call.arguments["materialKey"]?.stringValue
                val variantKey = call.arguments["variant"]?.stringValue
                // The colour is upper-cased once, so the after swatch and the hex sent with the
                // apply are the same string.
                val color = call.arguments["color"]?.stringValue?.uppercase()
                // With neither materialKey nor variant given, the card is a colour change. Its
                // before text is the panel's stored colour, and its after text is the new colour,
                // or "" when none was given.
                val (change, before, after) = if (materialKey == null && variantKey == null) {
                    Triple("${roles[role] ?: role}颜色",
                        panel["color"]?.stringValue, color ?: "")
                } else {
                    // The current material name loses any trailing "#RRGGBB" before being passed
                    // through DisplayName.zh.
                    val current = panel["materialName"]?.stringValue?.let { DisplayName.zh(withoutHex(it)) }
                    // When only a variant is given, the material shown falls back to the current
                    // one. The after text joins material and variant display names with a space.
                    val material = materialKey?.let { materialName(it) } ?: current
                    Triple("${roles[role] ?: role}材质", current,
                        listOfNotNull(material, variantKey?.let { DisplayName.zh(it) })
                            .joinToString(" ").ifEmpty { color ?: "" })
                }
                // The before swatch is the panel's current colour; the after swatch is null when
                // the call gave no colour.
                listOf(CardItem(
                    id = call.id, callId = call.id, title = change, before = before,
                    after = after, beforeSwatch = panel["color"]?.stringValue, afterSwatch = color,
                    steps = listOf(
                        CardStep("select", "material", panelID, buildMap<String, JSONValue> {
                            // setTarget points the material channel at the panel, adding "slot"
                            // only when the panel has one.
                            put("action", JSONValue.Str("setTarget"))
                            put("componentId", JSONValue.Str(panelID))
                            panel["slot"]?.stringValue?.let { put("slot", JSONValue.Str(it)) }
                        }, false),
                        CardStep("select", "material", panelID, mapOf(
                            "action" to JSONValue.Str("setScope"),
                            "scope" to JSONValue.Str("style-group"),
                        ), false),
                        // Only the fields the call gave are sent with the apply.
                        CardStep("commit", "material", panelID, buildMap<String, JSONValue> {
                            put("action", JSONValue.Str("apply"))
                            materialKey?.let { put("definitionKey", JSONValue.Str(it)) }
                            variantKey?.let { put("variant", JSONValue.Str(it)) }
                            color?.let { put("hex", JSONValue.Str(it)) }
                        }, true),
                    ),
                ))
            }
            "remove_logo" -> {
                // The treatmentId must match a logo entry in the digest, or the call fails.
                val treatmentID = call.arguments["treatmentId"]?.stringValue
                if (treatmentID == null || logos(digest).none { it["treatmentId"]?.stringValue == treatmentID }) {
                    throw Failure("这个包没有这个 Logo")
                }
                // The treatment is selected first and then removed; only the removal commits.
                listOf(CardItem(
                    id = call.id, callId = call.id, title = "去掉", before = null,
                    after = "Logo",
                    steps = listOf(
                        CardStep("select", "artwork", treatmentID, emptyMap(), false),
                        CardStep("commit", "artwork", treatmentID,
                            mapOf("action" to JSONValue.Str("remove")), true),
                    ),
                ))
            }
            "place_logo" -> {
                // Any region other than "back", including a missing one, places the logo on the
                // front.
                val back = call.arguments["region"]?.stringValue == "back"
                // The panel id comes from the body's backPanelId or frontPanelId, matching the
                // chosen side.
                val panelID = digest["body"]?.get(if (back) "backPanelId" else "frontPanelId")?.stringValue
                if (panelID == null) throw Failure("这个包没有可以放 Logo 的面")
                // The side selects a fixed region key: "region.back.main" for the back,
                // "region.front.logo-safe" for the front.
                val region = if (back) "region.back.main" else "region.front.logo-safe"
                // logoId and widthMm are passed through as given, possibly null.
                listOf(CardItem(
                    id = call.id, callId = call.id, title = "新增", before = null,
                    after = (if (back) "背面" else "正面") + " Logo",
                    steps = listOf(CardStep.special(CardStep.Special.PlaceLogo(
                        logoId = call.arguments["logoId"]?.stringValue, panelId = panelID,
                        regionKey = region, widthMm = call.arguments["widthMm"]?.doubleValue,
                    ), true)),
                ))
            }
            "create_project" -> {
                // Only an explicit true selects the custom path, and a missing name becomes
                // "自定义包型". The step's joinsHistory is false.
                if (call.arguments["custom"]?.boolValue == true) {
                    val shape = call.arguments["name"]?.stringValue ?: "自定义包型"
                    listOf(CardItem(
                        id = call.id, callId = call.id, title = "新建", before = null,
                        after = "自定义包型「$shape」",
                        steps = listOf(CardStep.special(
                            CardStep.Special.CreateCustomShape(shape), false)),
                    ))
                } else {
                    // A recipe that is present but JSON null is treated the same as a missing one.
                    val template = call.arguments["templateKey"]?.stringValue
                    val recipe = call.arguments["recipe"]
                    if (template == null || recipe == null || recipe is JSONValue.Null) {
                        throw Failure("没有这个包型")
                    }
                    // The title falls back to the template key, and the project name falls back to
                    // the title.
                    val title = call.arguments["title"]?.stringValue ?: template
                    val name = call.arguments["name"]?.stringValue ?: title
                    listOf(CardItem(
                        id = call.id, callId = call.id, title = "新建", before = null,
                        after = title,
                        steps = listOf(CardStep.special(
                            CardStep.Special.CreateProject(template, name, recipe), false)),
                    ))
                }
            }
            "generate_image" -> {
                // The kind defaults to "product". The card shows AIImageKind's label when the kind
                // is known, otherwise the raw kind string.
                val kind = call.arguments["kind"]?.stringValue ?: "product"
                listOf(CardItem(
                    id = call.id, callId = call.id, title = "生成", before = null,
                    after = AIImageKind.of(kind)?.label ?: kind,
                    steps = listOf(CardStep.special(
                        CardStep.Special.GenerateImage(kind, call.arguments["scene"]?.stringValue), false)),
                ))
            }
            else -> throw Failure("暂不支持 ${call.name}")
        }

    /** The list title: the first stage's change, plus how many more. */
    fun label(items: List<CardItem>): String {
        // An empty list is titled "AI 修改". Three items give "AI：<first item's change> 等 3 项".
        val first = items.firstOrNull()?.change ?: return "AI 修改"
        return if (items.size == 1) "AI：$first" else "AI：$first 等 ${items.size} 项"
    }

    // MARK: Helpers

    /** A colour's readable name without its trailing `#RRGGBB`. */
    fun withoutHex(name: String): String =
        name.replace(Regex("\\s*#[0-9A-Fa-f]{6}"), "").trim()

    /** Millimetres as centimetres rounded to 1 dp, trailing `.0` dropped. */
    fun cm(mm: Double): String {
        // mm / 10.0 * 10 equals mm, so rounding gives whole millimetres, and dividing by 10 gives
        // centimetres to one decimal. For example, 123.4 → 123 → 12.3 → "12.3 cm", and 120.0 →
        // 12.0 → "12 cm".
        val value = Math.round(mm / 10.0 * 10) / 10.0
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        val number = if (value == floor(value)) value.toInt().toString()
                     else "%.1f".format(Locale.US, value)
        return "$number cm"
    }

    /** One parameter's readable value: lengths in mm, strings through the
     *  catalogue's own labels. */
    private fun parameterText(value: JSONValue, key: String): String =
        value.doubleValue?.let { number ->
            val text = if (number == floor(number)) number.toInt().toString()
                       else "%.1f".format(Locale.US, number)
            // The ratio test wins over the length suffixes, so a key like "ratioOffset" stays
            // unitless. Whole numbers print without decimals, for example 5.0 → "5"; others print
            // to one place, for example 12.34 → "12.3". A string value goes through
            // PartVariant.label, and anything else shows "—".
            val lowered = key.lowercase()
            val isRatio = "ratio" in lowered
            val isLength = listOf("width", "height", "length", "drop", "offset",
                "depth", "radius", "spacing").any { lowered.endsWith(it) }
            when {
                isRatio -> text
                isLength -> "$text mm"
                else -> text
            }
        } ?: (value.stringValue?.let { PartVariant.label(it) } ?: "—")

    /**
     * A missing or non-array "materials" entry gives an empty list, so the lookup falls through to
     * Failure instead of crashing.
     */
    private fun materials(digest: JSONValue): List<JSONValue> =
        (digest["materials"] as? JSONValue.Arr)?.value ?: emptyList()

    /**
     * The same fallback applies to "logos": with no array, no treatmentId can match.
     */
    private fun logos(digest: JSONValue): List<JSONValue> =
        (digest["logos"] as? JSONValue.Arr)?.value ?: emptyList()

    /**
     * Returns the first part whose featureId matches, or null when nothing matches or the digest
     * has no parts array.
     */
    fun feature(digest: JSONValue, featureID: String): JSONValue? =
        (digest["parts"] as? JSONValue.Arr)?.value
            ?.firstOrNull { it["featureId"]?.stringValue == featureID }

    /**
     * The catalogue title of the first variant for the feature's part slot is preferred. Otherwise
     * the feature's own name goes through DisplayName.zh, with "部件" when the name is missing too.
     */
    private fun partName(feature: JSONValue, parts: List<PartVariant>): String =
        feature["part"]?.stringValue?.let { slot ->
            parts.firstOrNull { it.part == slot }?.title
        } ?: DisplayName.zh(feature["name"]?.stringValue ?: "部件")

    /** A material key's display name; unknown keys are returned as they are. */
    private fun materialName(key: String): String = mapOf(
        "material.leather.pebbled" to "荔枝纹皮",
        "material.leather.smooth" to "光面皮",
        "material.fabric.woven" to "帆布",
        "material.fabric.lining-twill" to "斜纹里布",
        "material.metal.zinc-alloy" to "锌合金",
    )[key] ?: key
}
