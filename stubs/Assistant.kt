/*
 * Backend stand-in (stubs/), not part of the app: the AI assistant and the project review, as plain rules. A turn
 * reads the user's words against the project digest and answers with text or with tool calls for the app to run
 * (WAITING_CLIENT); the results it gets back decide the closing text. The review derives highlights, improvements
 * with fixes, and what the previous review's points became, from the digest, the make summary and the view images.
 */
package stubs

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class AssistantSession(val id: String, val owner: String, val projectId: String) { val messages = mutableListOf<JsonObject>() }

class Turn(val id: String, val session: AssistantSession, val text: String) {
    var status = "RUNNING"
    val segments = mutableListOf<JsonObject>()
    var pending: List<JsonObject>? = null
    var digest: JsonElement? = null
    var error: JsonObject? = null
    val finished: Boolean get() = status in listOf("SUCCEEDED", "FAILED", "CANCELLED")
    fun json() = obj("turnId" to id, "sessionId" to session.id, "status" to status, "segments" to segments, "pending" to pending,
        "rounds" to segments.size, "error" to error)
}

private val VIEWS = linkedMapOf("正面" to "front", "背面" to "back", "左侧" to "left", "侧面" to "left", "右侧" to "right", "斜侧" to "threeQuarterFrontLeft")
private val IMAGE_KINDS = linkedMapOf("模特" to "model", "上身" to "model", "营销" to "marketing", "海报" to "marketing", "生活" to "lifestyle", "场景" to "lifestyle", "商品图" to "product")
private const val CLASSICS = "焦糖,藏青,酒红,墨绿,米白"

private fun has(text: String, vararg words: String) = words.any { text.contains(it, ignoreCase = true) }
private fun mmRound(x: Double) = ((x / 5).roundToInt() * 5).toDouble()

/** A tool call the app runs: `confirm` ones are edits shown on a card. */
private fun call(name: String, confirm: Boolean, arguments: Map<String, Any?> = emptyMap(), selfCheck: Boolean? = null) =
    obj("id" to shortId("call"), "name" to name, "confirm" to confirm, "arguments" to arguments, "selfCheck" to selfCheck)

private fun parts(d: JsonElement?) = d["parts"].a
private fun part(d: JsonElement?, kind: String) = parts(d).firstOrNull { it["part"].s == kind }
private fun exterior(d: JsonElement?) = d["materials"].a.firstOrNull { it["role"].s?.startsWith("exterior") == true } ?: d["materials"].a.firstOrNull()

/** The edits the words ask for, checked against the digest; the second value says what the plan is. */
private fun Backend.edits(text: String, d: JsonElement?): Pair<List<JsonObject>, String> {
    val out = mutableListOf<JsonObject>()
    val notes = mutableListOf<String>()
    val r = read(text)
    val body = d["body"]
    // Sizes: an absolute "改成 30cm", a stated amount, or "一点" (10 %) in the direction the words point.
    val dims = listOf(Triple("heightMm", "高", "高度"), Triple("widthMm", "宽", "宽度"), Triple("depthMm", "厚|深|侧宽", "厚度"))
    val sizes = LinkedHashMap<String, Double>()
    for ((key, words, label) in dims) {
        if (!Regex(words).containsMatchIn(text)) continue
        val now = body[key].d ?: continue
        val absolute = Regex("(?:$words)[度]?\\s*(?:改成|改到|设为|到|为)\\s*(\\d+(?:\\.\\d+)?)\\s*(mm|毫米|cm|厘米|公分)?").find(text)
        val amount = Regex("(\\d+(?:\\.\\d+)?)\\s*(mm|毫米|cm|厘米|公分)").find(text)
        val down = has(text, "减", "短", "矮", "窄", "薄", "缩", "小一", "低")
        val target = when {
            absolute != null -> absolute.groupValues[1].toDouble() * (if (absolute.groupValues[2] in listOf("cm", "厘米", "公分") || (absolute.groupValues[2].isEmpty() && absolute.groupValues[1].toDouble() <= 100)) 10 else 1)
            amount != null -> now + (if (down) -1 else 1) * amount.groupValues[1].toDouble() * (if (amount.groupValues[2] in listOf("mm", "毫米")) 1 else 10)
            has(text, "加", "长", "高", "大", "宽", "增", "厚", "深") || down -> mmRound(now * (if (has(text, "很多", "不少", "明显")) 0.2 else 0.1).let { if (down) 1 - it else 1 + it })
            else -> continue
        }
        sizes[key] = target.coerceIn(40.0, 850.0)
        notes += "$label ${now.toInt()} → ${sizes[key]!!.toInt()} mm"
    }
    if (sizes.isNotEmpty()) out += call("set_dimensions", true, sizes, selfCheck = true)
    // Material and colour of the body.
    val ext = exterior(d)
    if (ext != null && has(text, "材质", "皮料", "面料", "帆布", "荔枝", "换成皮", "换成布")) {
        val family = if (has(text, "布", "帆布")) "fabric" else if (has(text, "皮")) "leather" else null
        val key = d["materials"].a.filter { it["family"].s != "metal" && it["definitionKey"].s != ext["definitionKey"].s && (family == null || it["family"].s == family) }
            .firstNotNullOfOrNull { it["definitionKey"].s }
        if (key != null) { out += call("apply_material", true, mapOf("role" to ext["role"].s, "materialKey" to key), selfCheck = true); notes += "包身材质换成" + (d["materials"].a.firstOrNull { it["definitionKey"].s == key }?.get("family").s?.let { mapOf("fabric" to "布料", "leather" to "皮料")[it] } ?: key) }
    }
    if (ext != null && (r.colour != null || has(text, "颜色", "换色", "换个色", "配色"))) {
        val current = rgbOf(ext["color"].s) ?: 0x808080
        val colour = r.colour ?: COLOURS.filter { it.first[0] in CLASSICS }.maxBy { distance(it.second, current) }.second
        out += call("apply_material", true, mapOf("role" to ext["role"].s, "color" to hex(colour)), selfCheck = true)
        notes += "包身颜色 ${colourName(current)} → ${colourName(colour)}"
    }
    // Parts: remove, add, or adjust one already there.
    val removing = has(text, "去掉", "删除", "不要", "拿掉", "删掉")
    for (p in (r.parts + r.removed).distinct()) {
        val present = part(d, p)
        when {
            (removing || p in r.removed) && present != null -> { out += call("remove_component", true, mapOf("featureId" to present["featureId"].s)); notes += "去掉${PART_TITLES[p]}" }
            p == "shoulder-strap" && present != null -> {
                val params = present["parameters"]
                val change = if (has(text, "长", "短")) "strapMaxLength" to ((params["strapMaxLength"].d ?: 1200.0) + if (has(text, "短")) -100 else 100)
                else "strapWidth" to ((params["strapWidth"].d ?: 25.0) + if (has(text, "窄", "细")) -5 else 5)
                out += call("set_part_parameter", true, mapOf("featureId" to present["featureId"].s, "parameters" to mapOf(change.first to change.second)))
                notes += "肩带 ${change.first} → ${change.second.toInt()} mm"
            }
            p == "top-handles" && present != null && has(text, "长", "短") -> {
                val drop = (present["parameters"]["handleDrop"].d ?: 200.0) + if (has(text, "短")) -20 else 20
                out += call("set_part_parameter", true, mapOf("featureId" to present["featureId"].s, "parameters" to mapOf("handleDrop" to drop)))
                notes += "提手垂高 → ${drop.toInt()} mm"
            }
            p == "logo" && removing -> d["logos"].a.firstOrNull()?.let { out += call("remove_logo", true, mapOf("treatmentId" to it["treatmentId"].s)); notes += "去掉 Logo" }
            p == "logo" -> { out += call("place_logo", true, mapOf("region" to if (has(text, "背面")) "back" else "front", "widthMm" to mmRound((body["widthMm"].d ?: 300.0) * 0.2))); notes += "放 Logo" }
            present == null && !removing -> { out += call("add_component", true, mapOf("part" to p)); notes += "加${PART_TITLES[p] ?: p}" }
            present != null -> notes += "${PART_TITLES[p]}已经有了"
        }
    }
    return out to notes.joinToString("；")
}

/** The next step of a turn: tool calls to run (WAITING_CLIENT) or the answer (SUCCEEDED). */
private fun Backend.plan(t: Turn) {
    val text = t.text
    val d = t.digest
    val round = t.segments.size + 1
    fun wait(say: String, calls: List<JsonObject>) {
        t.pending = calls
        t.segments += obj("round" to round, "text" to say, "tools" to calls.map { obj("id" to it["id"], "name" to it["name"], "status" to "pending",
            "arguments" to it["arguments"], "executor" to "client", "confirm" to it["confirm"]) })
        t.status = "WAITING_CLIENT"
    }
    val bagType = bagTypes.firstOrNull { bt -> bt.words.any { text.contains(it, true) } }
    when {
        has(text, "新建", "再做一个", "新做", "创建", "做一个") && bagType != null ->
            return wait("给你新建一个${bagType.title}项目。", listOf(call("create_project", true, mapOf("templateKey" to bagType.key, "recipe" to bagType.recipe, "title" to bagType.title, "name" to bagType.title))))
        has(text, "出图", "效果图", "生成图", "商品图", "营销", "模特", "生活照") ->
            return wait("用当前设计生成一张${IMAGE_KINDS.entries.firstOrNull { text.contains(it.key) }?.let { "「${it.key}」" } ?: "商品"}图。",
                listOf(call("generate_image", true, mapOf("kind" to (IMAGE_KINDS.entries.firstOrNull { text.contains(it.key) }?.value ?: "product"), "scene" to text.take(80)))))
    }
    if (d == null) return wait("先读一下你现在的设计。", listOf(call("get_project", false)))
    val (edits, plan) = edits(text, d)
    if (edits.isNotEmpty()) return wait("按你说的：$plan。确认后我来改。", edits)
    if (plan.isNotEmpty()) return finish(t, "$plan。")
    val info = buildList {
        if (has(text, "看看", "评审", "建议", "怎么改", "检查", "review")) add(call("review_project", false))
        if (has(text, "用料", "清单", "材料", "成本", "多少钱", "多久", "工时")) add(call("get_bom", false))
        if (has(text, "选中", "这个部件", "这里")) add(call("get_selection", false))
        if (has(text, "纸样", "版型", "打印")) add(call("export_pattern_pdf", false))
        if (has(text, "爆炸", "拆开", "分解")) add(call("set_explode", false, mapOf("amount" to 0.6)))
        if (has(text, "合上", "收起")) add(call("set_explode", false, mapOf("amount" to 0.0)))
        VIEWS.entries.firstOrNull { text.contains(it.key) && has(text, "看", "视角", "转") }?.let { add(call("set_camera", false, mapOf("view" to it.value))) }
        if (has(text, "截图", "效果", "拍一张")) add(call("snapshot", false, mapOf("view" to "threeQuarterFrontLeft")))
    }
    if (info.isNotEmpty()) return wait("我来看一下。", info)
    finish(t, describe(d) + "可以说「高度加长一点」「包口加个拉链」「帮我看看还能怎么改」。")
}

private fun Backend.describe(d: JsonElement?): String {
    val body = d["body"]
    val type = bagTypes.firstOrNull { it.key == d["bagType"]["category"].s || it.key == d["bagType"]["templateKey"].s }?.title ?: "包"
    val names = parts(d).mapNotNull { p -> PART_TITLES[p["part"].s] ?: p["name"].s }
    val ext = exterior(d)
    return "这是一个$type，${body["widthMm"].d?.toInt()}×${body["heightMm"].d?.toInt()}×${body["depthMm"].d?.toInt()} mm，" +
        (if (names.isEmpty()) "还没有部件" else "有 ${names.size} 个部件（${names.joinToString("、")}）") +
        (ext?.let { "，包身是${rgbOf(it["color"].s)?.let(::colourName) ?: ""}${it["materialName"].s?.let { n -> "（$n）" } ?: ""}" } ?: "") + "。"
}

private fun Backend.finish(t: Turn, text: String) {
    t.pending = null
    t.segments += obj("round" to t.segments.size + 1, "text" to text, "tools" to emptyList<Any>())
    t.status = "SUCCEEDED"
    t.session.messages += obj("role" to "assistant", "text" to t.segments.joinToString("\n") { it["text"].s.orEmpty() }.trim(), "turnId" to t.id)
}

/** The closing words for a round of tool results. */
private fun Backend.conclude(t: Turn, results: List<Triple<JsonObject, JsonElement, List<ByteArray>>>): String = results.joinToString("") { (c, r, images) ->
    val status = r["status"].s
    val seen = images.firstNotNullOfOrNull { decodeImage(it) }?.let { look(it) }
    val check = seen?.let { l ->
        val target = rgbOf(c["arguments"]["color"].s)
        "截图里包身主色是${colourName(l.main)}" + (target?.let { if (distance(it, l.main) < 60) "，和目标色一致" else "，和目标色${colourName(it)}还有差别" } ?: "") + "。"
    }.orEmpty()
    when {
        status == "user_declined" -> "好的，这次先不改。"
        status == "failed" -> "没改成：${r["error"].s ?: "未知原因"}。"
        status == "submitted" -> "出图任务已提交，完成后在「AI 出图」里查看。"
        status == "applied" -> "已改好：${r["changes"].a.mapNotNull { it.s }.joinToString("；").ifEmpty { c["name"].s.orEmpty() }}。$check"
        c["name"].s == "review_project" -> "评审：${r["summary"].s.orEmpty()}" + (r["improvements"].a.firstOrNull()?.let { "最值得先改：${it["text"].s}。" } ?: "")
        c["name"].s == "get_bom" -> "大约需要 ${r["estimatedMinutes"].d?.toInt() ?: "?"} 分钟，${r["patternPieces"].d?.toInt() ?: "?"} 片纸样；材料：" +
            r["materials"].a.joinToString("、") { "${it["name"].s}${it["amount"].d?.let { a -> " $a${it["unit"].s.orEmpty()}" } ?: ""}" } + "。"
        c["name"].s == "get_selection" -> r["selection"]["name"].s?.let { "你选中的是「$it」。" } ?: "现在没有选中部件，先在画布上点一下。"
        c["name"].s == "export_pattern_pdf" -> "纸样已导出：${r["pages"].d?.toInt()} 页，${r["pieces"].d?.toInt()} 片。"
        c["name"].s == "set_camera" -> "已转到${VIEWS.entries.firstOrNull { it.value == c["arguments"]["view"].s }?.key ?: ""}视角。"
        c["name"].s == "set_explode" -> if ((c["arguments"]["amount"].d ?: 0.0) > 0) "已展开各个部件。" else "已合上。"
        c["name"].s == "snapshot" -> check.ifEmpty { "截图没有拿到。" }
        else -> ""
    }
}

// ----- review -----

private fun imp(id: String, category: String, text: String, evidence: String, fix: List<JsonObject>? = null, evidenceText: String? = null) =
    obj("id" to id, "category" to category, "text" to text, "evidence" to evidence, "evidenceText" to evidenceText, "fix" to fix)
private fun fix(name: String, arguments: Map<String, Any?>) = obj("name" to name, "arguments" to arguments)

fun Backend.review(input: JsonObject, owner: String): JsonElement {
    val d = input["digest"] ?: throw JobFailure("DIGEST_MISSING", "缺少设计摘要")
    val projectId = input["projectId"].s ?: throw JobFailure("PROJECT_MISSING", "缺少项目")
    val revisionId = input["revisionId"].s
    val previous = synchronized(this) { reviews.lastOrNull { it.first == owner && it.second["projectId"].s == projectId }?.second }
    if (previous != null && revisionId != null && previous["revisionId"].s == revisionId) return previous.with("cached" to true)
    val body = d["body"]
    val w = body["widthMm"].d ?: throw JobFailure("DIGEST_INVALID", "设计摘要缺少尺寸"); val h = body["heightMm"].d ?: w; val depth = body["depthMm"].d ?: 0.0
    val type = bagTypes.firstOrNull { it.key == d["bagType"]["category"].s || it.key == d["bagType"]["templateKey"].s } ?: bagTypes.firstOrNull()
    val highlights = mutableListOf<JsonObject>()
    val improvements = mutableListOf<JsonObject>()
    fun good(text: String, target: String) { highlights += obj("text" to text, "target" to target) }
    if (type != null) {
        val ratio = h / w; val norm = type.height / type.width
        if (abs(ratio / norm - 1) > 0.2) improvements += imp("proportion-height", "proportion",
            "高度${if (ratio < norm) "偏矮" else "偏高"}，${type.title}常见的高宽比约 ${"%.2f".format(norm)}", "高宽比 ${"%.2f".format(ratio)}（${w.toInt()}×${h.toInt()} mm）",
            listOf(fix("set_dimensions", mapOf("heightMm" to mmRound(w * norm)))))
        else good("高宽比 ${"%.2f".format(ratio)}，接近${type.title}的经典比例", "包身")
    }
    if (depth > 0 && depth / w < 0.2) improvements += imp("proportion-depth", "function", "侧宽偏窄，放水杯和折叠伞会鼓起来", "厚度 ${depth.toInt()} mm，只有宽度的 ${(depth / w * 100).toInt()}%",
        listOf(fix("set_dimensions", mapOf("depthMm" to mmRound(w * 0.3)))))
    part(d, "top-handles")?.let { p ->
        val drop = p["parameters"]["handleDrop"].d
        if (drop != null && drop < 150) improvements += imp("handle-drop", "function", "提手垂高偏短，只能手提、挂不上肩", "提手垂高 ${drop.toInt()} mm",
            listOf(fix("set_part_parameter", mapOf("featureId" to p["featureId"].s, "parameters" to mapOf("handleDrop" to 220.0)))))
        else if (drop != null) good("提手垂高 ${drop.toInt()} mm，手提和挂肩都舒服", "提手")
    }
    part(d, "shoulder-strap")?.let { p ->
        val longest = p["parameters"]["strapMaxLength"].d
        if (longest != null && longest < 1100) improvements += imp("strap-length", "function", "肩带最长只有 ${longest.toInt()} mm，斜挎偏紧", "肩带最长 ${longest.toInt()} mm",
            listOf(fix("set_part_parameter", mapOf("featureId" to p["featureId"].s, "parameters" to mapOf("strapMaxLength" to 1250.0)))))
    }
    part(d, "front-pocket")?.let { p ->
        val pw = p["parameters"]["width"].d
        if (pw != null && pw > w * 0.8) improvements += imp("pocket-width", "proportion", "前袋太宽，几乎贴到包身两边", "前袋宽 ${pw.toInt()} mm，包宽 ${w.toInt()} mm",
            listOf(fix("set_part_parameter", mapOf("featureId" to p["featureId"].s, "parameters" to mapOf("width" to mmRound(w * 0.6))))))
    }
    if (parts(d).none { it["part"].s in setOf("top-zipper", "flap", "drawstring") }) improvements += imp("closure", "function", "包口敞开，东西容易掉出来", "没有拉链、翻盖或抽绳",
        listOf(fix("add_component", mapOf("part" to "top-zipper"))))
    val ext = exterior(d)
    val lining = d["materials"].a.firstOrNull { it["role"].s == "lining" }
    val extColour = rgbOf(ext?.get("color").s)
    val front = base64(input["images"]["front"].s ?: input["images"]["threeQuarterFrontLeft"].s)?.let(::decodeImage)?.let(::look)
    if (extColour != null && rgbOf(lining?.get("color").s)?.let { distance(it, extColour) < 60 } == true) {
        val contrast = if (luminance(extColour) < 128) 0xEFE6D2 else 0x1F2A44
        improvements += imp("lining-contrast", "color", "内里和包身颜色太接近，包里的东西不好找", "包身 ${ext?.get("color").s}，内里 ${lining?.get("color").s}",
            listOf(fix("apply_material", mapOf("role" to "lining", "color" to hex(contrast)))), front?.let { "正面图里主色是${colourName(it.main)}" })
    } else if (extColour != null) good("包身${colourName(extColour)}${lining?.let { "配${rgbOf(it["color"].s)?.let(::colourName) ?: ""}内里" } ?: ""}，对比清楚" +
        (front?.let { "；正面图主色${colourName(it.main)}" } ?: ""), "配色")
    d["logos"].a.filter { it["issues"].a.isNotEmpty() }.forEach { l ->
        improvements += imp("logo-${l["treatmentId"].s}", "craft", "Logo 位置有制作提示，要先处理", l["issues"].a.joinToString("、") { it.s ?: it.toString() })
    }
    val make = input["make"]
    make["blockers"].a.takeIf { it.isNotEmpty() }?.let { b -> improvements += imp("make-blockers", "craft", "制作检查还有 ${b.size} 处阻碍", b.joinToString("、") { it.s ?: it["code"].s ?: "" }) }
    val minutes = make["estimatedMinutes"].d
    if (parts(d).size >= 5 || (minutes != null && minutes > 600)) improvements += imp("cost-time", "cost", "部件多、工时长，成本会明显上去",
        "${parts(d).size} 个部件" + (minutes?.let { "，预计 ${it.toInt()} 分钟" } ?: ""))
    else if (minutes != null) good("预计 ${minutes.toInt()} 分钟可做完", "制作")
    val ids = improvements.map { it["id"].s }.toSet()
    val resolved = previous?.get("improvements").a.filter { it["id"].s !in ids }.map { obj("id" to it["id"], "text" to it["text"], "category" to it["category"]) }
    val summary = (type?.let { "${it.title} ${w.toInt()}×${h.toInt()}×${depth.toInt()} mm：" } ?: "") +
        if (improvements.isEmpty()) "整体比例和配色都不错，暂时没有必须改的地方。"
        else (if (highlights.isEmpty()) "" else "${highlights.size} 个亮点，") + "${improvements.size} 条可以改进，先看「${improvements[0]["text"].s}」。"
    val review = obj("reviewId" to shortId("rev"), "projectId" to projectId, "revisionId" to revisionId, "createdAt" to iso(), "cached" to false,
        "bagType" to type?.let { obj("title" to it.title, "source" to (d["bagType"]["source"].s ?: "digest")) }, "summary" to summary,
        "highlights" to highlights, "improvements" to improvements, "resolved" to previous?.let { resolved }, "previousReviewId" to previous?.get("reviewId"))
    synchronized(this) { reviews += owner to review }
    return review
}

internal fun Backend.assistantRoutes() = router.run {
    on("POST", "v1/assistant/sessions") { c ->
        val caller = Caller(install(c), null)
        val projectId = c.need("projectId")
        val s = assistantSessions.values.firstOrNull { it.owner == caller.quotaOwner && it.projectId == projectId }
            ?: AssistantSession(shortId("ses"), caller.quotaOwner, projectId).also { assistantSessions[it.id] = it }
        ok(obj("sessionId" to s.id, "projectId" to s.projectId, "messages" to s.messages,
            "activeTurn" to turns.values.lastOrNull { it.session === s && !it.finished }?.json()))
    }
    fun session(c: Call, caller: Caller) = assistantSessions[c.params[0]]?.takeIf { it.owner == caller.quotaOwner } ?: throw ApiError(404, "SESSION_NOT_FOUND", "会话不存在")
    fun turn(c: Call, caller: Caller) = turns[c.params[0]]?.takeIf { it.session.owner == caller.quotaOwner } ?: throw ApiError(404, "TURN_NOT_FOUND", "这一轮对话不存在")
    on("POST", "v1/assistant/sessions/{}/turns") { c ->
        val caller = Caller(install(c), null)
        val s = session(c, caller)
        val text = c.str("text")?.trim().orEmpty()
        val images = c.json["images"].a.mapNotNull { base64(it.s) }
        if (text.isEmpty() && images.isEmpty()) throw ApiError(422, "EMPTY_MESSAGE", "说点什么或附一张图")
        if (images.size > 4) throw ApiError(413, "TOO_MANY_IMAGES", "最多 4 张图")
        requireConsent(caller)
        spend(caller.quotaOwner, "ai-chat-messages-per-day", "AI_CHAT_DAILY_QUOTA_EXCEEDED")
        turns.values.filter { it.session === s && !it.finished }.forEach { it.status = "CANCELLED"; it.pending = null }
        // A photo sent with "this colour" lends its main colour to the wish.
        val photo = images.firstNotNullOfOrNull { decodeImage(it) }?.let(::look)
        val wish = if (photo != null && has(text, "这个色", "这种颜色", "照片", "图里", "像这样")) "$text 颜色 ${hex(photo.main)}" else text
        val t = Turn(shortId("turn"), s, wish)
        t.digest = c.json["digest"]?.takeIf { it is JsonObject }
        turns[t.id] = t
        s.messages += obj("role" to "user", "text" to text, "images" to images.size, "turnId" to t.id)
        if (text.isEmpty() && photo != null) finish(t, "照片里的主色是${colourName(photo.main)}（${hex(photo.main)}），说说想怎么用它。") else plan(t)
        ok(t.json())
    }
    on("GET", "v1/assistant/turns/{}") { c -> ok(turn(c, Caller(install(c), null)).json()) }
    on("POST", "v1/assistant/turns/{}/tool-results") { c ->
        val caller = Caller(install(c), null)
        val t = turn(c, caller)
        requireConsent(caller)
        if (t.status != "WAITING_CLIENT") throw ApiError(409, "TURN_NOT_WAITING", "这一轮没有在等工具结果")
        val results = c.json["results"].a
        val pending = t.pending.orEmpty()
        if (pending.map { it["id"].s }.toSet() != results.map { it["toolCallId"].s }.toSet()) throw ApiError(409, "TOOL_RESULTS_MISMATCH", "工具结果和待办调用对不上")
        c.json["digest"]?.takeIf { it is JsonObject }?.let { t.digest = it }
        val rows = pending.map { p ->
            val r = results.first { it["toolCallId"].s == p["id"].s }
            t.session.messages += obj("role" to "tool", "id" to p["id"], "name" to p["name"], "arguments" to p["arguments"], "result" to r["result"], "turnId" to t.id)
            Triple(p, r["result"] ?: obj(), r["images"].a.mapNotNull { base64(it.s) })
        }
        t.segments.lastOrNull()?.let { last ->
            t.segments[t.segments.size - 1] = last.with("tools" to last["tools"].a.map { m ->
                (m as JsonObject).with("status" to (rows.firstOrNull { it.first["id"] == m["id"] }?.second?.get("status").s ?: "done"))
            })
        }
        t.pending = null
        if (rows.size == 1 && rows[0].first["name"].s == "get_project") {
            t.digest = rows[0].second.takeIf { it is JsonObject } ?: t.digest
            plan(t)
        } else finish(t, conclude(t, rows).ifEmpty { "好了。" })
        ok(t.json())
    }
    on("POST", "v1/assistant/turns/{}/cancel") { c ->
        val t = turn(c, Caller(install(c), null))
        if (!t.finished) { t.status = "CANCELLED"; t.pending = null }
        ok(t.json())
    }
    on("POST", "v1/assistant/reviews/jobs") { c ->
        val caller = Caller(install(c), null)
        c.need("projectId")
        if (c.json["digest"] !is JsonObject) throw ApiError(422, "DIGEST_MISSING", "缺少设计摘要")
        submitJob(c, caller, "assistant.review", "ai-reviews-per-day" to "AI_REVIEW_DAILY_QUOTA_EXCEEDED", { review(it.input, caller.quotaOwner) }) { it.projectId = c.str("projectId") }
    }
    on("GET", "v1/assistant/reviews/latest") { c ->
        val owner = Caller(install(c), null).quotaOwner
        reviews.lastOrNull { it.first == owner && it.second["projectId"].s == c.query["projectId"] }?.let { ok(it.second) }
            ?: throw ApiError(404, "REVIEW_NOT_FOUND", "还没有评审")
    }
}
