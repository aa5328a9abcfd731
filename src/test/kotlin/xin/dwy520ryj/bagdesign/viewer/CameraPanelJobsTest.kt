/*
 * Drives CameraPanelView on a freshly created golden-tote project. cameraPanel() starts a session,
 * creates the project, wraps the session in a CameraPanelModel and renders the view. Each test
 * taps tagged controls and waits until the model reflects the change. Some tests also read the
 * engine's camera parameters through camera(), which checks the engine's own state apart from what
 * the model shows.
 */
package xin.dwy520ryj.bagdesign.viewer

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** E31–E35: the view panel on an open project, through the real session and the loopback camera. */
@RunWith(RobolectricTestRunner::class)
class CameraPanelJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set only inside cameraPanel(), so camera() and the bridge calls work only after a test has
     * called it.
     */
    private lateinit var session: EngineSession

    private fun cameraPanel(): CameraPanelModel {
        session = startedSession()
        // The project exists before the model is built, so the model starts against an open
        // project.
        await { session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to "视图测试")) }
        val model = CameraPanelModel(session)
        rule.setContent { CameraPanelView(model) }
        return model
    }

    /**
     * Returns null if the editor state, its parameters, the "camera" entry or the key is missing.
     */
    private fun camera(key: String): JSONValue? = session.editorState?.parameters?.get("camera")?.get(key)

    @Test
    fun standardViewAndReset() {
        val model = cameraPanel()
        rule.onNodeWithText("正面").performClick()
        waitFor { model.standardView == "front" }
        rule.onNodeWithTag("camera.reset").performClick()
        // Reset has to work in both places: the engine's framing goes back to "standardView" and
        // the model clears its chosen view.
        waitFor { camera("framing")?.stringValue == "standardView" && model.standardView == null }
    }

    @Test
    fun lookInside() {
        val model = cameraPanel()
        rule.onNodeWithTag("camera.interior").performClick()
        // The same control toggles: the first tap enters the interior view and the second returns
        // to navigation.
        waitFor { model.interior && model.viewState == "interior" }
        rule.onNodeWithTag("camera.interior").performClick()
        waitFor { !model.interior && model.viewState == "navigation" }
    }

    @Test
    fun localEditOfTheSelection() {
        val model = cameraPanel()
        // Nothing is selected yet, so local edit stays off.
        rule.onNodeWithTag("camera.localEdit").assertIsNotEnabled()
        // The selection is made through the bridge, not the UI, and the model only learns of it
        // through the engine's state.
        await { session.bridge.requestEditorCommand("select", "interaction", "cmp-gusset", null) }
        waitFor { model.selection == "cmp-gusset" }
        // assertIsEnabled returns the node, so the click goes to the same control that was just
        // checked.
        rule.onNodeWithTag("camera.localEdit").assertIsEnabled().performClick()
        waitFor { model.localEditTarget == "cmp-gusset" }
        rule.onNodeWithTag("camera.localEdit").performClick()
        waitFor { model.localEditTarget == null }
    }

    @Test
    fun explodedViewWithSlider() {
        val model = cameraPanel()
        rule.onNodeWithTag("camera.exploded").performClick()
        // Entering the exploded view starts with an amount of 0.5.
        waitFor { model.viewState == "exploded" && model.exploded == 0.5 }
        // Invokes the slider's SetProgress action directly with 0.8f, as a drag would.
        rule.onNodeWithTag("camera.explodeAmount").performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        // A null draft means the slider value was committed. The tolerance is needed because 0.8f
        // as a double is 0.800000011920929, about 1.2e-8 away from 0.8.
        waitFor { model.explodedDraft == null && kotlin.math.abs(model.exploded - 0.8) < 1e-6 }
        // The exploded view has no editable surface: the engine stops offering local edit.
        await { session.bridge.requestEditorCommand("select", "interaction", "cmp-gusset", null) }
        waitFor { model.selection == "cmp-gusset" }
        rule.onNodeWithTag("camera.localEdit").assertIsNotEnabled()
        rule.onNodeWithTag("camera.exploded").performClick()
        waitFor { model.viewState == "navigation" }
        // Leaving the exploded view resets the engine's amount to exactly 0.0. Each !! throws if
        // the camera entry or the amount is missing.
        assertEquals(0.0, camera("exploded")!!["amount"]!!.doubleValue!!, 0.0)
    }

    @Test
    fun turntableStartsAndStops() {
        val model = cameraPanel()
        rule.onNodeWithTag("camera.turntable").performClick()
        waitFor { model.turntableRunning }
        // A second tap on the same control stops the turntable.
        rule.onNodeWithTag("camera.turntable").performClick()
        waitFor { !model.turntableRunning }
    }
}
