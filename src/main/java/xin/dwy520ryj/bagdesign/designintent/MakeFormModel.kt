/*
 * Holds the Compose-observable state of a bag-making form and runs assistant calls against it.
 * Only updateForm and applyFix schedule a check: each one cancels the pending job and launches a
 * new one on the scope that waits checkDelayMs and then calls checkForm. fill, suggest and
 * checkNow are suspend functions that the caller runs itself. fill, choose and adopt record the
 * fields they set in `filled`, and edited or togglePart remove that mark. commands combines the
 * finished form with the matching BagTypeChoice recipe to build the ApplyBaseTemplate command and
 * the analysis draft patch.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.assistant.AssistantFailure
import xin.dwy520ryj.bagdesign.assistant.AssistantServicing
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * 「造包」表单的状态。表单每次改动后防抖跑一次 `check_form` 做交叉校验；[fill] / [suggest] 经 AI 助手填写表单与取候选。
 *
 * [commands] 把表单转成 `ApplyBaseTemplate` 命令与分析草稿补丁，交给调用方送进会话。
 */
class MakeFormModel(
    private val client: AssistantServicing,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    var sentence by mutableStateOf("")
    var form by mutableStateOf(MakeForm())
        private set
    /**
     * Names of the fields set by fill, choose or adopt; a user edit removes a name through edited.
     */
    var filled by mutableStateOf(setOf<String>())
        private set
    /**
     * Candidate lists keyed by field name; fill, adopt and reset empty the whole map, and choose
     * drops one key.
     */
    var suggestions by mutableStateOf(mapOf<String, List<MakeFormSuggestions.Candidate>>())
        private set
    /**
     * Field whose suggestion request is in flight; while it is non-null, every further suggest
     * call returns at once.
     */
    var suggesting by mutableStateOf<String?>(null)
        private set
    var filling by mutableStateOf(false)
        private set
    var conflicts by mutableStateOf(listOf<MakeFormConflict>())
        private set
    /** 错误 + 是否额度用完。 */
    var error by mutableStateOf<Pair<String, Boolean>?>(null)
        private set

    /**
     * Pending debounced check; scheduleCheck cancels and replaces it.
     */
    private var checking: Job? = null
    /**
     * Read when a check is scheduled, so a change applies only to later edits.
     */
    var checkDelayMs: Long = 400L   // 输入防抖

    /**
     * An equal form neither reassigns state nor reschedules the check.
     */
    fun updateForm(next: MakeForm) {
        if (next == form) return
        form = next
        scheduleCheck()
    }

    /**
     * A blank sentence, or a fill already running, returns without calling the client. Success
     * replaces the form and conflicts from the response without scheduling a check. Non-assistant
     * exceptions are reported as a network error without the quota flag.
     */
    suspend fun fill() {
        val s = sentence.trim()
        if (s.isEmpty() || filling) return
        // Set before the call, so a second fill during the request sees it and returns.
        filling = true
        error = null
        try {
            val r = client.fillForm(s, form)
            filled = filled + r.filled
            suggestions = emptyMap()   // 改了表单，旧建议基于另一份状态，丢弃
            form = r.form
            conflicts = r.conflicts
        } catch (e: AssistantFailure) { error = Pair(e.displayMessage, e.isQuota) }
        catch (e: Exception) { error = Pair(AssistantFailure.Network.displayMessage, false) }
        finally { filling = false }
    }

    /**
     * Only one suggestion request runs at a time, across all fields.
     */
    suspend fun suggest(field: String) {
        if (suggesting != null) return
        suggesting = field
        error = null
        try {
            // The result is merged onto the map as it is when the response arrives.
            val r = client.suggest(field, form)
            suggestions = suggestions + (field to r.candidates)
        } catch (e: AssistantFailure) { error = Pair(e.displayMessage, e.isQuota) }
        catch (e: Exception) { error = Pair(AssistantFailure.Network.displayMessage, false) }
        finally { suggesting = null }
    }

    fun choose(candidate: MakeFormSuggestions.Candidate, field: String) {
        // Copying leaves the current value untouched, so the assignment is a real state change.
        form = form.copy().apply { set(field, candidate.value) }
        filled = filled + field
        suggestions = suggestions - field   // 换了表单，旧候选失效
    }

    fun edited(field: String) { filled = filled - field }

    /**
     * 把作品的参数（模板键、长宽高、部件、颜色、材质）写进表单，并把写入的字段标为已填；作品没有的字段保留用户原填。
     * 没有模板键时不改动表单，返回 false；否则返回 true。
     */
    fun adopt(arguments: Map<String, JSONValue>): Boolean {
        // A missing or non-string templateKey returns false before any state is touched.
        val key = arguments["templateKey"]?.stringValue ?: return false
        val next = form.copy()
        // This local list shadows the property, hence `this.filled` below.
        val filled = mutableListOf<String>()

        next.templateKey = key
        filled += "templateKey"

        // 长宽高取整，避免浮点尾巴污染表单。
        val body = arguments["recipe"]?.get("body")
        // Each pair maps a form field to a recipe body key; for example body.width 23.6 becomes
        // widthMm 24.0.
        for ((cm, mm) in listOf("widthMm" to "width", "heightMm" to "height", "depthMm" to "depth")) {
            body?.get(mm)?.doubleValue?.let { v ->
                next[cm] = JSONValue.Double64(v.roundToInt().toDouble())
                filled += cm
            }
        }

        // 部件：arguments.parts 优先，否则取 recipe.parts；只留表单认识的键，顺序保持原样。
        val parts = arguments["parts"]
            ?: arguments["recipe"]?.get("parts")
        // A non-array value leaves the form's parts and their filled mark unchanged.
        val partsArr = parts as? JSONValue.Arr
        if (partsArr != null) {
            // Non-string entries are dropped, for example ["strap", 3] becomes ["strap"].
            val partsList = partsArr.value?.mapNotNull { it.stringValue }
            if (partsList != null) {
                // Matched against the first element of each option pair; "parts" is marked filled
                // even if nothing survives the filter.
                next.parts = partsList.filter { p -> MakeForm.partOptions.any { it.first == p } }
                filled += "parts"
            }
        }

        arguments["exteriorColor"]?.stringValue?.let { c -> next.color = c.uppercase(); filled += "color" }
        val material = arguments["exteriorAppearance"]?.get("material")?.stringValue
        // A material not listed in MakeForm.materials leaves the user's value in place.
        if (material != null && MakeForm.materials.any { it.first == material }) {
            next.material = material
            filled += "material"
        }

        form = next
        this.filled = this.filled + filled
        suggestions = emptyMap()  // 整份同步了，旧候选失效
        error = null              // 旧报错一并清除
        return true
    }

    /** 采用冲突提示里的建议改动：把 fix 的每个键写进表单。 */
    fun applyFix(conflict: MakeFormConflict) {
        // A fix that is not an object is ignored.
        val fix = conflict.fix as? JSONValue.Obj ?: return
        val next = form.copy()
        // Each key goes through MakeForm's set operator; `filled` is not changed.
        for ((key, value) in fix.value) next[key] = value
        form = next
        scheduleCheck()
    }

    fun togglePart(part: String) {
        val next = form.copy()
        val cur = next.parts.orEmpty().toMutableList()
        // Removes the part if present, otherwise appends it; with no parts selected yet, toggling
        // "strap" gives ["strap"].
        if (!cur.remove(part)) cur.add(part)
        next.parts = cur
        form = next
        edited("parts")
    }

    /** 立即跑一次 check_form（不防抖）。 */
    suspend fun checkNow() {
        // Uses the form as it is when the call runs, not when it was scheduled.
        try {
            conflicts = client.checkForm(form).conflicts
        } catch (_: Exception) {
            // best-effort：检查失败时保留原有冲突提示。
        }
    }

    private fun scheduleCheck() {
        // Rapid edits collapse: with edits at 0 ms and 300 ms and a 400 ms delay, a single check
        // runs at about 700 ms.
        checking?.cancel()
        val delay = checkDelayMs
        checking = scope.launch {
            delay(delay)
            checkNow()
        }
    }

    /** 可生成包：模板已定且不在 AI 填写中。 */
    val canGenerate: Boolean
        get() = form.templateKey != null && !filling

    /**
     * Clears form content and results; it does not touch checking, filling or suggesting.
     */
    fun reset() {
        sentence = ""
        form = MakeForm()
        filled = emptySet()
        suggestions = emptyMap()
        conflicts = emptyList()
        error = null
    }

    /**
     * 送进会话的 `ApplyBaseTemplate` 命令 + 分析草稿补丁。只在有 templateKey、且能在 [bagTypes] 里找到该类型的 Recipe 时产出，
     * 否则返回 null。Recipe 的部件与 `partParameters` 只留所选部件；颜色 / 材质并入 arguments；补丁带上用途、预算、难度。
     */
    fun commands(bagTypes: List<BagTypeChoice>): Pair<List<JSONValue>, JSONValue>? {
        // Returns null when there is no template, no matching choice, or a recipe that is not an
        // object.
        val key = form.templateKey ?: return null
        val choice = bagTypes.firstOrNull { it.key == key } ?: return null
        var recipeObj = choice.recipe as? JSONValue.Obj ?: return null   // 没有真 Recipe → 不造假
        // 尺寸：表单填了的覆盖 Recipe 默认，没填的保留。
        val bodyObj = recipeObj.value["body"] as? JSONValue.Obj
        // Only dimensions set on the form override the recipe; for example, widthMm 30 sets
        // body.width to 30.0 and keeps the default height.
        if (bodyObj != null) {
            val body = bodyObj.value.toMutableMap()
            form.widthMm?.let { body["width"] = JSONValue.Double64(it) }
            form.heightMm?.let { body["height"] = JSONValue.Double64(it) }
            form.depthMm?.let { body["depth"] = JSONValue.Double64(it) }
            recipeObj = JSONValue.Obj(recipeObj.value + ("body" to JSONValue.Obj(body)))
        }
        // 部件：表单未选时沿用 Recipe 的部件。
        val chosen = form.parts ?: (recipeObj.value["parts"] as? JSONValue.Arr)?.value?.mapNotNull { it.stringValue }.orEmpty()
        recipeObj = JSONValue.Obj(recipeObj.value + ("parts" to JSONValue.Arr(chosen.map { JSONValue.Str(it) })))
        (recipeObj.value["partParameters"] as? JSONValue.Obj)?.value?.let { pp ->
            val kept = pp.filterKeys { it in chosen }
            // partParameters keeps only the chosen parts and is removed entirely when none remain.
            recipeObj = if (kept.isEmpty()) JSONValue.Obj(recipeObj.value - "partParameters")
            else JSONValue.Obj(recipeObj.value + ("partParameters" to JSONValue.Obj(kept)))
        }
        val args = mutableMapOf<String, JSONValue>(
            "templateKey" to JSONValue.Str(key),
            "recipe" to recipeObj,
            "parts" to JSONValue.Arr(chosen.map { JSONValue.Str(it) }),
        )
        form.color?.let { args["exteriorColor"] = JSONValue.Str(it) }
        form.material?.let { args["exteriorAppearance"] = JSONValue.Obj(mapOf("material" to JSONValue.Str(it))) }
        // Fixed ids and confidence 1.0 mark this command as coming from the form rather than from
        // an analysed intent.
        val apply = JSONValue.Obj(mapOf(
            "commandId" to JSONValue.Str("cmd_form"),
            "kind" to JSONValue.Str("ApplyBaseTemplate"),
            "arguments" to JSONValue.Obj(args),
            "sourceIntentId" to JSONValue.Str("int_form"),
            "confidence" to JSONValue.Double64(1.0),
            "reversibility" to JSONValue.Str("structural"),
            "validationRequirements" to JSONValue.Arr(emptyList()),
            "executable" to JSONValue.Bool(true),
        ))
        // 表单的用途、预算、难度写进分析草稿补丁。
        val draft = mutableMapOf<String, JSONValue>()
        // An empty purpose string is left out of the draft.
        form.purpose?.takeIf { it.isNotEmpty() }?.let { draft["purpose"] = JSONValue.Str(it) }
        form.budget?.let { draft["budget"] = JSONValue.Double64(it) }
        form.difficulty?.let { draft["difficulty"] = JSONValue.Str(it) }
        // Always one command, paired with a draft that may be an empty object.
        return listOf(apply) to JSONValue.Obj(draft)
    }
}
