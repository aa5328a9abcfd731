package xin.dwy520ryj.bagdesign.designintent

import android.util.Base64
import xin.dwy520ryj.bagdesign.bridge.EditorCommandPayload
import xin.dwy520ryj.bagdesign.bridge.EditorStatePayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValue.Arr
import xin.dwy520ryj.bagdesign.bridge.JSONValue.Double64
import xin.dwy520ryj.bagdesign.bridge.JSONValue.Int64
import xin.dwy520ryj.bagdesign.bridge.JSONValue.Null
import xin.dwy520ryj.bagdesign.bridge.JSONValue.Obj
import xin.dwy520ryj.bagdesign.bridge.JSONValue.Str
import xin.dwy520ryj.bagdesign.shell.DisplayName

/// The `design-intent.apply` editor channel: its wire args, the commands built
/// from a confirmed draft, and the status/detail the editor reports back.
object DesignIntentChannel {

    const val exteriorColorKey = "color:exterior"
    const val name = "design-intent.apply"
    const val partPrefix = "part:"
    const val templateKey = "template.golden-tote.base"

    /// `design-intent.apply` wire args: `{proposalId, commands}`.
    fun args(proposalId: String, commands: List<JSONValue>) = mapOf<String, JSONValue>(
        "proposalId" to Str(proposalId),
        "commands" to Arr(commands),
    )

    // ── Staging rules ────────────────────────────────────────────────────────
    // A closure part conflicts with a drawstring; only one strap may be
    // staged at a time.

    /// Closure features — mutually exclusive with a drawstring.
    val closureParts = setOf("flap", "top-zipper", "drawstring")
    /// Straps — only one is staged at a time.
    val exclusiveStraps = setOf("shoulder-strap", "waist-strap")

    /// Everything that must step out of the way when `part` is staged.
    /// Choosing the drawstring drops every other closure part; choosing any
    /// other closure part drops the drawstring. Straps hold one slot.
    fun conflictsOf(part: String): Set<String> {
        // Example: "drawstring" → {flap, top-zipper}; "flap" → {drawstring}; "waist-strap" →
        // {shoulder-strap}.
        if (part == "drawstring") return closureParts - part
        if (part in closureParts) return setOf("drawstring")
        if (part in exclusiveStraps) return exclusiveStraps - part
        return emptySet()
    }

    /// Commands for the confirmed draft. A command is dropped when any of its
    /// non-option items is unselected; otherwise the selected part variants are
    /// merged into its recipe, its selected edits are applied to `arguments`,
    /// option commands get the staged parts and exterior colour, and, when
    /// enabled, the photo becomes the `ApplyBaseTemplate` body pattern.
    /// Commands that aren't objects or carry no object `arguments` pass through
    /// unchanged.
    fun commandsIn(draft: ProposalDraft): List<JSONValue> {
        val allParts = draft.items.filter { it.item.isPart && it.selected }
        val selectedParts = allParts.mapNotNull { it.item.part }
        val colorSelected = draft.items.firstOrNull { it.item.featureKey == DesignIntentChannel.exteriorColorKey }
        return draft.response.commands.mapNotNull { command ->
            val commandObj = command as? JSONValue.Obj ?: return@mapNotNull command
            val commandId = command["commandId"]?.stringValue
            // Every non-option item of this command must be selected; an
            // option item may be dropped independently.
            val commandItems = draft.items.filter { it.item.commandId == commandId }
            val baseBlocker = commandItems.any { !it.item.isOption && !it.selected }
            if (baseBlocker) return@mapNotNull null
            // The selection check above runs first, so a command without object arguments is still
            // dropped when one of its non-option items is unselected.
            var arguments = (commandObj.value["arguments"] as? JSONValue.Obj ?: return@mapNotNull command).value.toMutableMap()
            // Merge each selected, resolved part variant's parameters into the
            // recipe's `partParameters`.
            val recipeObj = (arguments["recipe"] as? JSONValue.Obj)?.value?.toMutableMap()
            if (recipeObj != null) {
                val oldParameters = (recipeObj["partParameters"] as? JSONValue.Obj)?.value ?: emptyMap()
                val parameters = oldParameters.toMutableMap()
                // Sorting by part fixes the merge order; when two variants share a recipePart, the
                // later one's keys overwrite the earlier one's.
                for (variant in draft.partVariants.values.sortedBy { it.part }) {
                    if (variant.recipePart in selectedParts
                        && variant.part in draft.resolvedParts
                    ) {
                        val parameter = (parameters[variant.recipePart] as? JSONValue.Obj)?.value?.toMutableMap()
                            ?: mutableMapOf()
                        parameter.putAll(variant.parameters)
                        parameters[variant.recipePart] = JSONValue.Obj(parameter)
                    }
                }
                // An empty merge writes nothing, so a recipe that had no partParameters still has
                // none.
                if (parameters.isNotEmpty()) {
                    recipeObj["partParameters"] = JSONValue.Obj(parameters)
                }
                arguments["recipe"] = JSONValue.Obj(recipeObj)
            }
            commandItems.filter { it.selected }.forEach { confirmed ->
                val edited = confirmed.item.edit ?: return@forEach
                // Edits apply in draft item order, so a later edit at the same path wins. A path
                // like "recipe.size.widthMm" writes three levels deep.
                arguments = setting(confirmed.value, edited.path, arguments).toMutableMap()
                // A template edit also replaces the recipe.
                if (edited.kind == "template") {
                    // This replaces the whole recipe, discarding part parameters merged above; the
                    // option block below re-syncs parts against it.
                    confirmed.recipe?.let { arguments["recipe"] = it }
                }
            }
            if (commandItems.any { it.item.isOption }) {
                arguments["parts"] = JSONValue.Arr(selectedParts.map { Str(it) })
                // Keep the recipe's parts and partParameters in step with the
                // selected parts.
                val o = arguments["recipe"] as? JSONValue.Obj
                if (o != null) {
                    val recipe = o.value.toMutableMap()
                    recipe["parts"] = JSONValue.Arr(selectedParts.map { Str(it) })
                    val parameters = (recipe["partParameters"] as? JSONValue.Obj)?.value
                    if (parameters != null) {
                        val staged = parameters.filterKeys { it in selectedParts }
                        // When no selected part keeps parameters, the key is set to JSON null
                        // rather than an empty object.
                        recipe["partParameters"] = if (staged.isEmpty()) JSONValue.Null else JSONValue.Obj(staged)
                    }
                    arguments["recipe"] = JSONValue.Obj(recipe)
                }
                // Example: a selected "#a1b2c3" is sent as "#A1B2C3". A deselected or non-string
                // colour removes the key; with no colour item, existing arguments stay untouched.
                if (colorSelected?.selected == true && colorSelected.value.stringValue != null) {
                    arguments["exteriorColor"] = Str(colorSelected.value.stringValue!!.uppercase())
                } else if (colorSelected != null) {
                    arguments.remove("exteriorColor")
                }
            }
            // Existing exteriorAppearance keys are kept; only pattern, photoTexture and repeatMm
            // are overwritten.
            draft.photoTexture?.let { photoTexture ->
                if (
                    command["kind"]?.stringValue == "ApplyBaseTemplate"
                    && draft.usePhotoTexture
                ) {
                    val appearance = ((arguments["exteriorAppearance"] as? JSONValue.Obj)?.value ?: emptyMap()).toMutableMap()
                    appearance["pattern"] = Str("photo")
                    appearance["photoTexture"] = Str(
                        Base64.encodeToString(photoTexture, Base64.NO_WRAP),
                    )
                    appearance["repeatMm"] = Double64(draft.photoRepeatMm)
                    arguments["exteriorAppearance"] = JSONValue.Obj(appearance)
                }
            }
            JSONValue.Obj(commandObj.value.toMutableMap().apply { set("arguments", JSONValue.Obj(arguments)) })
        }
    }

    /// Place `value` at `path`, copying the objects along the way.
    private fun settingWrite(value: JSONValue, tree: JSONValue, path: List<String>): JSONValue {
        if (path.isEmpty()) return value
        // A missing or non-object node becomes a fresh object, so intermediate levels are created
        // as needed.
        val node = (tree as? JSONValue.Obj)?.value?.toMutableMap() ?: mutableMapOf()
        val key = path[0]
        node[key] = settingWrite(value, node[key] ?: JSONValue.Null, path.drop(1))
        return JSONValue.Obj(node)
    }
    private fun setting(value: JSONValue, path: String, arguments: Map<String, JSONValue>): Map<String, JSONValue> {
        val result = settingWrite(value, JSONValue.Obj(arguments), path.split("."))
        return (result as? JSONValue.Obj)?.value ?: arguments
    }

    /// Status and detail the editor reports for `design-intent.apply`.
    fun statusIn(state: EditorStatePayload?): String? =
        state?.parameters?.get(name)?.get("status")?.stringValue
    fun detailIn(state: EditorStatePayload?): String? =
        state?.parameters?.get(name)?.get("detail")?.stringValue

    /// Toolchain detail → one user-facing line. The detail joins several
    /// reasons into one string; show the first one that isn't a
    /// `has no target` clause, or else the first one.
    fun failureMessage(detail: String): String {
        // Longer prefixes are tried first so the colon and trailing space are stripped along with
        // the word.
        val cleaned = listOf("未应用：", "未应用: ", "未应用")
            .firstOrNull { detail.startsWith(it) }
            ?.let { detail.drop(it.length) }
            ?: detail
        // Example: "cmd_1: shape validation rejected; cmd_2 has no target" yields ["shape
        // validation rejected", "cmd_2 has no target"], and the first is chosen. The "has no
        // target" clause has no colon, so its id stays.
        val segments = cleaned.split(Regex("；|;|、"))
            .map { it.trim().replace(Regex("^cmd_[A-Za-z0-9_]+:\\s*"), "").trim() }
            .filter { it.isNotEmpty() }
        val chosen = segments.firstOrNull { !it.matches(Regex("^cmd_\\S+ has no target$")) }
            ?: segments.firstOrNull()
            ?: return "未应用"
        return "未能创建：${reason(chosen)}"
    }

    /// One raw toolchain clause → a user-facing Chinese phrase. Recognised
    /// clauses map to canned text; anything else goes through DisplayName and
    /// falls back to a generic line if that still has no non-ASCII text.
    private fun reason(raw: String): String = when {
        // Checks run in order and the first match wins.
        raw.startsWith("exterior colour rejected") -> "包身颜色没能用到所有部件上"
        raw.startsWith("exteriorColor must be") -> "识别出的颜色无效"
        raw.startsWith("shape validation rejected") -> "估算的尺寸做不出这个包型"
        raw.matches(Regex("^cmd_\\S+ has no target$")) -> "没有找到要调整尺寸的包身"
        raw.endsWith("above the definition max") || raw.endsWith("below the definition min") -> "尺寸超出可做范围"
        raw.startsWith("unknown template") || raw.startsWith("unknown part") -> "暂不支持这个包型"
        raw.startsWith("recipe ") -> "包型配方无效"
        else -> {
            val polished = DisplayName.error(raw)
            // Non-ASCII output is taken to mean DisplayName produced a localised phrase.
            if (polished.any { it.code >= 0x80 }) polished else "方案校验没通过"
        }
    }

    /// Fabricated `design-intent.apply` parameter for the loopback harness.
    /// Empty `commands` → `not-applied`; otherwise `preview` → `proposal`,
    /// `commit` → `applied`, any other verb → `not-applied`.
    fun loopbackParameter(command: EditorCommandPayload): JSONValue {
        val args = command.args
        val proposalId = args?.get("proposalId")?.stringValue
        val commands = (args?.get("commands") as? JSONValue.Arr)?.value ?: emptyList()
        // This check runs before the verb, so even a commit with no commands reports not-applied.
        if (commands.isEmpty()) {
            return Obj(
                mapOf("status" to Str("not-applied"), "detail" to Str("未应用")),
            )
        }
        // A missing proposalId is echoed as JSON null.
        val base = mutableMapOf<String, JSONValue>("proposalId" to (proposalId?.let(::Str) ?: Null))
        when (command.verb) {
            "preview" -> base["status"] = Str("proposal")
            "commit" -> {
                base["status"] = Str("applied")
                base["revision"] = Int64(1)
                base["changeSetId"] = Str("loopback-cs")
            }
            else -> {
                base["status"] = Str("not-applied")
                base["detail"] = Str("未应用")
            }
        }
        return Obj(base)
    }
}
