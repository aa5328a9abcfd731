/*
 * Backend stand-in (stubs/), not part of the app: the design AI, as plain rules that compute each answer from the
 * request. It reads bag type, sizes, colour, parts, material, purpose, budget and difficulty from the words and
 * numbers of a text; reads outline and colours from photo pixels (Images.kt); and from these builds design-intent
 * proposals, part parameters, make-form fills, suggestions and conflict checks. Bag types come from data/bag-types.json.
 */
package stubs

import java.io.File
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class BagType(val key: String, val title: String, val words: List<String>, val recipe: JsonObject) {
    val body: JsonObject get() = recipe["body"].o!!
    val width: Double get() = body["width"].d!!
    val height: Double get() = body["height"].d!!
    val depth: Double get() = body["depth"].d!!
    val parts: List<String> get() = recipe["parts"].a.mapNotNull { it.s }
}

val PART_TITLES = linkedMapOf(
    "top-handles" to "双提手", "single-handle" to "单根提带", "shoulder-strap" to "可拆肩带", "backpack-straps" to "双肩背带",
    "wrist-strap" to "腕带", "waist-strap" to "腰带", "flap" to "翻盖", "top-zipper" to "包口拉链", "drawstring" to "抽绳",
    "front-pocket" to "前拉链袋", "logo" to "正面 Logo", "flap-button" to "翻盖扣",
)
val MATERIALS = linkedMapOf("pebbled-leather" to "荔枝纹皮", "smooth-leather" to "光面皮", "fabric" to "帆布")
private val CLOSURES = setOf("flap", "top-zipper", "drawstring")
private val STRAPS = setOf("shoulder-strap", "waist-strap")

/** The parts that must step aside when [part] is staged (the app's staging rules). */
fun conflictsOf(part: String): Set<String> = when (part) {
    "drawstring" -> CLOSURES - part
    in CLOSURES -> setOf("drawstring")
    in STRAPS -> STRAPS - part
    else -> emptySet()
}

fun Backend.loadBagTypes(): List<BagType> = runCatching {
    JSON.parseToJsonElement(File(dataDir, "bag-types.json").readText()).a.map {
        BagType(it["key"].s!!, it["title"].s!!, it["words"].a.mapNotNull { w -> w.s }, it["recipe"].o!!)
    }
}.getOrElse { log("data/bag-types.json unreadable: $it"); emptyList() }

/** What a sentence says about a bag. Sizes are millimetres. */
class Reading {
    var bagType: BagType? = null
    var width: Double? = null
    var height: Double? = null
    var depth: Double? = null
    var scale: Double? = null
    var colour: Int? = null
    val parts = LinkedHashSet<String>()
    val removed = LinkedHashSet<String>()
    var material: String? = null
    var purpose: String? = null
    var budget: Double? = null
    var difficulty: String? = null
    val said: Boolean get() = bagType != null || width != null || height != null || depth != null || colour != null || parts.isNotEmpty() ||
        removed.isNotEmpty() || material != null || purpose != null || budget != null || difficulty != null || scale != null
}

private const val NUM = "(\\d+(?:\\.\\d+)?)"
private const val UNIT = "(mm|毫米|cm|厘米|公分)?"
private val PART_WORDS = listOf(
    "双肩背带" to "backpack-straps", "前拉链袋" to "front-pocket", "腕带" to "wrist-strap", "腰带" to "waist-strap", "肩带" to "shoulder-strap",
    "斜挎" to "shoulder-strap", "背带" to "shoulder-strap", "strap" to "shoulder-strap", "单根提" to "single-handle", "单提" to "single-handle",
    "提手" to "top-handles", "手提" to "top-handles", "handle" to "top-handles", "翻盖扣" to "flap-button", "翻盖" to "flap", "flap" to "flap",
    "抽绳" to "drawstring", "drawstring" to "drawstring", "前袋" to "front-pocket", "口袋" to "front-pocket", "pocket" to "front-pocket",
    "拉链" to "top-zipper", "zip" to "top-zipper", "logo" to "logo", "标志" to "logo",
)
private val PURPOSES = listOf("通勤" to "通勤", "上班" to "通勤", "电脑" to "通勤", "旅行" to "旅行", "出差" to "旅行", "逛街" to "日常",
    "日常" to "日常", "约会" to "约会", "晚宴" to "约会", "派对" to "约会", "运动" to "运动", "健身" to "运动", "上学" to "上学", "学生" to "上学")

private fun mm(value: String, unit: String?): Double {
    val n = value.toDouble()
    return when (unit) { "mm", "毫米" -> n; "cm", "厘米", "公分" -> n * 10; else -> if (n <= 100) n * 10 else n }
}

fun Backend.read(text: String?, types: List<BagType> = bagTypes): Reading {
    val r = Reading()
    if (text.isNullOrBlank()) return r
    var t = text.lowercase()
    /** Finds [word] once, blanks it out (so "酒红" is not read again as "红"), and tells whether it was negated. */
    fun take(word: String): Boolean? {
        val at = t.indexOf(word.lowercase()).takeIf { it >= 0 } ?: return null
        val before = t.substring(maxOf(0, at - 3), at)
        t = t.substring(0, at) + " ".repeat(word.length) + t.substring(at + word.length)
        return listOf("不要", "去掉", "不用", "没有", "无", "别", "不加", "取消").any { before.endsWith(it) || before.contains(it) }
    }
    Regex("$NUM\\s*$UNIT\\s*[x×*乘]\\s*$NUM\\s*$UNIT(?:\\s*[x×*乘]\\s*$NUM\\s*$UNIT)?").find(t)?.let { m ->
        val g = m.groupValues
        val unit = listOf(g[6], g[4], g[2]).firstOrNull { it.isNotEmpty() }
        r.width = mm(g[1], g[2].ifEmpty { unit }); r.height = mm(g[3], g[4].ifEmpty { unit })
        if (g[5].isNotEmpty()) r.depth = mm(g[5], g[6].ifEmpty { unit })
        t = t.replaceRange(m.range, " ".repeat(m.value.length))
    }
    for ((words, set) in listOf<Pair<String, (Double) -> Unit>>(
        "宽度|宽|长度|(?<![加拉变延])长|width" to { v -> r.width = v }, "高度|高|height" to { v -> r.height = v },
        "厚度|厚|深度|深|侧宽|底宽|depth" to { v -> r.depth = v },
    )) Regex("(?:$words)\\s*[:：为是约到改成]*\\s*$NUM\\s*$UNIT").find(t)?.let { m ->
        set(mm(m.groupValues[1], m.groupValues[2].ifEmpty { null })); t = t.replaceRange(m.range, " ".repeat(m.value.length))
    }
    Regex("(?:预算|budget)\\s*[:：为是约]*\\s*$NUM|[¥￥]\\s*$NUM|$NUM\\s*(?:元|块|rmb)").find(t)?.let { m ->
        r.budget = m.groupValues.drop(1).first { it.isNotEmpty() }.toDouble(); t = t.replaceRange(m.range, " ".repeat(m.value.length))
    }
    Regex("#([0-9a-f]{6})").find(t)?.let { r.colour = it.groupValues[1].toInt(16); take(it.value) }
    types.flatMap { bt -> bt.words.map { it to bt } }.sortedByDescending { it.first.length }.forEach { (w, bt) -> if (r.bagType == null && take(w) == false) r.bagType = bt }
    PART_WORDS.forEach { (w, part) -> take(w)?.let { neg -> if (neg) r.removed += part else { r.parts -= conflictsOf(part); r.parts += part } } }
    if (r.colour == null) COLOURS.flatMap { c -> c.first.map { it to c.second } }.sortedByDescending { it.first.length }
        .forEach { (w, rgb) -> if (r.colour == null && take(w) == false) r.colour = rgb }
    r.material = when {
        take("荔枝") != null -> "pebbled-leather"
        listOf("光面", "漆皮", "牛皮", "真皮", "羊皮", "leather", "皮").any { take(it) == false } -> "smooth-leather"
        listOf("帆布", "尼龙", "棉", "canvas", "fabric", "布").any { take(it) == false } -> "fabric"
        else -> null
    }
    r.purpose = PURPOSES.firstOrNull { take(it.first) == false }?.second
    r.difficulty = when {
        listOf("简单", "新手", "入门", "容易", "easy").any { take(it) == false } -> "easy"
        listOf("进阶", "复杂", "挑战", "难", "advanced").any { take(it) == false } -> "advanced"
        listOf("中等", "一般", "medium").any { take(it) == false } -> "medium"
        else -> null
    }
    r.scale = when {
        listOf("迷你", "mini").any { take(it) == false } -> 0.7
        listOf("大号", "大容量", "能装", "大一点", "大包").any { take(it) == false } -> 1.15
        listOf("小号", "小巧", "小一点", "小包").any { take(it) == false } -> 0.85
        else -> null
    }
    return r
}

private fun n(x: Double) = (x / 5).roundToInt() * 5.0

/** A design-intent proposal: summary, editable items and the commands that build the bag. */
fun Backend.proposal(r: Reading, source: String, brief: Map<String, Any?>, templateKey: String?, colour: Int?, extra: Map<String, Any?> = emptyMap()): JsonObject {
    val types = bagTypes
    val type = types.firstOrNull { it.key == templateKey } ?: r.bagType ?: types.first()
    val scale = r.scale ?: 1.0
    val width = r.width ?: if (r.scale != null) n(type.width * scale) else null
    val height = r.height ?: if (r.scale != null) n(type.height * scale) else null
    val depth = r.depth ?: if (r.scale != null) n(type.depth * scale) else null
    val parts = LinkedHashSet(type.parts)
    r.parts.forEach { p -> parts -= conflictsOf(p); parts += p }
    parts -= r.removed
    val recipe = type.recipe.with(
        "body" to type.body.with("width" to (width ?: type.width), "height" to (height ?: type.height), "depth" to (depth ?: type.depth)),
        "parts" to parts.toList(),
        "partParameters" to type.recipe["partParameters"].o?.filterKeys { it in parts }?.takeIf { it.isNotEmpty() },
    )
    val hex = (colour ?: r.colour)?.let(::hex)
    fun command(id: String, kind: String, arguments: Map<String, Any?>) = obj(
        "commandId" to id, "kind" to kind, "arguments" to arguments, "sourceIntentId" to "int_$source",
        "confidence" to 0.8, "reversibility" to "structural", "validationRequirements" to emptyList<Any>(), "executable" to true,
    )
    val commands = mutableListOf(command("cmd_base", "ApplyBaseTemplate", mapOf(
        "templateKey" to type.key, "recipe" to recipe, "parts" to parts.toList(), "exteriorColor" to hex,
        "exteriorAppearance" to r.material?.let { mapOf("material" to it) },
    )))
    val items = mutableListOf(obj("itemId" to "itm_type", "title" to "包型：${type.title}", "commandId" to "cmd_base",
        "edit" to obj("kind" to "template", "path" to "templateKey", "label" to "包型", "value" to type.key,
            "options" to types.map { obj("value" to it.key, "label" to it.title) })))
    for ((key, label, value, range) in listOf(Quad("width", "宽度", width, 80.0 to 850.0), Quad("height", "高度", height, 60.0 to 700.0))) {
        if (value == null) continue
        commands += command("cmd_shape_$key", "SetParameter", mapOf("parameterKey" to key, "value" to value))
        items += obj("itemId" to "itm_$key", "title" to "$label ${value.toInt()} mm", "commandId" to "cmd_shape_$key", "selected" to true,
            "edit" to obj("kind" to "number", "path" to "value", "label" to label, "value" to value, "unit" to "mm", "minimum" to range.first, "maximum" to range.second))
    }
    r.material?.let { m ->
        items += obj("itemId" to "itm_material", "title" to "材质：${MATERIALS[m]}", "commandId" to "cmd_base",
            "edit" to obj("kind" to "choice", "path" to "exteriorAppearance.material", "label" to "材质", "value" to m,
                "options" to MATERIALS.map { (k, v) -> obj("value" to k, "label" to v) }))
    }
    parts.forEach { p -> items += obj("itemId" to "itm_part_$p", "title" to "部件：${PART_TITLES[p] ?: p}", "commandId" to "cmd_base", "featureKey" to "part:$p", "selected" to true) }
    if (hex != null) items += obj("itemId" to "itm_color", "title" to "外观颜色：${colourName(rgbOf(hex)!!)}", "commandId" to "cmd_base",
        "featureKey" to "color:exterior", "selected" to true, "edit" to obj("kind" to "color", "path" to "exteriorColor", "label" to "外观颜色", "value" to hex))
    val size = "${(width ?: type.width).toInt()}×${(height ?: type.height).toInt()}×${(depth ?: type.depth).toInt()} mm"
    val summary = listOfNotNull(r.purpose, hex?.let { colourName(rgbOf(it)!!) }, MATERIALS[r.material], type.title).joinToString("") + " · " + size
    val wire = obj("proposalId" to shortId("prp"), "summary" to summary, "items" to items, "commands" to commands)
    return obj("brief" to obj("briefId" to shortId("brf"), "source" to source, "bagType" to obj("key" to type.key, "title" to type.title),
        "sizesMm" to obj("width" to width, "height" to height, "depth" to depth), "exteriorColor" to hex, "parts" to parts.toList(),
        "material" to r.material, "purpose" to r.purpose, *brief.toList().toTypedArray()),
        "proposal" to wire.with(*extra.toList().toTypedArray()), "commands" to commands)
}

private data class Quad(val key: String, val label: String, val value: Double?, val range: Pair<Double, Double>)

/** Bag type from an outline: a dipped top, the height per width, and a narrower top. */
fun Backend.typeOfShape(l: Look): BagType? {
    val key = when {
        l.dip > 0.12 -> if (l.aspect < 0.7) "crescent" else "hobo"
        l.aspect > 1.25 -> "backpack"
        l.aspect > 1.0 -> "bucket"
        l.aspect < 0.45 -> if (l.above > 0.3) "baguette" else "clutch"
        l.taper < 0.85 -> "trapezoid-tote"
        else -> "tote"
    }
    return bagTypes.firstOrNull { it.key == key }
}

/** Parts seen in the outline: thin structures above the body are handles (short) or a strap (long). */
fun partsOfShape(l: Look): List<Pair<String, Double>> = when {
    l.above > 0.45 -> listOf("shoulder-strap" to (0.6 + l.above / 2).coerceAtMost(0.95))
    l.above > 0.08 -> listOf("top-handles" to (0.6 + l.above).coerceAtMost(0.95))
    else -> emptyList()
}

fun Backend.designFromText(input: JsonObject): JsonElement {
    val text = input["text"].s?.trim().orEmpty()
    if (text.isEmpty()) throw JobFailure("TEXT_EMPTY", "请先描述想做的包")
    val r = read(text)
    if (!r.said) throw JobFailure("NOT_UNDERSTOOD", "没听出具体要求，试试说包型、尺寸或颜色")
    return proposal(r, "text", mapOf("text" to text), input["templateKey"].s, null)
}

fun Backend.designFromPhotos(input: JsonObject): JsonElement {
    val photos = (listOfNotNull(input["image"].s) + input["images"].a.mapNotNull { it.s }).map { decodeImage(base64(it)) }
    if (photos.isEmpty() || photos.size > 4) throw JobFailure("PHOTO_COUNT", "需要 1–4 张照片")
    if (photos.any { it == null }) throw JobFailure("PHOTO_UNREADABLE", "照片无法读取")
    val looks = photos.map { look(it!!) }
    val front = looks[0]
    val r = read(input["note"].s)
    val type = bagTypes.firstOrNull { it.key == input["templateKey"].s } ?: r.bagType ?: typeOfShape(front) ?: bagTypes.first()
    if (r.width == null) r.width = n(type.width * (r.scale ?: 1.0))
    if (r.height == null) r.height = n((r.width!! * front.aspect).coerceIn(60.0, 700.0))
    val seen = partsOfShape(front)
    seen.forEach { (p, _) -> if (p !in r.removed) { r.parts -= conflictsOf(p); r.parts += p } }
    // Parts the user keeps in the personal library, compared with the photo by colour.
    val library = input["partLibrary"].a
    val refs = input["partReferenceImages"].o
    val matches = library.mapNotNull { v ->
        val key = v["key"].s ?: return@mapNotNull null
        val ref = decodeImage(base64(refs?.get("$key.reference").s ?: refs?.get(key).s)) ?: return@mapNotNull null
        val confidence = (similarity(front, look(ref)) * 100).roundToInt() / 100.0
        val part = v["part"].s ?: return@mapNotNull null
        Triple(v, part, confidence)
    }.filter { it.second in r.parts || it.second in type.parts }.groupBy { it.second }.values.map { group -> group.maxBy { it.third } }
        .filter { it.third >= 0.55 }
    val recognition = obj("threshold" to 0.55,
        "matches" to matches.map { (v, _, conf) -> obj("key" to v["key"], "title" to v["title"], "part" to v["part"], "source" to (v["source"].s ?: "personal"),
            "featureKey" to v["featureKey"], "description" to (v["description"].s ?: ""), "parameters" to (v["parameters"].o ?: obj()), "confidence" to conf) },
        "unrecognized" to seen.filter { (p, _) -> matches.none { it.second == p } }.map { (p, conf) ->
            obj("part" to p, "title" to (PART_TITLES[p] ?: p), "observed" to "包身上方有${if (p == "shoulder-strap") "长" else "短"}的细条结构",
                "confidence" to (conf * 100).roundToInt() / 100.0, "reason" to "我的部件里没有颜色相近的款式") })
    val texture = looks.mapIndexedNotNull { i, l -> textureSample(l, i, r.width!!) }.maxByOrNull { it["confidence"].d ?: 0.0 }
    val observed = looks.mapIndexed { i, l -> obj("image" to i, "mainColor" to hex(l.main), "aspect" to (l.aspect * 100).roundToInt() / 100.0,
        "topDip" to (l.dip * 100).roundToInt() / 100.0, "taper" to (l.taper * 100).roundToInt() / 100.0) }
    return proposal(r, "photo", mapOf("note" to input["note"].s, "observed" to observed), input["templateKey"].s ?: type.key,
        r.colour ?: front.main, mapOf("partRecognition" to recognition, "photoTextureSample" to texture))
}

fun Backend.partFromPhoto(input: JsonObject): JsonElement {
    val part = input["part"].s ?: throw JobFailure("PART_MISSING", "缺少部件类型")
    val l = look(decodeImage(base64(input["image"].s)) ?: throw JobFailure("PHOTO_UNREADABLE", "照片无法读取"))
    val note = read(input["note"].s)
    val aspect = l.box.height.toDouble() / l.box.width
    val thin = minOf(l.box.width, l.box.height).toDouble() / maxOf(l.box.width, l.box.height)
    val corner = (0 until l.box.width / 6).sumOf { x -> (0 until l.box.height / 6).count { y -> l.fg(l.box.x + x, l.box.y + l.box.height - 1 - y) } }
        .toDouble() / maxOf(1, (l.box.width / 6) * (l.box.height / 6))
    val fill = (l.box.x until l.box.x + l.box.width).sumOf { x -> (l.box.y until l.box.y + l.box.height).count { y -> l.fg(x, y) } }.toDouble() / (l.box.width * l.box.height)
    fun r(x: Double) = x.roundToInt().toDouble()
    val parameters: Map<String, Any> = when (part) {
        "top-handles", "single-handle", "wrist-strap" -> mapOf("handleDrop" to r((120 + 160 * aspect).coerceIn(100.0, 300.0)), "handleWidth" to r((thin * 120).coerceIn(12.0, 40.0)))
        "shoulder-strap", "waist-strap", "backpack-straps" -> {
            val (lo, hi) = mapOf("waist-strap" to (700.0 to 1100.0), "backpack-straps" to (600.0 to 900.0))[part] ?: (900.0 to 1300.0)
            mapOf("strapWidth" to r((thin * 250).coerceIn(15.0, 50.0)), "strapMinLength" to lo, "strapMaxLength" to hi)
        }
        "front-pocket" -> mapOf("width" to 180.0, "height" to r((180 * aspect).coerceIn(60.0, 250.0)))
        "logo" -> mapOf("width" to 60.0, "height" to r((60 * aspect).coerceIn(15.0, 120.0)))
        "flap" -> mapOf("coverage" to (aspect.coerceIn(0.3, 0.9) * 100).roundToInt() / 100.0, "roundness" to ((1 - corner).coerceIn(0.0, 0.5) * 100).roundToInt() / 100.0)
        "flap-button" -> mapOf("button" to if (input["note"].s?.contains("磁") == true) "magnet" else "snap",
            "buttonShape" to listOf(0.785 to "round", 1.0 to "rectangle", 0.45 to "star", 0.68 to "heart").minBy { kotlin.math.abs(it.first - fill) }.second,
            "buttonWidth" to 14.0, "buttonHeight" to r((14 * aspect).coerceIn(8.0, 30.0)))
        else -> emptyMap()
    }
    val colour = note.colour ?: l.main
    val title = colourName(colour) + (PART_TITLES[part] ?: part)
    return obj("title" to title, "description" to "照片里的部件主色为${colourName(colour)}（${hex(colour)}），外形高宽比 ${"%.2f".format(aspect)}".take(200),
        "parameters" to parameters, "confidence" to ((0.4 + l.contrast * 1.5).coerceIn(0.3, 0.95) * 100).roundToInt() / 100.0)
}

// ----- the make form -----

fun formOf(e: JsonElement?): MutableMap<String, JsonElement> = LinkedHashMap(e.o ?: JsonObject(emptyMap()))

/** The form's conflicts, each with the fields involved and a fix where one is clear. */
fun Backend.formConflicts(form: Map<String, JsonElement>): List<JsonObject> {
    val out = mutableListOf<JsonObject>()
    val parts = form["parts"].a.mapNotNull { it.s }
    val type = bagTypes.firstOrNull { it.key == form["templateKey"].s }
    if ("drawstring" in parts && parts.any { it == "flap" || it == "top-zipper" })
        out += obj("code" to "CLOSURE_CONFLICT", "message" to "抽绳不能和翻盖或包口拉链一起做包口", "fields" to listOf("parts"),
            "fix" to obj("parts" to parts - "drawstring"), "fixLabel" to "去掉抽绳")
    if ("shoulder-strap" in parts && "waist-strap" in parts)
        out += obj("code" to "STRAP_CONFLICT", "message" to "肩带和腰带只能选一条", "fields" to listOf("parts"), "fix" to obj("parts" to parts - "waist-strap"), "fixLabel" to "只留肩带")
    for ((field, range) in listOf("widthMm" to 80.0..850.0, "heightMm" to 60.0..700.0, "depthMm" to 20.0..400.0)) {
        val v = form[field].d ?: continue
        if (v !in range) out += obj("code" to "SIZE_OUT_OF_RANGE", "message" to "${if (field == "depthMm") "厚度" else if (field == "widthMm") "宽度" else "高度"} ${v.toInt()} mm 超出可做范围（${range.start.toInt()}–${range.endInclusive.toInt()} mm）",
            "fields" to listOf(field), "fix" to obj(field to v.coerceIn(range)), "fixLabel" to "改成 ${v.coerceIn(range).toInt()} mm")
    }
    val w = form["widthMm"].d; val h = form["heightMm"].d
    if (type != null && w != null && h != null && w in 80.0..850.0) {
        val ratio = type.height / type.width
        if (h / w > ratio * 1.6 || h / w < ratio / 1.6) {
            val fixed = n(w * ratio)
            out += obj("code" to "SIZE_SHAPE_MISMATCH", "message" to "按${type.title}的比例，宽 ${w.toInt()} mm 时高度约 ${fixed.toInt()} mm 更合适",
                "fields" to listOf("widthMm", "heightMm"), "fix" to obj("heightMm" to fixed), "fixLabel" to "高度改成 ${fixed.toInt()} mm")
        }
    }
    if (form["difficulty"].s == "easy" && (parts.size >= 4 || form["material"].s == "pebbled-leather"))
        out += obj("code" to "DIFFICULTY_MISMATCH", "message" to "${parts.size} 个部件${if (form["material"].s == "pebbled-leather") "和荔枝纹皮" else ""}对新手偏难",
            "fields" to listOf("difficulty", "parts"), "fix" to obj("difficulty" to "medium"), "fixLabel" to "难度改成中等")
    val budget = form["budget"].d
    if (budget != null) {
        val cost = cost(form, type)
        if (budget < cost) out += obj("code" to "BUDGET_LOW", "message" to "按现在的尺寸、材质和部件，材料约 ${cost.toInt()} 元，超出预算 ${budget.toInt()} 元",
            "fields" to listOf("budget", "material"),
            "fix" to if (form["material"].s != "fabric") obj("material" to "fabric") else obj("budget" to ceil(cost / 10) * 10),
            "fixLabel" to if (form["material"].s != "fabric") "换成帆布" else "预算改成 ${(ceil(cost / 10) * 10).toInt()} 元")
    }
    return out
}

/** Material cost in yuan: the body's outer area times a price per cm² of the material, plus each part's hardware. */
fun cost(form: Map<String, JsonElement>, type: BagType?): Double {
    val w = (form["widthMm"].d ?: type?.width ?: 300.0) / 10; val h = (form["heightMm"].d ?: type?.height ?: 250.0) / 10
    val d = (form["depthMm"].d ?: type?.depth ?: 100.0) / 10
    val price = mapOf("fabric" to 0.02, "smooth-leather" to 0.12, "pebbled-leather" to 0.15)[form["material"].s] ?: 0.08
    val parts = form["parts"].a.size.takeIf { form["parts"] != null } ?: type?.parts?.size ?: 2
    return (2 * w * h + 2 * (w + h) * d) * price + parts * 15
}

fun Backend.fillForm(input: JsonObject): JsonElement {
    val text = input["text"].s?.trim().orEmpty()
    val before = formOf(input["form"])
    val form = LinkedHashMap(before)
    val r = read(text)
    r.bagType?.let { if (form["templateKey"].s != it.key) { form["templateKey"] = j(it.key); form.remove("parts") } }
    val type = bagTypes.firstOrNull { it.key == form["templateKey"].s }
    r.scale?.let { s -> type?.let { t -> form["widthMm"] = j(n(t.width * s)); form["heightMm"] = j(n(t.height * s)); form["depthMm"] = j(n(t.depth * s)) } }
    r.width?.let { form["widthMm"] = j(it) }; r.height?.let { form["heightMm"] = j(it) }; r.depth?.let { form["depthMm"] = j(it) }
    r.material?.let { form["material"] = j(it) }
    r.colour?.let { form["color"] = j(hex(it)) }
    if (r.parts.isNotEmpty() || r.removed.isNotEmpty()) {
        val parts = LinkedHashSet(form["parts"]?.a?.mapNotNull { it.s } ?: type?.parts.orEmpty())
        parts += r.parts; parts -= r.removed
        form["parts"] = j(parts.filter { it in PART_TITLES && it != "flap-button" })
    }
    r.budget?.let { form["budget"] = j(it) }
    r.difficulty?.let { form["difficulty"] = j(it) }
    r.purpose?.let { form["purpose"] = j(it) }
    val filled = form.keys.filter { form[it] != before[it] }
    return obj("form" to form, "filled" to filled, "conflicts" to formConflicts(form))
}

fun Backend.suggest(input: JsonObject): JsonElement {
    val field = input["field"].s ?: throw JobFailure("FIELD_MISSING", "缺少字段")
    val form = formOf(input["form"])
    val type = bagTypes.firstOrNull { it.key == form["templateKey"].s }
    fun c(value: Any?, label: String, reason: String?) = obj("value" to value, "label" to label, "reason" to reason)
    val candidates: List<JsonObject> = when (field) {
        "templateKey" -> {
            val w = form["widthMm"].d; val h = form["heightMm"].d
            val purpose = form["purpose"].s.orEmpty()
            bagTypes.sortedBy { t ->
                (if (w != null && h != null) kotlin.math.abs(h / w - t.height / t.width) else 0.0) -
                    (if (t.words.any { purpose.isNotEmpty() && it in purpose } || (purpose == "通勤" && t.key in setOf("tote", "messenger", "backpack")) ||
                        (purpose == "约会" && t.key in setOf("clutch", "baguette", "crescent")) || (purpose == "旅行" && t.key in setOf("boston", "barrel", "backpack"))) 1.0 else 0.0) -
                    form["parts"].a.count { it.s in t.parts } * 0.2
            }.take(3).map { t -> c(t.key, t.title, "标准尺寸 ${t.width.toInt()}×${t.height.toInt()}×${t.depth.toInt()} mm") }
        }
        "widthMm", "heightMm", "depthMm" -> {
            val base = when (field) { "widthMm" -> type?.width; "heightMm" -> type?.height; else -> type?.depth } ?: form[field].d ?: 300.0
            listOf("小号" to 0.85, "标准" to 1.0, "大号" to 1.15).map { (name, s) -> c(n(base * s), "$name ${n(base * s).toInt()} mm", type?.let { "${it.title}的${name}比例" }) }
        }
        "material" -> {
            val budget = form["budget"].d
            MATERIALS.keys.sortedBy { m -> budget?.let { b -> if (cost(form + ("material" to j(m)), type) <= b) 0 else 1 } ?: 0 }.map { m ->
                c(m, MATERIALS[m]!!, "材料约 ${cost(form + ("material" to j(m)), type).toInt()} 元")
            }
        }
        "color" -> {
            val current = rgbOf(form["color"].s)
            val palette = if (current != null) listOf(mix(current, if (luminance(current) < 80) 0xFFFFFF else 0x000000, 0.35), mix(current, 0xFFFFFF, 0.6),
                mix(0xFFFFFF - current, 0xA0642C, 0.5))
            else when (form["material"].s) { "fabric" -> listOf(0xC3B091, 0x1F2A44, 0x3E6B48); else -> listOf(0xA0642C, 0x1A1A1A, 0x6D1A2A) }
            palette.map { rgb -> c(hex(rgb), colourName(rgb), if (current != null) "和${colourName(current)}相配" else "${MATERIALS[form["material"].s] ?: "皮料"}的常用色") }
        }
        "parts" -> {
            val base = type?.parts ?: listOf("top-handles")
            listOf(base, base + "front-pocket", (base + "top-zipper").filterNot { it == "drawstring" }).distinct()
                .map { p -> c(p, p.joinToString("、") { PART_TITLES[it] ?: it }, "${p.size} 个部件") }
        }
        "budget" -> MATERIALS.keys.map { m -> val v = ceil(cost(form + ("material" to j(m)), type) / 10) * 10; c(v, "${v.toInt()} 元", "用${MATERIALS[m]}大约够") }
        "difficulty" -> {
            val fit = fitDifficulty(form, type)
            (listOf(fit) + DIFFICULTIES.keys.filter { it != fit }).map { d -> c(d, DIFFICULTIES[d]!!, if (d == fit) "按部件数估计" else null) }
        }
        "purpose" -> listOf("通勤", "日常", "旅行", "约会").sortedBy { p -> if (type?.let { t -> p == "通勤" && t.width >= 300 } == true) 0 else 1 }.map { c(it, it, null) }
        else -> throw JobFailure("FIELD_UNKNOWN", "不认识的字段 $field")
    }
    return obj("field" to field, "candidates" to candidates)
}

private val DIFFICULTIES = linkedMapOf("easy" to "简单", "medium" to "中等", "advanced" to "进阶")

private fun fitDifficulty(form: Map<String, JsonElement>, type: BagType?): String {
    val count = form["parts"]?.a?.size ?: type?.parts?.size ?: 2
    return if (count <= 2) "easy" else if (count <= 4) "medium" else "advanced"
}

internal fun Backend.aiRoutes() = router.run {
    on("GET", "v1/design-intent/bag-types") { c ->
        install(c)
        ok(j(bagTypes.map { obj("key" to it.key, "title" to it.title, "recipe" to it.recipe) }))
    }
    val quota = "ai-requests-per-day" to "AI_DAILY_QUOTA_EXCEEDED"
    on("POST", "v1/design-intent/jobs/text") { c -> submitJob(c, Caller(install(c), null), "design.text", quota, { designFromText(it.input) }) }
    on("POST", "v1/design-intent/jobs/photo") { c -> submitJob(c, Caller(install(c), null), "design.photo", quota, { designFromPhotos(it.input) }) }
    on("POST", "v1/design-intent/jobs/part-photo") { c -> submitJob(c, Caller(install(c), null), "design.part-photo", quota, { partFromPhoto(it.input) }) }
    on("POST", "v1/assistant/form/jobs/fill") { c -> submitJob(c, Caller(install(c), null), "form.fill", quota, { fillForm(it.input) }) }
    on("POST", "v1/assistant/form/jobs/suggest") { c -> submitJob(c, Caller(install(c), null), "form.suggest", quota, { suggest(it.input) }) }
    on("POST", "v1/assistant/form/check") { c ->
        install(c)
        val form = formOf(c.json["form"])
        ok(obj("form" to form, "conflicts" to formConflicts(form)))
    }
}
