/*
 * Turns one agent tool call into editor commands on the engine bridge and packs the outcome into a
 * JSON result keyed by the call id. run picks a branch by tool name; most branches send a command
 * through session.bridge and then read back session.editorState, so state is read only after the
 * command returns. snapshot and referenceFiles start an export on the presentation channel, then
 * poll editor state every 150 ms until fresh files appear. Exceptions raised inside a branch,
 * apart from cancellation, become a result whose status is "failed" instead of propagating.
 */
package xin.dwy520ryj.bagdesign.assistant

import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.EditorStatePayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.presentation.PresentationCommands
import xin.dwy520ryj.bagdesign.presentation.PresentationPanelState
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * Dispatches an assistant tool call to the local engine and returns the JSON result to send back to
 * the agent.
 *
 * Only the supported tools are handled; anything else fails, and error reasons go through
 * [DisplayName] before they are handed to the agent.
 */
class AssistantToolRunner(private val session: EngineSession?) {
    /** Run one tool call end-to-end and produce the result (plus any images for a `snapshot`). */
    suspend fun run(call: AssistantPendingCall): AssistantToolResult {
        // With no session the call ends at once with a failed result, and no command is sent.
        val session = session ?: return failed(call, "引擎还没准备好")
        return try {
            when (call.name) {
                "get_project" -> AssistantToolResult(call.id, digest())
                "get_bom" -> {
                    // Opening the make panel is best effort; the summary is read from the current state either way.
                    runCatching {
                        // The make panel command gets a 20 s timeout; its failure is ignored, but
                        // CancellationException is rethrown so cancelling the coroutine still
                        // stops the call.
                        session.bridge.requestEditorCommand("make", "make", null, mapOf("action" to JSONValue.Str("open")), 20_000L)
                    }.onFailure { if (it is CancellationException) throw it }
                    // A null from makeSummary means the make parameters hold no usable summary
                    // yet, which is reported as a failure.
                    val summary = BridgeReviewCapture.makeSummary(session.editorState?.parameters?.get("make"))
                        ?: return failed(call, "制作清单还没生成")
                    AssistantToolResult(call.id, summary)
                }
                "get_selection" -> AssistantToolResult(call.id, selection(session.editorState))
                "snapshot" -> {
                    // Without a "view" argument the same default view name as set_camera is used.
                    val view = call.arguments["view"]?.stringValue ?: "threeQuarterFrontLeft"
                    // snapshot gives null when its commands fail or no fresh image shows up within
                    // its poll window; both cases become a failed result.
                    val jpeg = snapshot(view)
                    if (jpeg != null) {
                        AssistantToolResult(
                            call.id,
                            JSONValue.Obj(
                                mapOf(
                                    "status" to JSONValue.Str("done"),
                                    "view" to JSONValue.Str(view),
                                ),
                            ),
                            listOf(jpeg),
                        )
                    } else {
                        failed(call, "没有拍到画面")
                    }
                }
                "review_project" -> {
                    session.review.run(session.editorState?.projectLifecycle?.openProjectId ?: "", session.editorState?.projectLifecycle?.revisionId)
                    // The phase is read right after review.run returns; any phase other than Done
                    // or Failed is reported as an unfinished review.
                    when (val p = session.review.phase) {
                        is ReviewModel.Phase.Done -> AssistantToolResult(call.id, reviewSummary(p.review))
                        is ReviewModel.Phase.Failed -> failed(call, p.reason)
                        else -> failed(call, "评审没有完成")
                    }
                }
                "export_pattern_pdf" -> {
                    runCatching {
                        session.bridge.requestEditorCommand("make", "make", null, mapOf("action" to JSONValue.Str("open")), 20_000L)
                    }
                    // exportPattern gets a 60 s timeout, three times the open command's, and it is
                    // not wrapped in runCatching, so its failure reaches the catch blocks below.
                    session.bridge.requestEditorCommand("make", "make", null, mapOf("action" to JSONValue.Str("exportPattern")), 60_000L)
                    // Pages and pieces come from make.home.patternPdf.last after the export; any
                    // missing key in that path yields JSON null in the result.
                    val last = session.editorState?.parameters?.get("make")?.get("home")?.get("patternPdf")?.get("last")
                    AssistantToolResult(
                        call.id,
                        JSONValue.Obj(
                            mapOf(
                                "status" to JSONValue.Str("done"),
                                "pages" to (last?.get("pages") ?: JSONValue.Null),
                                "pieces" to (last?.get("pieces") ?: JSONValue.Null),
                            ),
                        ),
                    )
                }
                "set_explode" -> {
                    // The amount is clamped to 0..1, and a missing amount counts as 0.0: 1.7
                    // becomes 1.0 and selects "exploded", while -0.2 becomes 0.0 and selects
                    // "design".
                    val amount = min(1.0, max(0.0, call.arguments["amount"]?.doubleValue ?: 0.0))
                    session.bridge.requestEditorCommand(
                        "setMode",
                        "assembly.mode",
                        null,
                        mapOf(
                            "mode" to JSONValue.Str(if (amount > 0) "exploded" else "design"),
                            "amount" to JSONValue.Double64(amount),
                        ),
                    )
                    done(call)
                }
                "set_camera" -> {
                    // No timeout is passed here, so the bridge's own default applies.
                    session.bridge.requestEditorCommand(
                        "camera",
                        "camera",
                        null,
                        mapOf(
                            "action" to JSONValue.Str("standardView"),
                            "view" to JSONValue.Str(call.arguments["view"]?.stringValue ?: "threeQuarterFrontLeft"),
                        ),
                    )
                    done(call)
                }
                else -> failed(call, "暂不支持 ${call.name}")
            }
        } catch (e: CancellationException) {
            // This catch must stay before catch (e: Exception), which would otherwise swallow
            // cancellation, because CancellationException is an Exception subclass.
            throw e
        } catch (e: BridgeError) {
            // A BridgeError passes only its message to DisplayName.error, while other exceptions
            // pass toString(), which also carries the class name.
            failed(call, DisplayName.error(e.message))
        } catch (e: Exception) {
            failed(call, DisplayName.error(e.toString()))
        }
    }

    /** The project digest captured through [BridgeReviewCapture]; fails when there is no engine session. */
    @Throws(AssistantFailure.Server::class)
    suspend fun digest(): JSONValue {
        // Unlike run, digest throws when there is no session instead of returning a failed record.
        val session = session ?: throw AssistantFailure.Server
        return BridgeReviewCapture(session).digest()
    }

    /** Export one view through the presentation panel and poll until its image file is written. */
    suspend fun snapshot(view: String): ByteArray? {
        val session = session ?: return null
        val channel = PresentationCommands.channel
        // Each view gets its own export name, for example "assistant-top" for view "top".
        val logicalId = "assistant-" + view
        // Export files older than this moment, minus the slack applied below, are treated as
        // stale.
        val since = System.currentTimeMillis()
        try {
            // The view is set before exportView is committed so the export renders the requested
            // view at size 640.
            session.bridge.requestEditorCommand("select", channel, null, mapOf("action" to JSONValue.Str("setView"), "view" to JSONValue.Str(view)))
            session.bridge.requestEditorCommand("commit", channel, null, mapOf("action" to JSONValue.Str("exportView"), "name" to JSONValue.Str(logicalId), "size" to JSONValue.Int64(640L)), 20_000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        // At most 100 polls of 150 ms, about 15 s, before giving up with null.
        repeat(100) {
            delay(150)
            val panel = session.editorState?.parameters?.get(PresentationCommands.channel)?.let { PresentationPanelState.of(it) }
            // A shot is taken only when viewSet.pending is 0, that is, no export is still queued,
            // and only the first shot of the last set is used.
            val shot = panel?.takeIf { it.viewSet.pending == 0 }?.viewSet?.last?.shots?.firstOrNull()
            val path = shot?.path
            // The file counts as fresh if it was modified no earlier than one second before the
            // commands were sent.
            if (panel != null && shot != null && path != null && File(path).lastModified() >= since - 1000) {
                // A null bitmap does not end the loop; the next poll tries to decode the file
                // again.
                val bitmap = BitmapFactory.decodeFile(path)
                if (bitmap != null) {
                    runCatching {
                        // Closing the panel is best effort; its failure does not stop the image
                        // being returned.
                        session.bridge.requestEditorCommand("select", channel, null, mapOf("action" to JSONValue.Str("close")))
                    }
                    return BridgeReviewCapture.jpeg(bitmap, 640)
                }
            }
        }
        return null
    }

    /** Export the presentation view set and return up to two freshly written files. */
    suspend fun referenceFiles(): List<File> {
        val session = session ?: return emptyList()
        val channel = PresentationCommands.channel
        val since = System.currentTimeMillis()
        runCatching {
            session.bridge.requestEditorCommand("commit", channel, null, mapOf("action" to JSONValue.Str("exportViewSet")), 20_000L)
        }
        repeat(200) {
            delay(150)
            val panel = session.editorState?.parameters?.get(PresentationCommands.channel)?.let { PresentationPanelState.of(it) }
            val last = panel?.takeIf { it.viewSet.pending == 0 }?.viewSet?.last
            if (panel != null && last != null) {
                val files = last.writtenFiles.filter { it.lastModified() >= since - 1000 }
                // Fresh files are returned, capped at two. If the last set wrote no files at all,
                // an empty list comes back at once; if it has only stale files, polling continues
                // for up to 200 tries, about 30 s.
                if (files.isNotEmpty() || last.writtenFiles.isEmpty()) return files.take(2)
            }
        }
        return emptyList()
    }

    /**
     * A successful action with nothing to report returns only a "done" status.
     */
    private fun done(call: AssistantPendingCall): AssistantToolResult = AssistantToolResult(call.id, JSONValue.Obj(mapOf("status" to JSONValue.Str("done"))))
    private fun failed(call: AssistantPendingCall, reason: String): AssistantToolResult = AssistantToolResult(
        call.id,
        JSONValue.Obj(
            mapOf(
                "status" to JSONValue.Str("failed"),
                "error" to JSONValue.Str(reason),
            ),
        ),
    )

    /**
     * These helpers build records only from the values passed in and need no session.
     */
    companion object {
        /** Current selection as a record; the name is localized through [DisplayName]. */
        fun selection(state: EditorStatePayload?): JSONValue {
            val sel = state?.parameters?.get("assembly")?.get("selection")
            // A missing or JSON-null selection yields {"selection": null} rather than an object of
            // nulls.
            if (sel == null || sel is JSONValue.Null) return JSONValue.Obj(mapOf("selection" to JSONValue.Null))
            return JSONValue.Obj(
                mapOf(
                    "selection" to JSONValue.Obj(
                        mapOf(
                            "featureId" to (sel.get("featureId") ?: JSONValue.Null),
                            "componentId" to (sel.get("componentId") ?: JSONValue.Null),
                            "name" to (sel.get("name")?.stringValue?.let { JSONValue.Str(DisplayName.zh(it)) } ?: JSONValue.Null),
                            "definitionKey" to (sel.get("definitionKey") ?: JSONValue.Null),
                            "kind" to (sel.get("kind") ?: JSONValue.Null),
                        ),
                    ),
                ),
            )
        }

        // Highlights are flattened to "target：text" strings joined by a full-width colon, and
        // shownToUser is always true.
        fun reviewSummary(review: ProjectReview): JSONValue = JSONValue.Obj(
            mapOf(
                "status" to JSONValue.Str("done"),
                "summary" to JSONValue.Str(review.summary),
                "highlights" to JSONValue.Arr(review.highlights.map { JSONValue.Str("${it.target}：${it.text}") }),
                "improvements" to JSONValue.Arr(
                    review.improvements.map {
                        JSONValue.Obj(
                            mapOf(
                                "id" to JSONValue.Str(it.id),
                                "category" to JSONValue.Str(it.category),
                                "text" to JSONValue.Str(it.text),
                            ),
                        )
                    },
                ),
                "shownToUser" to JSONValue.Bool(true),
            ),
        )
    }
}
