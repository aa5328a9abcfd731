/*
 * Checks the handshake and the project.lifecycle verbs against a loopback engine, through both the
 * replies and the published lifecycle state. Every test uses the same store file name inside the
 * per-test temporary folder. The third test calls LoopbackEngine.run twice on that file, so the
 * second engine starts from what the first left behind. Lifecycle steps run in order, and later
 * steps use the ids captured earlier (blank, tote, copy, mine). Refusals are read through
 * e.refusal or runCatching and compared by code and message.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.dwy520ryj.bagdesign.bridge.AppConfigPayload
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.HelloPayload
import xin.dwy520ryj.bagdesign.bridge.HelloReplyPayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/** The handshake and the project.lifecycle rules the project jobs rest on, through NativeBridge. */
@RunWith(RobolectricTestRunner::class)
class LoopbackLifecycleTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * A getter, so each use builds the path inside the current test's folder.
     */
    private val store: File get() = File(folder.root, "loopback-lifecycle.json")

    @Test
    fun helloThenConfigure() = LoopbackEngine.run(store) { e ->
        // bridge.ready has come with the first editor.state: the empty library and its templates.
        assertEquals(listOf("golden-tote", "bucket-family"), e.lifecycle.templates!!.map { it.templateId })
        assertTrue(File(e.lifecycle.templates!![0].cover!!.path).isFile)

        // requestDecoded sends the payload encoded with one serializer and decodes the reply with
        // the other.
        val hello = e.bridge.requestDecoded("bridge.hello",
            JSONValue.from(HelloPayload(platform = "android", appVersion = "0.1.2 (7)"), HelloPayload.serializer()),
            HelloReplyPayload.serializer())
        assertEquals(HelloReplyPayload(1, "loopback", "loopback-0.1"), hello)

        val config = AppConfigPayload("local", "http://127.0.0.1:8787", "info", "0.1.2 (7)", "beginner")
        val echoed = e.bridge.requestDecoded("app.configure",
            JSONValue.from(config, AppConfigPayload.serializer()), AppConfigPayload.serializer())
        assertEquals(config, echoed)

        // A configuration without apiBaseUrl is refused and the previous one stays.
        val refused = runCatching {
            // An empty apiBaseUrl is the only difference from the configuration accepted above.
            e.bridge.request("app.configure", JSONValue.from(config.copy(apiBaseUrl = ""), AppConfigPayload.serializer()))
        }.exceptionOrNull() as BridgeError
        assertEquals("invalid_payload", refused.code)
        // The host still holds the first accepted configuration.
        assertEquals(config, e.host.configuration)
        // A message type the engine does not know is refused with unknown_type.
        assertEquals("unknown_type", (runCatching { e.bridge.request("engine.nothing", null) }.exceptionOrNull() as BridgeError).code)
    }

    @Test
    fun projectAndTemplateJobs() = LoopbackEngine.run(store) { e ->
        suspend fun lifecycle(verb: String, vararg args: Pair<String, String>) = e.command(verb, "project.lifecycle", null, *args)

        // The blank project is named through the "template" key and starts at working revision 0;
        // the golden-tote project, named through "templateId", starts at 1.
        lifecycle("new", "template" to "blank", "name" to "未命名设计")
        val blank = e.lifecycle.openProjectId!!
        assertEquals(0L, e.lifecycle.workingRevision)
        lifecycle("new", "templateId" to "golden-tote", "name" to "Golden Tote")
        val tote = e.lifecycle.openProjectId!!
        assertEquals(1L, e.lifecycle.workingRevision)

        lifecycle("rename", "name" to "通勤托特")
        // Renaming leaves the project dirty until save; after saving, both the lifecycle and the
        // editor's save state read saved.
        assertEquals("通勤托特" to "dirty", e.lifecycle.name to e.lifecycle.saveStatus)
        lifecycle("save")
        assertEquals("saved", e.lifecycle.saveStatus)
        assertEquals("saved", e.state!!.save.status)

        // duplicate opens the copy, so openProjectId becomes the new id.
        lifecycle("duplicate", "name" to "通勤托特 副本")
        val copy = e.lifecycle.openProjectId!!
        assertEquals("通勤托特 副本", e.lifecycle.name)
        lifecycle("open", "projectId" to blank)
        assertEquals(blank, e.lifecycle.openProjectId)
        lifecycle("delete", "projectId" to copy)
        // Deleting the copy leaves only the two projects created first.
        assertEquals(setOf(blank, tote), e.lifecycle.projects.map { it.projectId }.toSet())

        // saveTemplate adds a template of kind mine that records its source project.
        lifecycle("saveTemplate", "projectId" to tote, "name" to "我的托特")
        val mine = e.lifecycle.templates!!.single { it.kind == "mine" }
        assertEquals(tote, mine.sourceProjectId)
        lifecycle("renameTemplate", "templateId" to mine.templateId, "name" to "我的托特 2")
        // Duplicating an official template makes a mine template whose name ends in " 副本".
        lifecycle("duplicateTemplate", "templateId" to "golden-tote")
        assertEquals(setOf("Golden Tote 副本", "我的托特 2"), e.lifecycle.templates!!.filter { it.kind == "mine" }.map { it.name }.toSet())
        lifecycle("deleteTemplate", "templateId" to mine.templateId)
        assertEquals(listOf("Golden Tote 副本"), e.lifecycle.templates!!.filter { it.kind == "mine" }.map { it.name })

        val revision = e.lifecycle.projects.single { it.projectId == tote }.revisionId!!
        // Restoring the listed revision reopens tote at working revision 3, which equals the saved
        // revision.
        lifecycle("restoreRevision", "projectId" to tote, "revisionId" to revision)
        assertEquals(tote, e.lifecycle.openProjectId)
        assertEquals(3L, e.lifecycle.workingRevision)
        assertEquals(e.lifecycle.workingRevision, e.lifecycle.savedRevision)

        // Refusals come back as errors and change nothing.
        val before = e.lifecycle
        fun BridgeError.text() = "$code $message"
        assertEquals("invalid_payload template must be blank or golden-tote",
            e.refusal("new", "project.lifecycle", null, "template" to "bucket", "name" to "x").text())
        assertEquals("invalid_payload template-missing: template 'tpl_none' does not exist",
            e.refusal("new", "project.lifecycle", null, "templateId" to "tpl_none", "name" to "x").text())
        assertEquals("invalid_payload name is required", e.refusal("rename", "project.lifecycle", null, "name" to "  ").text())
        // Opening a deleted project fails as handler_failed, not invalid_payload, and names the
        // missing id.
        assertEquals("handler_failed project.missing: $copy", e.refusal("open", "project.lifecycle", null, "projectId" to copy).text())
        assertEquals("invalid_payload template-read-only: official template cannot be changed",
            e.refusal("deleteTemplate", "project.lifecycle", null, "templateId" to "golden-tote").text())
        assertEquals("invalid_payload revision-missing: v9",
            e.refusal("restoreRevision", "project.lifecycle", null, "projectId" to tote, "revisionId" to "v9").text())
        assertEquals(before, e.lifecycle)
    }

    @Test
    fun reopeningAfterAnUncleanExitRecoversTheOpenProject() {
        // Set in the first run so the second run can compare.
        var tote: String? = null
        LoopbackEngine.run(store) { e ->
            assertFalse(e.lifecycle.recovery.recovered)
            e.command("new", "project.lifecycle", null, "templateId" to "golden-tote", "name" to "Golden Tote")
            // The rename is never saved before this engine ends.
            e.command("rename", "project.lifecycle", null, "name" to "未存的名字")
            tote = e.lifecycle.openProjectId
        }
        // A second engine on the same store file finds the unsaved name and marks it as recovered
        // from working-recovery.
        LoopbackEngine.run(store) { e ->
            assertEquals(tote, e.lifecycle.openProjectId)
            assertEquals("未存的名字", e.lifecycle.name)
            assertTrue(e.lifecycle.recovery.recovered)
            assertEquals("working-recovery", e.lifecycle.recovery.source)
            // Opening another project drops the recovery notice.
            e.command("new", "project.lifecycle", null, "template" to "blank", "name" to "新的")
            assertFalse(e.lifecycle.recovery.recovered)
            assertNull(e.lifecycle.saveErrorCode)
            // Opening a new project keeps the recovered project in the library.
            assertNotNull(e.lifecycle.projects.singleOrNull { it.projectId == tote })
        }
    }
}
