/*
 * Runs a chat that fills a MakeForm one slot at a time. Typed sentences go through send or retry
 * into read, which runs the form's fill and reports the slots that changed. Button choices go
 * through the choose functions into answer. Both paths end in advance, which asks the first
 * missing slot or switches to Summary. An uncommitted trial is laid over a copy of the form by
 * previewForm, which feeds sketch and sketchTags; confirmTrial commits the trial through the same
 * choose path. step, messages, skipped, trial, retryText, input and bagTypes are Compose state,
 * and messages and skipped are always replaced rather than mutated.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.pow
import kotlin.math.roundToInt
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/** 做同款向导的会话状态：按槽口逐个提问，把回答写进 [MakeFormModel]。 */
class MakeGuideModel(val form: MakeFormModel) {

    /** 向导走到哪一步：开场、正在问某个槽口、全部齐了的汇总。 */
    sealed class Step {
        /**
         * Opening and Summary match by type and Slot matches by its slot, so a freshly built
         * Step.Slot(x) in advance or suggest compares equal to the current step.
         */
        override fun equals(other: Any?): Boolean {
            if (this is Opening && other is Opening) return true
            if (this is Summary && other is Summary) return true
            return this is Slot && other is Slot && slot == other.slot
        }

        /**
         * Kept consistent with equals: each object gets a fixed code, and Slot reuses its slot's
         * hash.
         */
        override fun hashCode(): Int = when (this) {
            is Opening -> 1
            is Summary -> 2
            is Slot -> slot.hashCode()
        }

        object Opening : Step()
        data class Slot(val slot: MakeSlot) : Step()
        object Summary : Step()
    }

    /** 草图上的标签；trying 表示它来自正在试的那一笔。 */
    data class SketchTag(val slot: MakeSlot, val text: String, val swatch: String? = null, val trying: Boolean)

    /**
     * Changed only by advance, edit, review and reset.
     */
    var step: Step by mutableStateOf<Step>(Step.Opening)
        private set
    var messages: List<MakeGuideMessage> by mutableStateOf<List<MakeGuideMessage>>(emptyList())
        private set
    /**
     * Slots the user took the default for; missingSlots leaves them out, and edit removes a slot
     * from this set again.
     */
    var skipped: Set<MakeSlot> by mutableStateOf<Set<MakeSlot>>(emptySet())
        private set

    /** 正在预览、尚未提交的选择。确认时才走真正的提交。 */
    var trial: MakeTrial? by mutableStateOf<MakeTrial?>(null)
        private set

    /** 上一句读取失败、可以重试的原句。 */
    var retryText: String? by mutableStateOf<String?>(null)
        private set

    /** 失败那条消息的 id，重试时先删掉它。 */
    private var failureId: String? = null

    /** 输入框的文字。 */
    var input: String by mutableStateOf("")

    /** 可选的包型。 */
    var bagTypes: List<BagTypeChoice> by mutableStateOf<List<BagTypeChoice>>(emptyList())

    /** 还没填、也没跳过的待问槽口。 */
    private fun missingSlots(): List<MakeSlot> = missing(form.form, skipped)

    /** 开场：清空后问第一句。 */
    fun startChat() {
        // The step stays Opening after reset, so the first reply goes through the Opening branches
        // in read.
        reset()
        messages = listOf(MakeGuideMessage(MakeGuideMessage.Role.AI, "想做一个什么样的包？做什么用？"))
    }

    /** 照片识别后复核：列出识别结果，再从第一个缺的槽口问起。 */
    fun review() {
        // Unlike reset, the form is kept so the recognised values survive; setting Opening first
        // guarantees advance posts the first missing question.
        skipped = emptySet()
        messages = listOf(MakeGuideMessage(
            MakeGuideMessage.Role.AI,
            "照片识别出：${recap(MakeSlot.entries.toList())}",
        ))
        step = Step.Opening
        advance()
    }

    /** 重置表单、试选、输入和会话。 */
    fun reset() {
        form.reset()
        trial = null
        retryText = null
        input = ""
        step = Step.Opening
        messages = emptyList()
        skipped = emptySet()
    }

    /** 输入框的占位文字。 */
    val placeholder: String
        get() = when (val s = step) {
            // Each hint matches what the current step expects.
            Step.Opening -> "例如：周末买菜用的帆布托特包"
            is Step.Slot -> s.slot.placeholder
            Step.Summary -> "例如：换成酒红色，再小一号"
        }

    // MARK: - 发话

    /** 发一句话：记进消息，再交给表单解析。 */
    suspend fun send(text: String? = null) {
        // Falls back to the input field. A blank sentence, or a send while the form is still
        // filling, returns without recording anything.
        val sentence = (text ?: input).trim()
        if (sentence.isEmpty() || form.filling) return

        // Dropped before parsing so a stale preview is not laid over the parsed result.
        trial = null
        messages = messages + MakeGuideMessage(MakeGuideMessage.Role.USER, sentence)
        input = ""
        read(sentence)
    }

    /** 重试上一句，先删掉那条失败消息。 */
    suspend fun retry() {
        val sentence = retryText ?: return
        if (form.filling) return
        // The old error bubble is removed first, so a repeated failure shows one fresh message.
        failureId?.let { id -> messages = messages.filter { it.id != id } }
        read(sentence)
    }

    /** 解析一句话，并回报改了哪些槽口。 */
    private suspend fun read(sentence: String) {
        retryText = null
        // Compared with form.form after fill to decide whether anything changed and which slots
        // did.
        val before = form.form  // delta 判定
        form.sentence = sentence
        form.fill()
        form.sentence = ""

        val err = form.error
        if (err != null) {
            val message = MakeGuideMessage(MakeGuideMessage.Role.AI, err.first)
            messages = messages + message
            failureId = message.id
            // err.first is the shown text; the sentence is offered for retry only when err.second
            // is false.
            if (!err.second) retryText = sentence
            // 开场时出错也接着往下问
            if (step == Step.Opening) advance()
            return
        }

        // 这句什么都没改
        if (form.form == before) {
            // The step is kept, so the same slot stays open and its question is not repeated.
            messages = messages + MakeGuideMessage(MakeGuideMessage.Role.AI, "没听出具体要求，换个说法，或直接选")
            if (step == Step.Opening) advance()
            return
        }
        // Only slots that are asked are compared, using valueOf lists; a width change from 300.0
        // to 320.0 compares ["300.0",…] with ["320.0",…].
        val changed = MakeSlot.entries.filter { it.asksWhenMissing && valueOf(it, before) != valueOf(it, form.form) }
        val parts = mutableListOf<String>()
        changed.forEach { display(it)?.let { t -> parts.add(t) } }
        // Budget is not a slot, so it is reported here and only when its new value is non-null and
        // different; 199.9 shows as "预算 199 元".
        form.form.budget?.takeIf { it != before.budget }?.let { parts.add("预算 ${it.toInt()} 元") }
        // For example, parts of ["托特","帆布"] give "记下了：托特 · 帆布". When the changes have no display
        // text, the reply is only "记下了".
        val ack = if (parts.isEmpty()) "记下了" else "记下了：" + parts.joinToString(" · ")
        messages = messages + MakeGuideMessage(MakeGuideMessage.Role.AI, ack)
        advance()
    }

    // MARK: - 试

    /** 试一个包型，只预览不提交。 */
    fun tryTemplate(type: BagTypeChoice) { trial = MakeTrial.Template(type.key) }

    /** 试一种材料，只预览不提交。 */
    fun tryMaterial(key: String) { trial = MakeTrial.Material(key) }

    /** 试一个颜色，只预览不提交。 */
    fun tryColor(hex: String) { trial = MakeTrial.Color(hex) }

    /** 试一条建议，只预览不提交。 */
    fun tryCandidate(candidate: MakeFormSuggestions.Candidate, slot: MakeSlot) {
        trial = MakeTrial.Candidate(candidate, slot)
    }

    /** 当前槽口能否确认：有它的试选，或已有值（尺寸、部件总能确认）。 */
    val canConfirm: Boolean
        get() {
            // Confirming only makes sense while a slot is being asked.
            val slot = (step as? Step.Slot)?.slot ?: return false
            if (trial?.slot == slot) return true
            // SIZE and PARTS fall back to recipe defaults, so they can always be confirmed.
            return slot == MakeSlot.SIZE || slot == MakeSlot.PARTS || display(slot) != null
        }

    /** 提交正在试的那一笔；没有试选时按当前值确认。 */
    fun confirmTrial() {
        val slot = (step as? Step.Slot)?.slot ?: return

        // Each trial kind commits through its choose function and returns. A template key that is
        // no longer in bagTypes returns without committing.
        when (val t = trial) {
            is MakeTrial.Template -> {
                val type = bagTypes.firstOrNull { it.key == t.key }
                if (type != null) {
                    chooseTemplate(type)
                }
                return
            }
            is MakeTrial.Material -> {
                chooseMaterial(t.key)
                return
            }
            is MakeTrial.Color -> {
                chooseColor(t.hex)
                return
            }
            is MakeTrial.Candidate -> {
                choose(t.candidate, t.candidateSlot)
                return
            }
            null -> Unit
        }

        // With no trial, the slot's current value is accepted as it stands.
        if (canConfirm) confirm(slot)
    }

    // MARK: - 回答

    /** 选定包型。 */
    fun chooseTemplate(type: BagTypeChoice) {
        answer(type.title) {
            // Edits a copy and hands it to updateForm; edited records which field the user set.
            val f = form.form.copy()
            if (f.templateKey != type.key) f.parts = null  // 换了包型，部件回到默认
            f.templateKey = type.key
            form.updateForm(f)
            form.edited("templateKey")
        }
    }

    /** 选定材料。 */
    fun chooseMaterial(key: String) {
        // Uses the material's display name, or the raw key when it is not listed.
        val name = MakeForm.materials.firstOrNull { it.first == key }?.second ?: key
        answer(name) {
            val f = form.form.copy()
            f.material = key
            form.updateForm(f)
            form.edited("material")
        }
    }

    /** 选定颜色。 */
    fun chooseColor(hex: String) {
        answer(colorName(hex)) {
            val f = form.form.copy()
            f.color = hex
            form.updateForm(f)
            form.edited("color")
        }
    }

    /** 采用一条建议。 */
    fun choose(candidate: MakeFormSuggestions.Candidate, slot: MakeSlot) {
        // The candidate goes to the form under the slot's suggestField.
        answer(candidate.label) { form.choose(candidate, slot.suggestField) }
    }

    /** 跳过这个槽口，用默认。 */
    fun skip(slot: MakeSlot) {
        // After the slot is added to skipped, advance moves past it.
        answer("用默认的") { skipped = skipped + slot }
    }

    /** 按当前值确认这个槽口。 */
    fun confirm(slot: MakeSlot) {
        // Changes nothing; the slot's recap, such as "300 × 200 × 100 mm", is posted as the user's
        // reply.
        answer(recap(listOf(slot))) { }
    }

    /** 回到某个槽口重新改。 */
    fun edit(slot: MakeSlot) {
        // Unlike answer, this does not call advance: it jumps straight to the slot and always
        // posts its question, even when that slot is already current.
        trial = null
        if (slot == MakeSlot.PARTS && form.form.parts == null) {
            // 部件还没填，先放进这个包型的默认部件
            form.updateForm(form.form.copy(parts = defaultParts))
        }
        skipped = skipped - slot
        step = Step.Slot(slot)
        messages = messages + MakeGuideMessage(MakeGuideMessage.Role.AI, slot.question)
    }

    // MARK: - 建议

    /** 拉取这个槽口的建议，并把第一条设为试选。 */
    suspend fun suggest(slot: MakeSlot) {
        // This call suspends, so step and trial are checked again afterwards.
        form.suggest(slot.suggestField)

        // 期间换了槽口或已有试选，就不再覆盖
        if (step != Step.Slot(slot) || trial != null) return
        val top = suggestions(slot).firstOrNull() ?: return

        when (slot) {
            MakeSlot.TEMPLATE_KEY -> {
                // Only keys that exist in bagTypes become a template trial.
                val key = top.value.stringValue?.takeIf { k -> bagTypes.any { it.key == k } }
                if (key != null) trial = MakeTrial.Template(key)
            }
            MakeSlot.MATERIAL -> {
                val key = top.value.stringValue?.takeIf { k -> MakeForm.materials.any { it.first == k } }
                if (key != null) trial = MakeTrial.Material(key)
            }
            // COLOR and SIZE values are applied through MakeForm.set in previewForm.
            MakeSlot.COLOR, MakeSlot.SIZE -> trial = MakeTrial.Candidate(top, slot)
            MakeSlot.PARTS -> {} // 部件不自动试选
        }
    }

    /** 这个槽口现有的建议。 */
    fun suggestions(slot: MakeSlot): List<MakeFormSuggestions.Candidate> =
        form.suggestions[slot.suggestField].orEmpty()

    // MARK: - 推进

    /** 记下用户的一次回答，然后往下问。 */
    private fun answer(label: String, apply: () -> Unit) {
        // The order is clear retry and trial, apply the change, post the user's label, then
        // advance, so advance sees the updated form and skipped set.
        retryText = null
        trial = null
        apply()
        messages = messages + MakeGuideMessage(MakeGuideMessage.Role.USER, label)
        advance()
    }

    /** 问下一个缺的槽口；都齐了就进汇总。 */
    private fun advance() {
        // The question is posted only when moving to a different slot. Repeated failed sentences
        // on one slot therefore do not repeat it.
        val next = missingSlots().firstOrNull()
        if (next != null) {
            if (step != Step.Slot(next)) {
                messages = messages + MakeGuideMessage(MakeGuideMessage.Role.AI, next.question)
            }
            step = Step.Slot(next)
            return
        }
        // Reached when no slot is missing, whether filled or skipped.
        step = Step.Summary
    }

    // MARK: - 草图

    /** 当前表单选中的包型。 */
    val bagType: BagTypeChoice?
        get() = bagTypes.find { it.key == form.form.templateKey }

    /** 按预览表单画的草图。 */
    val sketch: BagSketch?
        get() {
            val f = previewForm  // 含正在试的那一笔
            val key = f.templateKey ?: return null
            val choice = bagTypes.find { it.key == key }
            val recipe = choice?.recipe
            val body = recipe?.get("body")
            // Parts come from the form, else from the recipe's "parts" array of strings, else an
            // empty list.
            val parts = f.parts ?: (recipe?.get("parts") as? JSONValue.Arr)?.value
                ?.mapNotNull { it.stringValue } ?: emptyList()

            val kind = BagSketch.kind(key, recipe)
            // Width and height fall back to the recipe's body values when the form has none.
            return BagSketch(
                kind = kind,
                title = choice?.title ?: kind.title,
                parts = parts,
                widthMm = f.widthMm ?: body?.get("width")?.doubleValue,
                heightMm = f.heightMm ?: body?.get("height")?.doubleValue,
                colorHex = f.color,
                material = f.material,
            )
        }

    /** 草图上的标签：包型、材料、颜色。 */
    val sketchTags: List<SketchTag>
        get() {
            // A template tag appears only when its key is known in bagTypes. The trying flag marks
            // the tag that belongs to the trial's slot.
            val f = previewForm
            val out = mutableListOf<SketchTag>()
            f.templateKey?.let { key ->
                bagTypes.firstOrNull { it.key == key }?.title?.let {
                    out.add(SketchTag(MakeSlot.TEMPLATE_KEY, it, trying = trial?.slot == MakeSlot.TEMPLATE_KEY))
                }
            }
            f.material?.let { key ->
                out.add(SketchTag(MakeSlot.MATERIAL, MakeForm.materials.firstOrNull { it.first == key }?.second ?: key, trying = trial?.slot == MakeSlot.MATERIAL))
            }
            f.color?.let { hex ->
                out.add(SketchTag(MakeSlot.COLOR, colorName(hex), swatch = hex, trying = trial?.slot == MakeSlot.COLOR))
            }
            return out
        }

    /** 叠上试选之后的表单副本。 */
    val previewForm: MakeForm
        get() {
            // Works on a copy, so a trial never touches the real form.
            val f = form.form.copy()
            when (val t = trial) {
                is MakeTrial.Template -> {
                    // 换了包型，部件回到默认
                    if (f.templateKey != t.key) f.parts = null
                    f.templateKey = t.key
                }
                is MakeTrial.Material -> f.material = t.key
                is MakeTrial.Color -> f.color = t.hex
                is MakeTrial.Candidate -> f.set(t.candidateSlot.suggestField, t.candidate.value)
                null -> Unit
            }
            return f
        }

    // MARK: - 默认

    /** 当前包型配方里的默认部件。 */
    val defaultParts: List<String>
        get() = bagType?.recipe?.get("parts")?.let { it as? JSONValue.Arr }?.value?.mapNotNull { it.stringValue }.orEmpty()

    /** 当前包型配方里的默认尺寸。 */
    fun defaultSize(field: String): Double? {
        // 表单字段名 widthMm/heightMm/depthMm 对应配方里的 width/height/depth
        val recipeKey = mapOf("widthMm" to "width", "heightMm" to "height", "depthMm" to "depth")[field] ?: field
        // Form field names are mapped to recipe keys, and unknown names pass through unchanged.
        return bagType?.recipe?.get("body")?.get(recipeKey)?.doubleValue
    }

    /** 槽口当前值的显示文字；没有值时为 null。 */
    fun display(slot: MakeSlot): String? {
        val f = form.form
        return when (slot) {
            MakeSlot.TEMPLATE_KEY -> bagType?.title
            MakeSlot.MATERIAL -> f.material?.let { key -> MakeForm.materials.firstOrNull { it.first == key }?.second ?: key }
            MakeSlot.COLOR -> f.color?.let { colorName(it) }
            MakeSlot.SIZE -> {
                // Each dimension falls back to the recipe. All three must exist: 300.4, 200 and
                // 99.6 display as "300 × 200 × 100 mm".
                val w = f.widthMm ?: defaultSize("widthMm")
                val h = f.heightMm ?: defaultSize("heightMm")
                val d = f.depthMm ?: defaultSize("depthMm")
                if (listOf(w, h, d).any { it == null }) null
                else listOf(w!!, h!!, d!!).joinToString(" × ") { "${it.roundToInt()}" } + " mm"
            }
            MakeSlot.PARTS -> {
                val parts = f.parts ?: defaultParts
                // With no parts and an empty default the result is null; an explicit empty list
                // shows "无". Keys not found in partOptions are dropped.
                if (parts.isEmpty()) if (f.parts == null) null else "无" else
                    parts.mapNotNull { key -> MakeForm.partOptions.firstOrNull { it.first == key }?.second }.joinToString(" · ")
            }
        }
    }

    // MARK: - 文字

    /** 颜色名。 */
    fun colorName(hex: String): String = Companion.colorName(hex)

    /** 列出这些槽口的当前值。 */
    private fun recap(slots: List<MakeSlot>): String {
        // Slots without a value are left out, and "暂无" stands in when none have one.
        val parts = slots.mapNotNull { display(it) }
        return if (parts.isEmpty()) "暂无" else parts.joinToString("，")
    }

    /** 用来比较槽口前后是否变化的值。 */
    private fun valueOf(slot: MakeSlot, inForm: MakeForm): List<String?> = when (slot) {
        // Lists let SIZE compare all three dimensions at once; PARTS with null becomes [null] so
        // it differs from any chosen list.
        MakeSlot.TEMPLATE_KEY -> listOf(inForm.templateKey)
        MakeSlot.MATERIAL -> listOf(inForm.material)
        MakeSlot.COLOR -> listOf(inForm.color)
        MakeSlot.SIZE -> listOf(inForm.widthMm, inForm.heightMm, inForm.depthMm).map { it?.toString() }
        MakeSlot.PARTS -> inForm.parts ?: listOf(null)
    }

    companion object {
        /**
         * Hex-to-name palette; it also opens colorNames.
         */
        val colors: List<Pair<String, String>> = listOf(
            "#1A1A1A" to "黑色", "#EFE8DC" to "米白",
            "#A0622D" to "焦糖", "#7A1F2B" to "酒红",
            "#1F2A44" to "藏青", "#5B6B3A" to "橄榄绿",
        )

        /** 开场示例。 */
        val openers: List<String> = listOf("通勤托特，能放 14 寸电脑", "周末买菜的帆布包", "小巧的斜挎包", "旅行用的双肩包")

        // MARK: - 缺省

        /** 还要问的槽口：需要问、没被跳过、而且还空着。 */
        fun missing(form: MakeForm, skipped: Set<MakeSlot> = emptySet()): List<MakeSlot> =
            MakeSlot.entries.filter { slot ->
                if (!slot.asksWhenMissing || slot in skipped) return@filter false
                // SIZE and PARTS are never missing, so the guide only asks for them through edit.
                when (slot) {
                    MakeSlot.TEMPLATE_KEY -> form.templateKey == null
                    MakeSlot.MATERIAL -> form.material == null
                    MakeSlot.COLOR -> form.color == null
                    // 尺寸和部件有默认，不算缺
                    MakeSlot.SIZE, MakeSlot.PARTS -> false
                }
            }

        /** 取色表里最接近的颜色名；不是六位十六进制时原样转大写。 */
        fun colorName(hex: String): String {
            // Picks the nearest named color by distance; "#1B1B1B" is closest to "#1A1A1A" and
            // gives 黑色.
            val t = rgb(hex) ?: return hex.uppercase()
            return colorNames.minByOrNull { distance(t, it.first) }?.second ?: hex.uppercase()
        }

        /** 起名用的色表：色卡加上常见颜色。 */
        val colorNames: List<Pair<String, String>> = colors + listOf(
            "#FFFFFF" to "白色", "#8A8A8A" to "灰色", "#C8B08A" to "卡其",
            "#B08560" to "驼色", "#5A3A22" to "深棕", "#C8322D" to "红色",
            "#E8A0AA" to "粉色", "#E07B2A" to "橙色", "#E6C340" to "黄色",
            "#3F8A4E" to "绿色", "#3A6FB5" to "蓝色", "#8FB4D8" to "浅蓝",
        )

        /** 按红色均值加权的 RGB 距离。 */
        private fun distance(a: Triple<Double, Double, Double>, hex: String): Double {
            // Red is weighted 2 + r̄/256, green 4 and blue 2 + (255 − r̄)/256. With a mean red of
            // 255, red weighs about 3 and blue 2. A name with an unreadable hex gets MAX_VALUE and
            // is never chosen.
            val b = rgb(hex) ?: return Double.MAX_VALUE
            val meanRed = (a.first + b.first) / 2
            return (2 + meanRed / 256) * (a.first - b.first).pow(2) +
                4 * (a.second - b.second).pow(2) +
                (2 + (255 - meanRed) / 256) * (a.third - b.third).pow(2)
        }

        private fun rgb(hex: String): Triple<Double, Double, Double>? {
            // Accepts an optional '#' and exactly six hex digits; "A0622D" gives (160, 98, 45).
            // Anything else returns null.
            val h = if (hex.startsWith("#")) hex.drop(1) else hex
            if (h.length != 6) return null
            val n = h.toLongOrNull(16) ?: return null
            return Triple(
                ((n shr 16) and 0xFF).toDouble(),
                ((n shr 8) and 0xFF).toDouble(),
                (n and 0xFF).toDouble(),
            )
        }
    }
}
