/*
 * Each test runs inside LoopbackEngine.run on a lifecycle.json in a fresh temporary folder, so no
 * engine state carries over from one test to the next. A test sends commands as a verb, a channel,
 * an optional target and key-value arguments. It then reads the JSONValue tree under e.parameters
 * or the typed fields of e.state from the latest snapshot. Refused commands are caught with
 * e.refusal and checked by code or message. The make tests wrap the same calls in local helpers
 * and decode the make parameters with MakePanelState.from. Steps within a test build on the
 * earlier ones, so their order matters.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import android.graphics.BitmapFactory
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.make.MakePanelState

/** Each editor channel: a command through NativeBridge changes the editor.state the loopback publishes. */
@RunWith(RobolectricTestRunner::class)
class LoopbackEditorChannelsTest {
    /**
     * JUnit makes a new folder for each test, so each engine starts from an empty store.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Passes this test's store file to LoopbackEngine.run. The body is a TestScope extension, so
     * coroutine builders such as async can be used directly inside it.
     */
    private fun engine(body: suspend kotlinx.coroutines.test.TestScope.(LoopbackEngine) -> Unit) =
        LoopbackEngine.run(File(folder.root, "lifecycle.json"), body)

    /**
     * Component id used directly as a target and as the part before '#' in an artwork target; the
     * assembly test expects a tap on it to select "Front Panel".
     */
    private val front = "cmp_J4DB6805F016GDQCCXD5WK36G0"

    @Test
    fun shape() = engine { e ->
        e.command("commit", "shape", null, "action" to "applyPreset", "preset" to "L")
        val shape = e.parameters["shape"]!!
        assertEquals("L", shape["sizePreset"]!!.stringValue)
        assertEquals(440.0, shape["parameters"]!!["width"]!!["mm"]!!.doubleValue!!, 0.0)
        assertEquals("saved", e.state!!.save.status)
        // A preview that changes only the height is enough to put manufacturing feasibility back
        // to needs-revalidation.
        e.command("preview", "shape", null, "action" to "setMillimetres", "key" to "height", "mm" to 320.0)
        assertEquals("needs-revalidation", e.parameters["shape"]!!["manufacturing"]!!["feasibility"]!!.stringValue)
    }

    @Test
    fun material() = engine { e ->
        e.command("select", "material", null, "action" to "setTarget",
            "componentId" to "cmp_XC37XJ17FPQGZZ6CV5SQ2K1RQ4", "regionKey" to "region.front.pocket")
        // No target is named here; the commit applies the colour to the target chosen by the
        // select command above.
        e.command("commit", "material", null, "action" to "apply", "hex" to "#8B2E2E")
        val current = e.parameters["material"]!!["current"]!!
        assertEquals("#8B2E2E", current["swatch"]!!.stringValue)
        assertEquals("customized", current["status"]!!.stringValue)
        // A colour that is not hex is refused; the part of the message after "be " names the
        // expected form.
        assertEquals("#RRGGBB", e.refusal("commit", "material", null, "action" to "apply", "hex" to "red").message.substringAfter("be "))
        // A material named without a variant (as the assistant's cards send it) takes its first one.
        e.command("commit", "material", null, "action" to "apply", "definitionKey" to "material.leather.smooth")
        assertEquals("#161616", e.parameters["material"]!!["current"]!!["swatch"]!!.stringValue)
    }

    @Test
    fun artwork() = engine { e ->
        e.command("artwork", "artwork", "$front#region.front.logo-safe", "action" to "setTarget")
        // The artworkKey that place uses below ends with the first 16 digits of this contentHash
        // after sha256:.
        e.command("artwork", "artwork", null, "action" to "import", "mimeType" to "image/png",
            "contentHash" to "sha256:0123456789abcdef0123", "pixelSize" to listOf(400, 200))
        e.command("commit", "artwork", null, "action" to "place", "artworkKey" to "asset.artwork.0123456789abcdef", "editMode" to "logo")
        // single() also checks that exactly one item was placed.
        val item = (e.parameters["artwork"]!!["items"] as JSONValue.Arr).value.single()
        assertEquals(front to "region.front.logo-safe", item["componentId"]!!.stringValue to item["regionKey"]!!.stringValue)
        // Once an item is placed, its removal is offered among the operations.
        assertTrue("artwork.remove" in e.state!!.availableOperations)
        // The app moves by centre: past the safe area's top the engine warns and suggests a centre inside.
        e.command("commit", "artwork", null, "action" to "transform", "op" to "move", "centerMm" to listOf(230.0, 245.0))
        val selected = e.parameters["artwork"]!!["selected"]!!
        assertEquals(listOf(230.0, 245.0), (selected["centerMm"] as JSONValue.Arr).value.map { it.doubleValue })
        // Only the vertical coordinate is pulled back, from 245 to 233.603; x stays at 230.
        assertEquals(listOf(230.0, 233.603), (selected["suggestedCenterMm"] as JSONValue.Arr).value.map { it.doubleValue })
    }

    @Test
    fun assembly() = engine { e ->
        // The seed is the published example in assets: its tree, selection and context templates.
        e.command("select", "assembly.selection", front, "source" to "tree", "gesture" to "tap")
        val assembly = e.parameters["assembly"]!!
        assertEquals(listOf(front), e.state!!.selection)
        assertEquals("Front Panel", assembly["selection"]!!["name"]!!.stringValue)
        assertEquals("component", assembly["context"]!!["type"]!!.stringValue)
        // The seed tree has 13 rows.
        assertEquals(13, (assembly["tree"]!!["rows"] as JSONValue.Arr).value.size)

        // Previews sent as requests within one flush each get their reply.
        val width = { mm: Double -> JSONValue.Obj(mapOf("width" to JSONValue.Double64(mm))) }
        // async starts both commands before either is awaited, so the two previews are pending
        // together; awaitAll rethrows if either command fails.
        listOf(400.0, 420.0).map { mm ->
            async { e.command("preview", "assembly.parameter", "feat-body", "parameters" to width(mm)) }
        }.awaitAll()
        // After the previews, the ghost names the channel they came through.
        assertEquals("assembly.parameter", e.parameters["assembly"]!!["ghost"]!!["channel"]!!.stringValue)
    }

    @Test
    fun camera() = engine { e ->
        e.command("camera", "camera", null, "action" to "standardView", "view" to "front")
        assertEquals("front", e.parameters["camera"]!!["standardView"]!!.stringValue)
        // A view name outside the standard set is refused with invalid_payload rather than
        // ignored.
        assertEquals("invalid_payload", e.refusal("camera", "camera", null, "action" to "standardView", "view" to "up").code)
    }

    @Test
    fun presentationWritesTheShotsItReports() = engine { e ->
        e.command("select", "presentation", null, "action" to "setView", "view" to "front")
        // Exporting the view set at size 256 reports eight shots; each must be written and be 256
        // pixels high.
        e.command("commit", "presentation", null, "action" to "exportViewSet", "size" to 256)
        val shots = (e.parameters["presentation"]!!["viewSet"]!!["last"]!!["shots"] as JSONValue.Arr).value
        assertEquals(8, shots.size)
        for (shot in shots) {
            assertEquals("written", shot["status"]!!.stringValue)
            // decodeFile returns null for a missing or unreadable file, and the !! turns that into
            // a failure.
            assertEquals(256, BitmapFactory.decodeFile(shot["path"]!!.stringValue)!!.height)
        }
        // A cover needs an open project; it is stored and reported on the project.
        e.command("new", "project.lifecycle", null, "templateId" to "golden-tote", "name" to "Golden Tote")
        e.command("commit", "presentation", null, "action" to "exportCover", "size" to 256)
        // single() also checks that the library holds exactly this one project.
        assertTrue(File(e.lifecycle.projects.single().cover!!.path).isFile)
    }

    @Test
    fun makeSession() = engine { e ->
        suspend fun make(vararg args: Pair<String, Any?>, target: String? = null) = e.command("make", "make", target, *args)
        suspend fun refused(vararg args: Pair<String, Any?>, target: String? = null) = e.refusal("make", "make", target, *args).message
        // Decodes again on each call, so every read sees the latest snapshot.
        fun panel() = MakePanelState.from(e.parameters["make"]!!)!!

        make("action" to "open", "audience" to "professional")
        // The open panels' operations and the library's ride on every snapshot, whichever kind.
        e.command("new", "project.lifecycle", null, "templateId" to "golden-tote", "name" to "Golden Tote")
        // Make operations and project operations such as rename and save are listed side by side.
        assertTrue(e.state!!.availableOperations.containsAll(listOf("make.start", "make.exportPattern", "rename", "save")))
        make("action" to "setAudience", "audience" to "professional")
        assertTrue(e.state!!.availableOperations.containsAll(listOf("make.start", "rename", "save")))
        var p = panel()
        // The golden-tote project gives 12 pattern pieces and 14 operations.
        assertEquals(12 to 14, p.home.patternPieces to p.home.operations)
        assertEquals(listOf("prepare", "cut", "sew", "finish"), p.stages.map { it.key })
        assertEquals("start", p.home.primaryAction)

        // A required tool marked missing blocks the start.
        make("action" to "setToolAvailable", "available" to false, target = "knife")
        // With knife unavailable, canStart is false and there is exactly one blocker, of code
        // preflight.tool-missing.
        assertEquals(false to "preflight.tool-missing", panel().home.canStart to panel().preflight.blockers.single().code)
        assertEquals("tool is required", refused("action" to "start"))
        make("action" to "setToolAvailable", "available" to true, target = "knife")
        // With the tool back, start succeeds and the current step is the first preparation step,
        // with its professional operation code.
        make("action" to "start")
        p = panel()
        assertEquals("prep.print-pattern", p.current!!.key)
        assertEquals("PRP-01", p.current!!.professional!!.operationCode)
        assertTrue("make.progress" in e.state!!.availableOperations)

        // A step with a checkpoint is done only once the checkpoint has passed; order is kept.
        assertEquals("confirm the checkpoint first", refused("action" to "progress", "status" to "done", target = "prep.print-pattern"))
        assertEquals("complete prerequisite operations first", refused("action" to "progress", "status" to "done", target = "cut.straps"))
        // A passed checkpoint lets this step be marked done; prep.materials is marked done here
        // without a checkpoint.
        make("action" to "checkpoint", "result" to "pass", target = "prep.print-pattern")
        make("action" to "progress", "status" to "done", target = "prep.print-pattern")
        make("action" to "progress", "status" to "done", target = "prep.materials")
        assertTrue("prep.print-pattern" in panel().home.session!!.passedCheckpoints)

        // A failed cut check sends the work back to the pattern, which is to be done again.
        make("action" to "checkpoint", "result" to "fail", "failure" to "size-off", target = "cut.exterior")
        p = panel()
        assertEquals("prep.print-pattern", p.rework!!.returnTo.key)
        assertTrue(p.rework!!.needsNewMaterial)
        assertEquals("prep.print-pattern", p.current!!.key)
        assertEquals("todo", p.current!!.status)
        assertEquals(1, p.home.session!!.completed)

        // The rework step cannot be skipped, and finishing is refused while required steps remain.
        assertEquals("a required operation cannot be skipped", refused("action" to "progress", "status" to "skipped", target = "prep.print-pattern"))
        assertEquals("finish all required operations first", refused("action" to "finish"))
        // While paused, step actions are refused; continue restores an active session, and the
        // home action then reads continue.
        make("action" to "pause")
        assertEquals("active session required", refused("action" to "checkpoint", "result" to "pass", target = "prep.print-pattern"))
        make("action" to "continue")
        assertEquals("continue" to "active", panel().home.primaryAction to panel().home.session!!.status)
    }

    @Test
    fun makeMaterialsAndExports() = engine { e ->
        suspend fun make(vararg args: Pair<String, Any?>, target: String? = null) = e.command("make", "make", target, *args)
        fun panel() = MakePanelState.from(e.parameters["make"]!!)!!

        // Opens without an audience; the material lines are there before any session starts.
        make("action" to "open")
        val leather = panel().home.materials.first { it.key == "leather.exterior" }
        // The exterior leather is bought in sqft, and its last step amount is 7.0.
        assertEquals("sqft" to 7.0, leather.purchaseUnit to leather.steps.last().amount)
        // A manual quantity of 9 marks the line as manualPurchase; the CSV below shows 9 sqft next
        // to the planned 5.0 sqft.
        make("action" to "setPurchaseQuantity", "quantity" to 9.0, target = "leather.exterior")
        assertTrue(panel().home.materials.first { it.key == "leather.exterior" }.manualPurchase)
        // The same action on hardware.d-ring is refused with this message.
        assertEquals("valid planned line, material and positive quantity required",
            e.refusal("make", "make", "hardware.d-ring", "action" to "setPurchaseQuantity", "quantity" to 3.0).message)
        make("action" to "setReady", "ready" to true, target = "lining.primary")
        // Marking one line ready makes the preparation ready count 1.
        assertEquals(1, panel().home.preparation.ready)

        // A compatible variant renames the line; the rope variant for the same component is
        // refused.
        make("action" to "substitute", "definitionKey" to "hardware.d-ring", "variant" to "nickel-25", target = "cmp-d-rings")
        assertEquals("D 环（镍色 25 mm）", panel().home.materials.first { it.key == "hardware.d-ring" }.name)
        assertEquals("incompatible actual component", e.refusal("make", "make", "cmp-d-rings",
            "action" to "substitute", "definitionKey" to "hardware.d-ring", "variant" to "rope").message)

        // The exported file must start with the %PDF header, and the report counts 12 pieces, the
        // same as home.patternPieces.
        make("action" to "exportPattern")
        val pdf = File(panel().home.patternPdf.filePath!!)
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
        assertEquals(12, panel().home.patternPdf.last!!.pieces)
        make("action" to "exportPackage")
        val zip = ZipFile(panel().home.makePackage.filePath!!)
        // The reported file names must match the ZIP entries, in the same order.
        assertEquals(panel().home.makePackage.last!!.files.map { it.name }, zip.entries().toList().map { it.name })
        assertTrue(zip.getInputStream(zip.getEntry("materials.csv")).reader().readText().contains("leather.exterior,外皮（黑色荔枝纹牛皮）,5.0,sqft,9,sqft"))
        // No session was started in this test, and make.finish is not offered.
        assertFalse(e.state!!.availableOperations.contains("make.finish"))
    }
}
