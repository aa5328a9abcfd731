/*
 * Keeps one chat conversation per project in Compose state and drives each assistant turn through
 * its server round trips. load opens a server session and rebuilds the stored history, and send
 * posts the user's text, encoded photos, an editor digest and the current selection. follow
 * publishes a returned turn and starts one polling job for it. When a turn waits on tool calls,
 * handlePending runs the unconfirmed calls, gathers the confirm calls into one card, suspends
 * until a decision arrives, and deliver submits every result together. The editor session is held
 * weakly, so without a live session the applier is null and the runner is built with a null
 * session.
 */
package xin.dwy520ryj.bagdesign.assistant

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import xin.dwy520ryj.bagdesign.aiimage.AIImageKind
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.library.LogoLibrary
import xin.dwy520ryj.bagdesign.tasks.ServerJob

/**
 * Client-side state of the AI assistant chat: sends messages, follows a turn by
 * polling, runs the local tool calls the server asks for, and applies or
 * declines the edits a confirmation card describes. The screen renders
 * [items]/[canSend]/[busy].
 */
class AssistantModel(
    val client: AssistantServicing,
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /**
     * Key into conversations for every derived property; while it is null, items is empty and
     * canSend and busy are false.
     */
    var presentedProject: String? by mutableStateOf(null)
    var input: String by mutableStateOf("")
    var photos: List<Bitmap> by mutableStateOf(emptyList())
    var focus: String? by mutableStateOf(null)
    /**
     * Keyed by "user-<turnId>", the same id the sent User item gets, so the original bitmaps can
     * be matched to that bubble.
     */
    var sentPhotos: Map<String, List<Bitmap>> by mutableStateOf(emptyMap())
        private set
    var sending: Boolean by mutableStateOf(false)
        private set
    /**
     * Set only when send fails with a quota failure, holding that failure's message and true; the
     * next successful send clears it.
     */
    var blocked: Pair<String, Boolean>? by mutableStateOf(null)
        private set
    var loading: Boolean by mutableStateOf(false)
        private set
    var loadError: String? by mutableStateOf(null)
        private set
    /**
     * Base delay: followTask starts polling at this value and doubles it, and deliver starts its
     * backoff at three times this value; both are capped at 8000 ms.
     */
    var pollIntervalMs: Long = 350
    /**
     * When this is unset or returns null, the self-check snapshot comes from runner.snapshot
     * instead.
     */
    var takeSnapshot: (suspend (String) -> ByteArray?)? = null

    /**
     * turns is a snapshot-state list, so replacing an entry in update is seen by the screen that
     * reads items.
     */
    private class Conversation(
        var sessionId: String,
        var history: List<AssistantItem> = emptyList(),
        /** Each sent or resumed item paired with the turn that answers it. */
        var turns: MutableList<Pair<AssistantItem, AssistantTurn?>> = mutableStateListOf(),
    )

    /**
     * Keyed by project id; handlePending moves an entry to a new key when a card creates a
     * project.
     */
    private val conversations: MutableMap<String, Conversation> = mutableStateMapOf()
    /**
     * At most one follow job at a time; follow cancels the previous job before starting a new one,
     * and cancelTurn cancels the current one.
     */
    private var polling: Job? = null
    /**
     * Every call id of a card maps to the same card, so turnItems dedupes by card id.
     */
    private val cards: MutableMap<String, ConfirmationCard> = mutableStateMapOf()
    private val reviews: MutableMap<String, ProjectReview> = mutableMapOf()
    /**
     * Removing an entry before resuming it makes a second apply or decline tap on the same card do
     * nothing.
     */
    private val decisions: MutableMap<String, CancellableContinuation<Boolean>> = mutableMapOf()
    /**
     * Holds the comma-joined id lists of pending rounds already taken, so seeing the same waiting
     * state again neither reruns tools nor raises a second card.
     */
    private val handled = mutableSetOf<String>()
    /**
     * Turn ids the user cancelled; deliver gives up on them, and a card resumed after cancellation
     * is declined.
     */
    private val stopped = mutableSetOf<String>()
    /**
     * Turn ids whose self-check snapshot is being taken; turnItems shows a check indicator for
     * them.
     */
    private val checking = mutableSetOf<String>()
    private var session: WeakReference<EngineSession>? = null

    /**
     * Tool runs, card application and image generation reach the editor only after this call; the
     * session is kept as a weak reference.
     */
    fun attach(session: EngineSession) { this.session = WeakReference(session) }

    /**
     * A new runner is built on every access around whichever session is alive at that moment,
     * possibly none.
     */
    private val runner: AssistantToolRunner get() =
        AssistantToolRunner(this.session?.get())

    /**
     * Built fresh on each access. Without a live session it is null, so undo does nothing, canUndo
     * is false and an approved card in handlePending is not applied.
     */
    val applier: CardApplier? get() {
        val session = this.session?.get() ?: return null
        return CardApplier(session.bridge, { session.editorState }, context).also { ca ->
            ca.generateImage = { kind, scene -> generateImage(kind, scene) }
            ca.createCustomShape = { spec -> createShapeAndOpenProject(session, spec) }
            ca.logos = { LogoLibrary.shared(context).logos }
            ca.logoPng = { logo -> LogoLibrary.shared(context).png(logo) }
        }
    }

    /**
     * Submits an AI image job of the given kind for the open project, with the
     * scene as its note, and returns the id of the job it started.
     */
    suspend fun generateImage(kind: String, scene: String?): UUID {
        // Each failure is a CardPlanner.Failure whose message the card can show.
        val session = this.session?.get() ?: throw CardPlanner.Failure("没有打开的项目")
        val projectId = session.editorState?.projectLifecycle?.openProjectId
            ?: throw CardPlanner.Failure("没有打开的项目")
        val svc = session.aiImage
        if (!svc.isSignedIn) throw CardPlanner.Failure("出图需要先登录")
        svc.load(projectId)
        svc.references = runner.referenceFiles()
        // An unknown kind name falls back to PRODUCT.
        svc.kind = AIImageKind.of(kind) ?: AIImageKind.PRODUCT
        svc.note = scene ?: ""
        // Success is detected only by focusedJob changing to a non-null job; a message set by
        // submit, or an unchanged job, counts as failure.
        val before = svc.focusedJob
        svc.submit()
        svc.message?.let { throw CardPlanner.Failure(it) }
        val job = svc.focusedJob
        if (job == null || job == before) throw CardPlanner.Failure("出图没有开始")
        return job
    }

    /**
     * Rebuilt on every read: stored history first, then each turn's triggering item followed by
     * that turn's rendered items, in the order they were sent.
     */
    val items: List<AssistantItem> get() {
        val key = presentedProject ?: return emptyList()
        val conv = conversations[key] ?: return emptyList()
        val result = conv.history.toMutableList()
        for ((item, turn) in conv.turns) {
            // Resumed Failure placeholders carry empty text — no empty bubble.
            val failure = item as? AssistantItem.Failure
            if (failure == null || failure.text.isNotEmpty()) result.add(item)
            if (turn != null) result.addAll(turnItems(turn))
        }
        return result
    }

    /**
     * Needs a loaded conversation, no send in flight, non-blank text or at least one photo, and no
     * unfinished last turn.
     */
    val canSend: Boolean get() {
        if (sending) return false
        val key = presentedProject ?: return false
        if (conversations[key] == null) return false
        return (input.trim().isNotEmpty() || photos.isNotEmpty()) && !busy
    }

    /**
     * Only the last entry's turn counts; a failure entry without a turn in that position makes
     * this false.
     */
    val busy: Boolean get() {
        val key = presentedProject ?: return false
        val turn = conversations[key]?.turns?.lastOrNull()?.second ?: return false
        return !turn.finished
    }

    fun present(projectId: String, draft: String? = null, focus: String? = null) {
        presentedProject = projectId
        this.focus = focus
        if (!draft.isNullOrEmpty()) input = draft
        // The loading flag is shared across projects, so while any load runs a second present does
        // not start another.
        if (conversations[projectId] == null && !loading) scope.launch { load(projectId) }
    }

    fun dismiss() { presentedProject = null }

    /**
     * On success this replaces any conversation kept for the project. On failure no conversation
     * is stored and loadError holds the message, so a later present loads again. Exceptions that
     * are not AssistantFailure show the Network message.
     */
    suspend fun load(projectId: String) {
        loading = true
        loadError = null
        try {
            val view = client.openSession(projectId)
            val conv = Conversation(sessionId = view.sessionId)
            conv.history = historyItems(view.messages)
            conversations[projectId] = conv
            view.activeTurn?.let { turn ->
                // An empty placeholder anchors the resumed turn; [items] hides it.
                val item = AssistantItem.Failure(id = "resume-${turn.turnId}", text = "")
                conv.turns.add(item to turn)
                // Resumes following the turn that was still active on the server when the session
                // opened.
                follow(turn, projectId)
            }
        } catch (failure: AssistantFailure) {
            loadError = failure.displayMessage
        } catch (_: Exception) {
            loadError = AssistantFailure.Network.displayMessage
        } finally {
            loading = false
        }
    }

    /**
     * Does nothing without a presented, loaded conversation or when canSend is false.
     */
    suspend fun send() {
        val key = presentedProject ?: return
        val conv = conversations[key] ?: return
        val sessionId = conv.sessionId
        if (!canSend) return
        val text = input.trim()
        // Photos for which jpeg returns null are dropped, so the User item's photo count counts
        // only the encoded ones.
        val shots = photos.mapNotNull { BridgeReviewCapture.jpeg(it, 1024) }
        sending = true
        try {
            // The digest is best-effort: a failed read sends none.
            val digest = runCatching { runner.digest() }.getOrNull()
            val st = session?.get()?.editorState
            val turn = client.send(sessionId, text, shots, digest, AssistantToolRunner.selection(st))
            // Input, blocked and photos are cleared only after the server accepted the turn, so a
            // failed send keeps the draft for a retry.
            input = ""
            blocked = null
            if (photos.isNotEmpty()) sentPhotos = sentPhotos + ("user-${turn.turnId}" to photos)
            photos = emptyList()
            val item = AssistantItem.User(id = "user-${turn.turnId}", text = text, photos = shots.size)
            conversations[key]?.turns?.add(item to turn)
            follow(turn, key)
        } catch (failure: AssistantFailure) {
            // A quota failure shows the blocked banner instead of a chat item. Other failures add
            // a Failure item with a random id and no turn, which leaves busy false.
            if (failure.isQuota) blocked = failure.displayMessage to true
            else conversations[key]?.turns?.add(AssistantItem.Failure(id = UUID.randomUUID().toString(), text = failure.displayMessage) to null)
        } catch (_: Exception) {
            conversations[key]?.turns?.add(AssistantItem.Failure(id = UUID.randomUUID().toString(), text = AssistantFailure.Network.displayMessage) to null)
        } finally {
            sending = false
        }
    }

    /** Puts a suggestion into the input and sends it. */
    suspend fun sendSuggestion(text: String) {
        input = text
        send()
    }

    fun addPhotos(images: List<Bitmap>) {
        // Keeps the first MAX_PHOTOS; e.g. 3 held plus 2 new keeps 4, dropping the last new one.
        photos = (photos + images).take(MAX_PHOTOS)
    }

    fun removePhoto(index: Int) {
        if (index < 0 || index >= photos.size) return
        photos = photos.toMutableList().also { it.removeAt(index) }
    }

    /**
     * Matches only the Assistant id of the last segment of a running last turn that has text; e.g.
     * turn "t1" with last segment round 2 matches "t1-2".
     */
    fun isStreaming(id: String): Boolean {
        val key = presentedProject ?: return false
        val turn = conversations[key]?.turns?.lastOrNull()?.second ?: return false
        if (turn.status != "RUNNING") return false
        val last = turn.segments.lastOrNull() ?: return false
        if (last.text.isEmpty()) return false
        return id == "${turn.turnId}-${last.round}"
    }

    suspend fun cancelTurn() {
        val key = presentedProject ?: return
        val turn = conversations[key]?.turns?.lastOrNull()?.second ?: return
        if (turn.finished) return
        // Marked before the loop is cancelled, so deliver and a resumed handlePending both see the
        // stop.
        stopped.add(turn.turnId)
        // Cancels the poll loop, then resolves waiting cards as declined so later taps on them do
        // nothing. The cancelled loop no longer marks them, so they are marked here.
        polling?.cancel()
        for (call in turn.pending.orEmpty()) {
            val card = cards[call.id] ?: continue
            decisions.remove(card.id)?.let { it.resume(false); card.state = ConfirmationCard.State.Declined }
        }
        // The server's final state replaces the turn only if the cancel call succeeds; otherwise
        // the local turn is left as it was.
        val final = runCatching { client.cancel(turn.turnId) }.getOrNull()
        if (final != null) update(final, key)
    }

    fun imageJob(id: UUID): ServerJob? {
        val svc = session?.get()?.aiImage ?: return null
        return svc.jobs?.firstOrNull { it.id == id }
    }
    fun imageURLs(job: ServerJob): List<File> =
        job.imageIds.mapNotNull { session?.get()?.aiImage?.imageURL(it) }
    fun openImages(id: UUID) {
        val session = session?.get() ?: return
        val key = presentedProject ?: return
        // Clears presentedProject first, so the chat sheet closes before the AI-image sheet opens
        // on the job.
        presentedProject = null
        scope.launch { openImages(session, id, key) }
    }

    /**
     * Each acts only while the card's decision is pending; after that the lookup finds nothing.
     */
    fun apply(card: ConfirmationCard) { decisions.remove(card.id)?.resume(true) }
    fun decline(card: ConfirmationCard) { decisions.remove(card.id)?.resume(false) }
    fun undo(card: ConfirmationCard) {
        val ca = applier ?: return
        scope.launch { ca.undo(card) }
    }

    fun canUndo(card: ConfirmationCard): Boolean = applier?.canUndo(card) ?: false

    /**
     * The confirmation card for a review improvement's fix calls, built without
     * registering it among the chat's cards. Null when the improvement carries
     * no fix calls.
     */
    suspend fun card(improvement: ProjectReview.Improvement): ConfirmationCard? {
        val fix = improvement.fix
        if (fix.isNullOrEmpty()) return null
        val digest = runCatching { runner.digest() }.getOrNull()
            ?: JSONValue.Obj(mapOf())
        // Ids are "<improvement id>-fix-<index>"; e.g. improvement "i3" with two calls gives
        // "i3-fix-0" and "i3-fix-1".
        val pending = fix.mapIndexed { i, call ->
            AssistantPendingCall(
                id = "${improvement.id}-fix-$i", name = call.name,
                confirm = true, arguments = call.arguments,
            )
        }
        return ConfirmationCard(pending, digest, PartLibrary.shared.official)
    }

    private fun follow(turn: AssistantTurn, projectId: String) {
        // Publishes the turn at once, so the screen shows it before the first poll returns.
        update(turn, projectId)
        polling?.cancel()
        polling = scope.launch { followTurn(this@AssistantModel, turn, projectId) }
    }

    /**
     * Loops while the turn is RUNNING. A waiting turn goes to handlePending, which can suspend
     * until the user decides; null ends the loop. Poll delays double from the base: with 350 ms
     * they run 350, 700, 1400, 2800, 5600, then 8000 from then on. A failed poll keeps the old
     * turn and tries again after the next, longer delay.
     */
    private suspend fun followTask(start: AssistantTurn, projectId: String) {
        var turn = start
        var interval = pollIntervalMs
        while (turn.status == "RUNNING") {
            if (turn.waiting) {
                turn = handlePending(turn, projectId) ?: break
                interval = pollIntervalMs
                continue
            }
            delay(interval)
            interval = (interval * 2).coerceAtMost(8_000)
            turn = run {
                try {
                    client.turn(turn.turnId)
                } catch (_: AssistantFailure) {
                    null
                } catch (_: Exception) {
                    null // a lost poll is retried on the next tick
                }
            } ?: continue
            update(turn, projectId)
        }
    }

    /**
     * Searches every conversation, not only projectId, so a turn is still found after its
     * conversation was moved under a created project. It replaces the last matching entry and
     * keeps the item paired with it; a turn with no match is dropped.
     */
    internal fun update(turn: AssistantTurn, projectId: String) {
        for ((_, conv) in conversations) {
            val index = conv.turns.indexOfLast { it.second?.turnId == turn.turnId }
            if (index >= 0) {
                conv.turns[index] = conv.turns[index].first to turn
                return
            }
        }
    }

    /**
     * Server-tool calls run here and answer; edit calls surface as one card,
     * wait for the user, apply at most once, and have the result (or the
     * decline) sent back. Returns the turn's next state, or null if these calls
     * were already handled or the turn was stopped.
     */
    internal suspend fun handlePending(turn: AssistantTurn, projectId: String): AssistantTurn? {
        val pending = turn.pending.orEmpty()
        val key = pending.joinToString(",") { it.id }
        // The key is recorded before any work, so a concurrent or repeated pass with the same
        // pending ids returns null.
        if (key in handled) return null
        handled.add(key)
        val results = mutableListOf<AssistantToolResult>()
        for (call in pending) {
            // Calls without confirm run in order here, and their results are collected before any
            // card is raised.
            if (call.confirm) continue
            val result = runner.run(call)
            val session = this.session?.get()
            // Keeping the finished review lets turnItems show it in place of that call's working
            // label.
            if (call.name == "review_project" && session != null) {
                val done = session.review.phase as? ReviewModel.Phase.Done
                if (done != null) reviews[call.id] = done.review
            }
            results.add(result)
        }
        val editCalls = pending.filter { it.confirm }
        // With no edit calls, the tool results are sent back at once.
        if (editCalls.isEmpty()) return deliver(results, turn)
        val base = runCatching { runner.digest() }.getOrNull()
            ?: JSONValue.Obj(mapOf())
        val card = ConfirmationCard(editCalls, base, PartLibrary.shared.official)
        // Registered under every edit call id so each tool mark finds it; update then re-renders
        // so the card appears.
        for (call in editCalls) cards[call.id] = card
        update(turn, projectId)
        // Suspends until apply, decline or cancelTurn resumes this continuation.
        val apply = suspendCancellableCoroutine<Boolean> { continuation ->
            decisions[card.id] = continuation
        }
        // A turn cancelled while its card waited is never applied, even if apply was tapped.
        if (!apply || turn.turnId in stopped) card.state = ConfirmationCard.State.Declined
        else applier?.apply(card)
        // Results are taken in every case, so a decline is also reported to the server.
        val edits = card.results().toMutableList()
        // When an applied edit asks for a self-check, attach one snapshot of the
        // result to that edit's tool result.
        if (card.state is ConfirmationCard.State.Applied) {
            // Only the first result, in edit order, whose call asked for a self-check gets the
            // image; e.g. if the second and third calls both ask, only the second's result does.
            val checkIndex = edits.indexOfFirst { r -> editCalls.any { it.id == r.toolCallId && it.selfCheck == true } }
            if (checkIndex >= 0) {
                // update runs after the id is added, so the check indicator shows while the
                // snapshot is taken.
                checking.add(turn.turnId)
                update(turn, projectId)
                val view = takeSnapshot?.invoke(CHECK_VIEW) ?: runner.snapshot(CHECK_VIEW)
                if (view != null) edits[checkIndex] = edits[checkIndex].copy(images = listOf(view))
                checking.remove(turn.turnId)
            }
        }
        results.addAll(edits)
        // A created project: the stream now belongs to the fresh id.
        val created = card.createdProjectId
        // Moves the conversation to the created project's id, and the presented project follows so
        // the chat stays open.
        if (created != null && created != projectId) {
            conversations[projectId]?.let { conv ->
                conversations[created] = conv
                conversations.remove(projectId)
                if (presentedProject == projectId) presentedProject = created
            }
        }
        return deliver(results, turn)
    }

    /** Submits the round's results in one call, retrying with backoff until the turn moves on. */
    private suspend fun deliver(results: List<AssistantToolResult>, start: AssistantTurn): AssistantTurn? {
        // Gives up once the turn is stopped. A failed submit is followed by a poll: a turn no
        // longer waiting, or waiting on a different list of call ids, has moved on and is
        // returned. Otherwise it waits and retries; with a 350 ms base the waits run 1050, 2100,
        // 4200, then 8000 from then on.
        var turn = start
        var backoff = pollIntervalMs * 3
        while (true) {
            if (turn.turnId in stopped) return null
            val digest = runCatching { runner.digest() }.getOrNull()
            val st = session?.get()?.editorState
            val submitted = runCatching {
                client.submit(turn.turnId, results, digest, AssistantToolRunner.selection(st))
            }.getOrNull()
            if (submitted != null) return submitted
            val polled = runCatching { client.turn(turn.turnId) }.getOrNull()
            if (polled != null) {
                if (!polled.waiting) return polled
                if (polled.pending?.map { it.id } != turn.pending?.map { it.id }) return polled
            }
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(8_000)
        }
    }

    /**
     * Each segment with text becomes an Assistant bubble with id "<turnId>-<round>". Each tool
     * mark shows its card once, else its review, else a working label while its status is
     * "pending"; other marks show nothing.
     */
    private fun turnItems(turn: AssistantTurn): List<AssistantItem> {
        val result = mutableListOf<AssistantItem>()
        val seen = mutableSetOf<String>()
        for (segment in turn.segments) {
            if (segment.text.isNotEmpty()) {
                result.add(AssistantItem.Assistant(id = "${turn.turnId}-${segment.round}", text = segment.text))
            }
            for (mark in segment.tools) {
                val card = cards[mark.id]
                val review = reviews[mark.id]
                when {
                    card != null -> if (seen.add(card.id)) result.add(AssistantItem.Card(card))
                    review != null -> result.add(AssistantItem.Review(id = mark.id, review = review))
                    mark.status == "pending" -> result.add(AssistantItem.Working(id = mark.id, text = working(mark.name)))
                }
            }
        }
        val last = turn.segments.lastOrNull()
        // Only one indicator is added: an active self-check first, then a running turn whose last
        // segment asks for a self-check and has no text yet, then thinking when nothing else shows
        // work.
        if (turn.turnId in checking) {
            result.add(AssistantItem.Working(id = "${turn.turnId}-check", text = "对照效果检查"))
        } else if (turn.status == "RUNNING" && last?.selfCheck == true && last.text.isEmpty()) {
            result.add(AssistantItem.Working(id = "${turn.turnId}-check", text = "对照效果检查"))
        } else if (turn.status == "RUNNING" && (last == null || last.text.isEmpty()) &&
            result.none { it is AssistantItem.Working }
        ) {
            result.add(AssistantItem.Working(id = "${turn.turnId}-thinking", text = "思考中"))
        }
        if (turn.status == "FAILED") {
            // Uses the server's error message when present, else a fixed fallback text.
            result.add(AssistantItem.Failure(id = "${turn.turnId}-failed", text = turn.error?.message ?: "AI 助手出错了，请重试"))
        }
        return result
    }

    companion object {
        /**
         * Cap applied by addPhotos.
         */
        const val MAX_PHOTOS = 4

        /** The camera view snapshotted for a self-check. */
        const val CHECK_VIEW = "threeQuarterFrontLeft"

        /** Suggested first messages. */
        val suggestions: List<String> = listOf(
            "包身颜色换一下",
            "高度加长一点",
            "包身换个材质",
            "换一条肩带",
            "包口加个拉链",
            "帮我看看还能怎么改",
        )

        /** Tool names whose stored results the history shows as past edit cards. */
        val writeTools: Set<String> = setOf(
            "create_project", "set_dimensions", "set_part_parameter",
            "apply_material", "add_component", "remove_component", "replace_component",
            "place_logo", "remove_logo", "generate_image",
        )

        /** A client-side label for an in-flight tool call. */
        fun working(tool: String): String = when (tool) {
            "set_camera" -> "转到视角"
            "set_explode" -> "展开部件"
            "get_selection" -> "读取选中的部件"
            "search_materials" -> "查材质"
            "get_project" -> "读取项目"
            "get_bom" -> "计算用料"
            "snapshot" -> "拍一张看看"
            "review_project" -> "AI 评审中"
            "export_pattern_pdf" -> "导出纸样"
            "list_templates" -> "查包型"
            "search_components" -> "查部件"
            else -> "处理中"
        }

        /**
         * Rebuilds a stored conversation as items: the user's turns, the
         * assistant's answers, and write-tool results merged into past edit
         * cards. A merged card keeps a status other than `applied` once seen.
         */
        fun historyItems(entries: List<AssistantSessionView.Entry>): List<AssistantItem> {
            // Ids are "h-<index>" over all entries, so skipped entries leave gaps in the
            // numbering.
            val result = mutableListOf<AssistantItem>()
            for ((i, entry) in entries.withIndex()) {
                when (entry.role) {
                    "user" -> result.add(AssistantItem.User(id = "h-$i", text = entry.text.orEmpty(), photos = entry.images ?: 0))
                    "assistant" -> {
                        val text = entry.text
                        if (!text.isNullOrEmpty()) result.add(AssistantItem.Assistant(id = "h-$i", text = text))
                    }
                    else -> {
                        // Tool entries without a name, outside writeTools or without a result are
                        // skipped.
                        val name = entry.name ?: continue
                        if (name !in writeTools) continue
                        val toolResult = entry.result ?: continue
                        // Entries of changes that are not strings are dropped, and a missing list
                        // counts as empty.
                        val changes = (toolResult["changes"] as? JSONValue.Arr)?.value
                            ?.mapNotNull { it.stringValue } ?: emptyList()
                        // A missing status counts as "failed".
                        val status = toolResult["status"]?.stringValue ?: "failed"
                        val last = result.lastOrNull()
                        // Merges only into a PastCard that is the last item emitted; an assistant
                        // entry with empty text emits nothing, so it does not break the run.
                        // Status keeps the first one that is not "applied"; e.g. applied, failed,
                        // applied ends as failed.
                        if (last is AssistantItem.PastCard) {
                            result[result.size - 1] = last.copy(
                                changes = last.changes + changes,
                                status = if (last.status != "applied") last.status else status,
                            )
                        } else {
                            result.add(AssistantItem.PastCard(id = entry.id ?: "h-$i", changes = changes, status = status))
                        }
                    }
                }
            }
            return result
        }
    }
}
