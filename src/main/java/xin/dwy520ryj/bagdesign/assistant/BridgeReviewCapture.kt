/*
 * Collects review material for the assistant from a live engine session over its bridge: a project
 * digest, a trimmed making summary and rendered view images. make() and views() each send an
 * editor command, then poll the session's editor state until a usable result appears or their
 * attempt count runs out. Only a weak reference to the session is held, so once it is released
 * make() returns null, views() returns an empty list and digest() throws AssistantFailure.Server.
 * Exported view files are decoded, shrunk and re-encoded as JPEG before they are returned.
 */
package xin.dwy520ryj.bagdesign.assistant

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.presentation.PresentationCommands
import xin.dwy520ryj.bagdesign.presentation.PresentationPanelState

/** Reads the live design and renders its review views over the bridge. */
class BridgeReviewCapture(session: EngineSession) : ReviewCapturing {
    // Weak, so the capture can't keep a released session alive.
    private val session = WeakReference(session)
    /**
     * Sent as the export "size" argument in views(); unlike maxEdge it does not resize anything
     * locally.
     */
    var viewSize = 640   // px
    var maxEdge = 640     // px, longest image edge sent

    override suspend fun digest(): JSONValue =
        session.get()?.bridge?.request("assistant.project", null, timeout = 20_000)?.payload
            ?: throw AssistantFailure.Server

    /**
     * Polls 60 times at 100 ms, about 6 s, and returns the first non-null makeSummary of the
     * "make" parameter, else null.
     */
    override suspend fun make(): JSONValue? {
        val session = session.get() ?: return null
        // A failed dispatch is swallowed, so polling still runs and a summary already present in
        // editor state is returned.
        runCatching {
            session.bridge.requestEditorCommand(
                "make",
                "make",
                target = null, args = mapOf("action" to JSONValue.Str("open")),
                timeout = 20_000
            )
        }
        repeat(60) {
            val make = session.editorState?.parameters?.get("make")
            makeSummary(make)?.let { return it }
            delay(100)
        }
        return null
    }

    companion object {
        /**
         * Returns null unless "home" is an object with "patternPieces". Example: home {difficulty:
         * null, patternPieces: 3} yields {patternPieces: 3}, since keys with JSON null are
         * dropped.
         */
        fun makeSummary(value: JSONValue?): JSONValue? {
            val home = value?.get("home") as? JSONValue.Obj ?: return null
            if (home.get("patternPieces") == null) return null
            val keys = listOf(
                "difficulty",
                "skill",
                "estimatedMinutes",
                "patternPieces",
                "cutPieces",
                "operations",
            )
            val out = mutableMapOf<String, JSONValue>()
            for (key in keys) {
                home.get(key)?.takeIf { it !is JSONValue.Null }?.let { out[key] = it }
            }
            (home.get("materials") as? JSONValue.Arr)?.value?.let { materials ->
                out["materials"] = JSONValue.Arr(materials.map {
                    // Each material is cut to four fields; a missing field becomes JSON null
                    // rather than being left out.
                    JSONValue.Obj(
                        mapOf(
                            "name" to (it.get("name") ?: JSONValue.Null),
                            "category" to (it.get("category") ?: JSONValue.Null),
                            "amount" to (it.get("amount") ?: JSONValue.Null),
                            "unit" to (it.get("unit") ?: JSONValue.Null),
                        )
                    )
                })
            }
            (value.get("preflight")?.get("blockers") as? JSONValue.Arr)?.value?.let { rows ->
                out["blockers"] = JSONValue.Arr(rows.map { it.get("code") ?: it })
            }
            (value.get("preflight")?.get("warnings") as? JSONValue.Arr)?.value?.let { rows ->
                out["warnings"] = JSONValue.Arr(rows.map { it.get("code") ?: it })
            }
            return JSONValue.Obj(out)
        }

        /**
         * Scales a bitmap down so its longest edge is at most `maxEdge` px,
         * flattens it onto white and encodes it as JPEG; null if encoding fails.
         */
        fun jpeg(image: Bitmap, maxEdge: Int): ByteArray? {
            // Only shrinks: a 1280×960 image with maxEdge 640 gives scale 0.5 and 640×480, while a
            // 300×200 image keeps scale 1 and its own size.
            val scale = minOf(1f, maxEdge.toFloat() / max(image.width, image.height))
            val targetW = (image.width * scale).roundToInt()
            val targetH = (image.height * scale).roundToInt()
            val src = if (scale < 1f) image.scale(targetW, targetH, filter = true) else image
            // JPEG has no alpha, so flatten onto white first
            // (otherwise transparency renders as black).
            val flat = createBitmap(targetW, targetH)
            val canvas = Canvas(flat).apply {
                drawColor(Color.WHITE)
                drawBitmap(src, 0f, 0f, null)
            }
            val out = ByteArrayOutputStream()
            // Quality 72; a false result from compress yields null.
            if (flat.compress(Bitmap.CompressFormat.JPEG, 72, out)) return out.toByteArray()
            return null
        }
    }

    /**
     * Returns up to four (view, JPEG) pairs in ReviewModel.reviewViews order, or empty if dispatch
     * fails, the session is gone or about 30 s of polling (200 × 150 ms) pass without a ready
     * snapshot.
     */
    override suspend fun views(): List<Pair<String, ByteArray>> {
        val session = session.get() ?: return emptyList()
        // Taken before dispatch so files from this export are at least this new.
        val armedAt = System.currentTimeMillis()
        try {
            session.bridge.requestEditorCommand(
                "commit",
                PresentationCommands.channel,
                target = null, args = mapOf(
                    "action" to JSONValue.Str("exportViewSet"),
                    "size" to JSONValue.Int64(viewSize.toLong()),
                ),
                timeout = 20_000,
            )
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller is not turned into an empty result.
            throw e
        } catch (e: Exception) {
            return emptyList() // can't dispatch
        }
        // Wait for a fresh snapshot: no pending jobs and written files no older
        // than the request; a file that predates it can only be a previous export.
        repeat(200) {
            delay(150)
            val presentation = session.editorState?.parameters?.get(PresentationCommands.channel)?.let(PresentationPanelState::of)
            // No panel state yet, so keep polling.
            val state = presentation ?: return@repeat
            if (state.viewSet.pending != 0) return@repeat
            val last = state.viewSet.last
            val shots = last?.shots.orEmpty()
            // A shot counts if its file is no more than one second older than armedAt.
            val written = shots.filter { it.status == "written" && it.path != null && File(it.path).lastModified() >= armedAt - 1_000 }
            // Only stale written shots means the new export hasn't landed yet; if no shot is
            // written at all, the loop stops and returns what it finds.
            if (written.isEmpty() && shots.any { it.status == "written" }) return@repeat
            return ReviewModel.reviewViews.mapNotNull { view ->
                val shot = written.firstOrNull { it.view == view } ?: return@mapNotNull null
                // A view whose file can't be decoded or encoded is skipped, not failed.
                val png = BitmapFactory.decodeFile(shot.path) ?: return@mapNotNull null
                val jpeg = jpeg(png, maxEdge) ?: return@mapNotNull null
                view to jpeg
            }.take(4)
        }
        return emptyList()
    }
}
