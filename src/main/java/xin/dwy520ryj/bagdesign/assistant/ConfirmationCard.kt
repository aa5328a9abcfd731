package xin.dwy520ryj.bagdesign.assistant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import xin.dwy520ryj.bagdesign.assembly.PartVariant
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * One set of proposed changes awaiting (or having received) the user's answer. Declining (or an executor
 * failure) is reported back per call through [results], so the model can adapt.
 */
class ConfirmationCard {
    sealed class State {
        object Pending : State(); object Applying : State()
        object Declined : State()
        /** A failed apply's reason; the tool result says "failed", never "user_declined". */
        data class Failed(val reason: String) : State()
        /** [groupId] is the group this apply created, if any. */
        data class Applied(val groupId: String?) : State(); object Undone : State()
    }

    val id: String
    val calls: List<AssistantPendingCall>
    /** Call id → the reason that call was refused instead of planned. */
    val refused: Map<String, String>
    val items: List<CardItem>
    /**
     * Held in Compose state, so UI that reads it recomposes when the card moves between states.
     */
    var state: State by mutableStateOf(State.Pending)
    /** The project this apply created, reported back as `projectId`. */
    var createdProjectId: String? = null
    /** The image job an image call submitted, reported back as `jobId`. */
    var imageJob: UUID? = null

    val label: String get() = CardPlanner.label(items)

    /** The message from a failed apply; null while not failed. */
    val failureReason: String? get() = (state as? State.Failed)?.reason

    constructor(calls: List<AssistantPendingCall>, items: List<CardItem>,
                refused: Map<String, String> = emptyMap()) {
        // With no calls the id is a fresh random UUID; otherwise the card takes its first call's
        // id.
        this.id = calls.firstOrNull()?.id ?: UUID.randomUUID().toString()
        this.calls = calls; this.items = items; this.refused = refused
    }

    /** Validate every call and build the card; a call that cannot be honoured is refused on its own. */
    constructor(calls: List<AssistantPendingCall>, digest: JSONValue,
                parts: List<PartVariant>) {
        this.id = calls.firstOrNull()?.id ?: UUID.randomUUID().toString()
        this.calls = calls
        val refused = LinkedHashMap<String, String>()
        // The first call named in CardPlanner.alone claims the card. Every other call is refused,
        // with one of two messages depending on whether it is also in alone.
        val solo = calls.firstOrNull { it.name in CardPlanner.alone }
        val items = ArrayList<CardItem>()
        for (call in calls) {
            val failure = when {
                solo != null && call.id != solo.id ->
                    if (call.name in CardPlanner.alone) "一次只能做一件：新建项目或出图"
                    else "新建项目和出图要单独确认，这一项没有执行"
                else -> try { items += CardPlanner.items(call, digest, parts); null }
                    catch (e: CardPlanner.Failure) { e.message ?: "无法执行" }
                    catch (e: Exception) { "无法执行" }
            }
            // A refused call contributes no items, and results() reports it as failed whatever the
            // card's state.
            failure?.let { refused[call.id] = it }
        }
        this.items = items
        this.refused = refused
    }

    /**
     * The per-call outcomes, in call order, reported back to the model: applied (carrying what was created,
     * and an image job's id), failed, or declined.
     */
    fun results(): List<AssistantToolResult> = calls.map { call ->
        refused[call.id]?.let { message ->
            return@map AssistantToolResult(call.id, JSONValue.Obj(mapOf(
                "status" to JSONValue.Str("failed"), "error" to JSONValue.Str(message))))
        }
        val changes = items.filter { it.callId == call.id }.map { JSONValue.Str(it.change) }
        // Pending, Applying and Declined all fall through to user_declined.
        AssistantToolResult(call.id, when (val s = state) {
            is State.Applied, State.Undone -> {
                val fields = mutableMapOf<String, JSONValue>(
                    "status" to JSONValue.Str("applied"), "changes" to JSONValue.Arr(changes))
                createdProjectId?.let { fields["projectId"] = JSONValue.Str(it) }
                // createdProjectId and imageJob are added to every unrefused call's result. A job
                // also switches the status to submitted.
                imageJob?.let { fields["jobId"] = JSONValue.Str(it.toString()); fields["status"] = JSONValue.Str("submitted") }
                JSONValue.Obj(fields)
            }
            is State.Failed -> JSONValue.Obj(mapOf("status" to JSONValue.Str("failed"), "error" to JSONValue.Str(s.reason)))
            else -> JSONValue.Obj(mapOf("status" to JSONValue.Str("user_declined")))
        })
    }
}
