package xin.dwy520ryj.bagdesign.shell

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/**
 * E1, E2, E4, E5 and the design_open / make_open events, on EditorShellView with the real session.
 */
@RunWith(RobolectricTestRunner::class)
class EditorShellViewJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession

    private fun editor(open: Boolean = true) {
        session = startedSession()
        if (open) newProject()
        session.route = AppRoute.AUTO
        rule.setContent { EditorShellView(session) }
    }

    private fun newProject(name: String = "编辑器测试") =
        await { session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to name)) }

    /** Waits with the compose clock moving too, for what the screen's effects start. */
    private fun until(condition: () -> Boolean) = waitFor { rule.waitForIdle(); condition() }

    /**
     * How many [name] events the app has recorded, queued or delivered. The recorder lives for the whole JVM and
     * counts a project once in a row, so the tests count what a second project adds.
     */
    private fun events(name: String): Int {
        rule.waitForIdle()
        val queued = AnalyticsRecorder.shared!!.outbox.pending().filter { it.event.name == name }.map { it.event.eventId }
        val delivered = BackendStub.backend.analyticsEvents.filterValues { it.toString().contains("\"$name\"") }.keys
        return (queued + delivered).toSet().size
    }

    @Test
    fun enterAndLeaveTheEditor() {
        editor(open = false)
        rule.onNodeWithText("没有打开的项目").assertExists()
        rule.onNodeWithText("查看项目").performClick()
        assertEquals(AppRoute.PROJECTS, session.route)
        newProject()
        session.route = AppRoute.AUTO
        rule.onNodeWithText("此处无法显示引擎预览").assertExists()
        rule.onNodeWithTag("panel.shape").assertExists()
        val opened = events("design_open")
        newProject("第二个项目")
        assertEquals(opened + 1, events("design_open"))
        rule.onNodeWithTag("project.all").performClick()
        assertEquals(AppRoute.PROJECTS, session.route)
    }

    @Test
    fun switchPanels() {
        editor()
        events("design_open")
        newProject("第二个项目")
        until { session.editorState?.parameters?.get("shape") != null }
        rule.onNodeWithText("保存包型").assertExists()
        rule.onNodeWithTag("panel.camera").performClick()
        rule.onNodeWithText("看内部").assertExists()
        val opened = events("make_open")
        rule.onNodeWithTag("panel.make").performClick()
        until { session.editorState?.parameters?.get("make") != null }
        rule.onNodeWithText("开始制作").assertExists()
        assertEquals(opened + 1, events("make_open"))
        // The shape panel's "make bag" link leads to the same panel.
        rule.onNodeWithTag("panel.shape").performClick()
        rule.onNodeWithTag("shape.makeBag").performScrollTo().performClick()
        rule.onNodeWithText("开始制作").assertExists()
    }

    @Test
    fun inspectorLinkOpensTheMaterialPanelOnThePart() {
        editor()
        rule.onNodeWithTag("panel.components").performClick()
        tapWhenShown("进阶")
        tapWhenShown("前片")
        // The front panel's 材质 section links to the material panel, aimed at that panel.
        tapWhenShown("样式")
        until { session.editorState?.parameters?.get("material")?.get("target")?.get("componentId")?.stringValue == "cmp_J4DB6805F016GDQCCXD5WK36G0" }
        rule.onNodeWithText("前片").assertExists()
    }

    private fun tapWhenShown(text: String) {
        until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun undoAndRedo() {
        editor()
        rule.onNodeWithTag("history.undo").assertIsNotEnabled()
        await { session.bridge.commitEditorCommand("shape", null, mapOf("action" to JSONValue.Str("applyPreset"), "preset" to JSONValue.Str("L"))) }
        rule.onNodeWithTag("history.undo").assertIsEnabled().performClick()
        waitFor { session.editorState?.parameters?.get("assembly")?.get("history")?.get("canRedo")?.boolValue == true }
        // While a shape value is being typed, history stays off.
        session.typingShapeValue = true
        rule.onNodeWithTag("history.redo").assertIsNotEnabled()
        session.typingShapeValue = false
        rule.onNodeWithTag("history.redo").performClick()
        waitFor { session.editorState?.parameters?.get("assembly")?.get("history")?.get("canRedo")?.boolValue == false }
    }

    @Test
    fun canvasOcclusionFollowsTheSheet() {
        editor()
        // The sheet starts partly expanded: after the debounce the camera frames above 45 % of the canvas.
        until { session.editorState?.parameters?.get("camera")?.get("framing")?.stringValue == "wholeBag" }
    }
}
