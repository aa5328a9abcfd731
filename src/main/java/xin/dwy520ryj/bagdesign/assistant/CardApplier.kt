/*
 * Carries out a confirmed ConfirmationCard against the editor through NativeBridge and records the
 * outcome in card.state. A special first step (create project, custom shape, generate image) is
 * handed off outside any undo group. Otherwise every step runs inside one beginGroup/endGroup
 * group on assembly.history, and any failure sends abortGroup. Each step that joins history is
 * confirmed by polling the state() snapshot until the group's entry count grows or a new error
 * appears. After endGroup, the top undoGroupId is stored in Applied, and undo and canUndo compare
 * against it.
 */
package xin.dwy520ryj.bagdesign.assistant

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.delay

import xin.dwy520ryj.bagdesign.artwork.ArtworkCommands
import xin.dwy520ryj.bagdesign.artwork.ArtworkFileStore
import xin.dwy520ryj.bagdesign.artwork.ArtworkPanelState
import xin.dwy520ryj.bagdesign.artwork.ArtworkUpload
import xin.dwy520ryj.bagdesign.assistant.CardStep.Special
import xin.dwy520ryj.bagdesign.bridge.BridgeEnvelope
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorStatePayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.NativeBridge
import xin.dwy520ryj.bagdesign.bridge.ValidationIssue
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.designintent.DesignIntentChannel
import xin.dwy520ryj.bagdesign.library.LogoAsset
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * state is re-read on every poll, so it must return the editor's latest snapshot; null is treated
 * as no entries, no validation and sequence 0.
 */
class CardApplier(private val bridge: NativeBridge,
                  private val state: () -> EditorStatePayload?,
                  private val context: Context) {
    /**
     * Receives the name cut to 40 characters; if left null, apply fails with "暂时不能新建".
     */
    var createCustomShape: (suspend (String) -> String)? = null   // → projectId
    /**
     * Called with the step's kind and scene; the returned UUID is stored in card.imageJob, and
     * leaving this null fails the card with "出图暂不可用".
     */
    var generateImage: (suspend (String, String?) -> UUID)? = null
    /**
     * With these defaults, placeLogo finds no logo and always throws "Logo 库里还没有 Logo".
     */
    var logos: () -> List<LogoAsset> = { emptyList() }
    var logoPng: (LogoAsset) -> ByteArray? = { null }
    /**
     * Writes the imported logo file to disk once the editor lists it as staged.
     */
    var files = ArtworkFileStore(context)

    /** settle 等一步生效的最长时间（毫秒） */
    var settleTimeoutMs = 12_000L

    /**
     * Sets card.state to Applying, then ends in Applied, Failed or (via undo) Undone; it never
     * throws, because every failure is turned into Failed.
     */
    suspend fun apply(card: ConfirmationCard) {
        // The failure reason is the first refused reason if there is one.
        if (card.items.isEmpty()) {
            card.state = ConfirmationCard.State.Failed(card.refused.values.firstOrNull() ?: "没有可以应用的修改")
            return
        }
        card.state = ConfirmationCard.State.Applying
        // Only the first step of the first item is checked for a special; if it is one, the card's
        // other steps are never sent.
        val firstStep = card.items.firstOrNull()?.steps?.firstOrNull()

        // 建新项目：走意图管线，不进撤销组
        (firstStep?.special as? Special.CreateProject)?.let {
            createProject(card, it.templateKey, it.name, it.recipe); return
        }
        // 新建自定义件：交给 createCustomShape，不进撤销组
        (firstStep?.special as? Special.CreateCustomShape)?.let { c ->
            try {
                card.createdProjectId = createCustomShape?.invoke(c.name.take(40))
                    ?: throw CardPlanner.Failure("暂时不能新建")
                card.state = ConfirmationCard.State.Applied(null)
            } catch (e: CardPlanner.Failure) {
                card.state = ConfirmationCard.State.Failed(e.message ?: "没能新建")
            } catch (e: Exception) { card.state = ConfirmationCard.State.Failed(message(e)) }
            return
        }
        // 出图：交给 generateImage 排任务，不进撤销组
        (firstStep?.special as? Special.GenerateImage)?.let { g ->
            try {
                card.imageJob = generateImage?.invoke(g.kind, g.scene)
                    ?: throw CardPlanner.Failure("出图暂不可用")
                card.state = ConfirmationCard.State.Applied(null)
            } catch (e: CardPlanner.Failure) {
                card.state = ConfirmationCard.State.Failed(e.message ?: "出图失败")
            } catch (e: Exception) { card.state = ConfirmationCard.State.Failed(message(e)) }
            return
        }

        // 一整张卡 = 一个撤销组
        try {
            // If opening the group fails, no group exists yet, so the card fails without
            // abortGroup.
            bridge.requestEditorCommand(
                "beginGroup", "assembly.history",
                null, mapOf("label" to JSONValue.Str(card.label)),
            )
        } catch (e: Exception) {
            card.state = ConfirmationCard.State.Failed(message(e))
            return
        }

        for (item in card.items) {
            for (step in item.steps) {
                // Baselines for settle: entry count and issues that exist before this step is
                // sent.
                val groupBefore = groupEntries()
                // 基线：这一步排入前已有的校验问题
                val validationBefore = state()?.validation ?: emptyList()
                val envelope = try {
                    // 贴 logo 要分几条命令：导入、设目标、放置
                    if (step.special is Special.PlaceLogo) {
                        // placeLogo returns the envelope of its final commit, so that commit's
                        // sequence is the one settled below.
                        placeLogo(step.special.logoId, step.special.panelId, step.special.regionKey, step.special.widthMm)
                    } else bridge.requestEditorCommand(
                        channel = step.channel, verb = step.verb,
                        target = step.target, args = step.args, timeout = 20_000,
                    )
                } catch (e: CardPlanner.Failure) {
                    // Any thrown error aborts the whole group, undoing earlier steps of this card,
                    // and prefixes the item title to the reason.
                    abort(card, "${item.title}：${e.message ?: "失败"}")
                    return
                } catch (e: Exception) {
                    abort(card, "${item.title}：${message(e)}")
                    return
                }

                // Steps outside history are not settled; only a thrown error can fail them.
                if (!step.joinsHistory) continue
                // A missing sequence becomes 0, which any lastAppliedSequence already meets, so
                // settle judges problems from the first poll.
                val sequence = envelope.payload?.get("sequence")?.intValue ?: 0L
                // settle returns null on success or a readable reason, which aborts the group.
                settle(step, groupBefore, sequence, validationBefore)?.let {
                    abort(card, "${item.title}：$it")
                    return
                }
            }
        }
        // A failed endGroup aborts the group, and the card is marked failed.
        val endEnvelope = try { bridge.requestEditorCommand("endGroup", "assembly.history", null, null) } catch (e: Exception) {
            abort(card, message(e)); return
        }

        // This is read once the editor has applied endGroup and may be null. With null, undo and canUndo do nothing.
        awaitSequence(endEnvelope.payload?.get("sequence")?.intValue ?: 0L)
        val undoGroup = state()?.parameters?.get("assembly")?.get("history")
            ?.get("undoGroupId")?.stringValue
        card.state = ConfirmationCard.State.Applied(undoGroup)
    }

    /**
     * Wraps one ApplyBaseTemplate command in a design-intent proposal, commits it, and polls for
     * the intent's status; this path never opens an undo group.
     */
    private suspend fun createProject(card: ConfirmationCard, templateKey: String,
                                      name: String, recipe: JSONValue) {
        val args = JSONValue.Obj(mapOf(
            "commandId" to JSONValue.Str("cmd_assistant_create"),
            "kind" to JSONValue.Str("ApplyBaseTemplate"),
            "arguments" to JSONValue.Obj(mapOf(
                "templateKey" to JSONValue.Str(templateKey),
                // 给 recipe 带上名字（最多 40 字）
                "recipe" to if (recipe is JSONValue.Obj && recipe.value != null)
                    JSONValue.Obj(recipe.value + ("name" to JSONValue.Str(name.take(40)))) else recipe,
            )),
            "sourceIntentId" to JSONValue.Str("int_assistant"),
            "confidence" to JSONValue.Double64(1.0),
            "reversibility" to JSONValue.Str("structural"),
            "validationRequirements" to JSONValue.Arr(emptyList()),
            "executable" to JSONValue.Bool(true),
        ))
        // A status counts only after stateVersion passes this value, so a status left over from an
        // earlier intent is not mistaken for this one.
        val versionBefore = state()?.stateVersion ?: -1L
        val intent = try {
            // The proposal id includes the card id, so each card gets its own proposal.
            DesignIntentChannel.args("prp_assistant_${card.id}", listOf(args))
        } catch (e: Exception) {
            card.state = ConfirmationCard.State.Failed(message(e)); return
        }
        try {
            bridge.commitEditorCommand("design-intent.apply", "new", intent)
        } catch (e: Exception) {
            card.state = ConfirmationCard.State.Failed(message(e)); return
        }
        // Up to 300 polls with 50 ms delays, about 15 s at least, before giving up with "没能创建".
        repeat(300) {
            val s = state()
            if ((s?.stateVersion ?: -1L) > versionBefore && DesignIntentChannel.statusIn(s) == "applied") {
                // openProjectId 在 projectLifecycle 里，不在 envelope 顶层
                card.createdProjectId = s?.projectLifecycle?.openProjectId
                card.state = ConfirmationCard.State.Applied(null); return
            }
            // A detail is turned into a readable message; without one the fallback text is used.
            if ((s?.stateVersion ?: -1L) > versionBefore && DesignIntentChannel.statusIn(s) == "not-applied") {
                card.state = ConfirmationCard.State.Failed(
                    DesignIntentChannel.detailIn(s)?.let { DesignIntentChannel.failureMessage(it) } ?: "没能创建")
                return
            }
            delay(50)
        }
        card.state = ConfirmationCard.State.Failed("没能创建")
    }

    /**
     * Imports a logo, waits until the editor lists it as staged, saves the file, selects the
     * target slot, then commits the placement.
     */
    private suspend fun placeLogo(asset: String?, panel: String?, region: String?, widthMm: Double?): BridgeEnvelope {
        val lib = logos()
        // A given id that is not in the library also falls back to the most recently updated logo.
        val logo = (asset?.let { a -> lib.firstOrNull { it.id == a } } ?: lib.maxByOrNull { it.updatedAt })
        val png = logo?.let { logoPng(it) }
        if (logo == null || png == null) throw CardPlanner.Failure("Logo 库里还没有 Logo")
        val payload = ArtworkUpload.make(png, logo.name + ".png", "library")
        // Built from the upload's content hash; it is compared against each staged artworkKey
        // below, so it must follow the editor's key form.
        val key = "asset.artwork." + payload.contentHash.drop(7).take(16)
        // 先导入图库，再设目标槽位，最后 commit 放置
        bridge.requestEditorCommand(
            "artwork", ArtworkCommands.channel, null,
            ArtworkCommands.importArtwork(payload.mimeType, payload.contentHash, payload.pixelSize, payload.svgText,
                payload.hasAlpha, payload.colorProfile, "library", payload.fileName, createdAt = isoNow()),
        )
        // 轮询到 staged 出现，再把文件落盘
        var staged: ArtworkPanelState.Staged? = null
        // Polls up to 100 times, waiting 20 ms after each miss.
        repeat(100) {
            staged = state()?.parameters?.get(ArtworkCommands.channel)?.let { ArtworkPanelState.of(it) }
                ?.staged?.firstOrNull { it.artworkKey == key }
            if (staged == null) delay(20)
        }
        // Thrown as Failure, so apply aborts the group with the item title.
        val staged_ = staged ?: throw CardPlanner.Failure("Logo 没有导入")
        files.stage(payload, staged_, context)
        // The slot target is the panel id and region key joined by "#".
        val target = "${panel}#$region"
        bridge.requestEditorCommand("artwork", ArtworkCommands.channel,
            target, ArtworkCommands.setTarget)
        // The timeout matches the ordinary step path in apply.
        return bridge.requestEditorCommand(
            "commit", ArtworkCommands.channel, target,
            ArtworkCommands.place(key, "logo", widthMm), timeout = 20_000,
        )
    }

    /** 只撤自己这组 */
    suspend fun undo(card: ConfirmationCard): Unit {
        // Only an Applied card with a non-null groupId can be undone.
        val group = (card.state as? ConfirmationCard.State.Applied)?.groupId ?: return
        if (!canUndo(card)) return
        // A failed undo request is swallowed; the check below then leaves the card Applied.
        val undoEnvelope = try { bridge.requestEditorCommand("undo", "assembly.history", null, null) } catch (_: Exception) { null }
        undoEnvelope?.let { awaitSequence(it.payload?.get("sequence")?.intValue ?: 0L) }
        // 成功的证据：撤销把那一组弹出去了，assembly.history 里的 undoGroupId 不再是它
        val after = state()?.parameters?.get("assembly")?.get("history")?.get("undoGroupId")?.stringValue
        // Success is judged by the top group having changed, not by the undo reply.
        if (after != group) card.state = ConfirmationCard.State.Undone
    }

    fun canUndo(card: ConfirmationCard): Boolean {
        val group = (card.state as? ConfirmationCard.State.Applied)?.groupId ?: return false
        // True only while this card's group is still on top; once a later edit pushes another
        // group, this card can no longer be undone here.
        return state()?.parameters?.get("assembly")?.get("history")?.get("undoGroupId")?.stringValue == group
    }

    private suspend fun abort(card: ConfirmationCard, reason: String) {
        // abortGroup errors are ignored so the card still ends Failed.
        try { bridge.requestEditorCommand("abortGroup", "assembly.history", null, null) } catch (_: Exception) {}
        card.state = ConfirmationCard.State.Failed(reason)
    }

    private suspend fun awaitSequence(sequence: Long) {
        val deadline = System.currentTimeMillis() + settleTimeoutMs
        // Polls every 80 ms until the editor has applied the sequence or the timeout passes, with
        // no error on timeout.
        while ((state()?.lastAppliedSequence ?: 0L) < sequence && System.currentTimeMillis() < deadline) delay(80)
    }

    /**
     * Missing history or entries count as 0.
     */
    private fun groupEntries(): Int =
        (state()?.parameters?.get("assembly")?.get("history")?.get("group")?.get("entries")
            ?.intValue ?: 0L).toInt()

    /** 等这一步落进当前组：组内条目增加 → null；序号追平后出现新的严重问题 → 消息；超时 → 问题消息或“没有生效” */
    private suspend fun settle(step: CardStep, entriesBefore: Int, sequence: Long,
                               validationBefore: List<ValidationIssue>): String? {
        val deadline = System.currentTimeMillis() + settleTimeoutMs
        while (System.currentTimeMillis() < deadline) {
            // The step landed in the group; earlier issues are not checked.
            if (groupEntries() > entriesBefore) return null
            val snap = state()
            // shape 通道提交中时先不判问题
            val committing = step.channel == "shape" &&
                snap?.parameters?.get("shape")?.get("committing")?.boolValue == true
            // Problems are judged only once the editor has caught up to this step's sequence and
            // the shape channel is not mid-commit.
            val settled = (snap?.lastAppliedSequence ?: 0L) >= sequence && !committing
            // With no problem found the loop keeps waiting for the entry count; with the default
            // 12 000 ms that is about 150 polls.
            if (settled) problem(snap, step.channel, validationBefore)?.let { return it }
            delay(80)
        }
        // At the deadline, a last problem check supplies the reason; otherwise the step is
        // reported as not taking effect.
        return problem(state(), step.channel, validationBefore) ?: "没有生效"
    }

    private fun problem(state_: EditorStatePayload?, channel: String,
                        validationBefore: List<ValidationIssue>): String? {
        // No snapshot means no problem can be named.
        val state = state_ ?: return null
        // 只认这一步排入前没有的严重问题
        state.validation.firstOrNull { it.severity == "error" && it !in validationBefore }
            ?.let { return DisplayName.error(it.message) }
        val params = state.parameters
        when {
            // Any assembly.* channel checks feedback first, then ghost errors.
            channel.startsWith("assembly.") -> {
                // 先看 feedback 的第一条消息
                (params["assembly"]?.get("feedback") as? JSONValue.Arr)?.value?.firstOrNull()
                    ?.get("message")?.stringValue?.let { return DisplayName.error(it) }
                // 再看 ghost 里第一条 error 级问题
                (params["assembly"]?.get("ghost")?.get("issues") as? JSONValue.Arr)?.value
                    ?.firstOrNull { it.get("severity")?.stringValue == "error" }?.get("message")?.stringValue
                    ?.let { return DisplayName.error(it) }
            }
            // A missing code is passed as an empty string; if DisplayName has no text for it, a
            // generic size message is used.
            channel == "shape" -> {
                // 尺寸问题是问题码，交给 DisplayName 转成可读文案
                (params["shape"]?.get("issues") as? JSONValue.Arr)?.value
                    ?.firstOrNull { it.get("severity")?.stringValue == "error" }
                    ?.let { i ->
                        return DisplayName.shapeIssue(i.get("code")?.stringValue ?: "", i.get("parameter")?.stringValue)
                            ?: "尺寸做不出来"
                    }
            }
            channel == "material" -> (params["material"]?.get("issues") as? JSONValue.Arr)?.value
                ?.firstOrNull { it.get("severity")?.stringValue == "error" }?.get("message")?.stringValue
                ?.let { return DisplayName.error(it) }
        }
        // Other channels are judged only by the validation list above.
        return null
    }

    /**
     * BridgeError shows its message; other errors use toString, class name included.
     */
    private fun message(error: Throwable): String =
        DisplayName.error(if (error is BridgeError) error.message else error.toString())

    /**
     * A new formatter per call, set to UTC, yields ISO-8601 seconds with a literal Z suffix.
     */
    private fun isoNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
}
