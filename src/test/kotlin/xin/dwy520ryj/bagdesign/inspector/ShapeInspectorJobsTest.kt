/*
 * Tests the shape panel on a new Golden Tote project, through a started session and the loopback
 * engine. shapePanel makes the project, either by a plain lifecycle "new" or by createCustomShape,
 * then builds a ShapeInspectorModel and shows ShapeInspectorView. It returns only after the model
 * has a state. Each test then acts on tagged controls and waits on model.state for the engine's
 * answer: millimetres, preset, roundness, profile, lock, the dragging flag and whether a draft can
 * be committed. Make Bag reaches the test only through the onMakeBagClick callback, which sets
 * madeBag.
 */
package xin.dwy520ryj.bagdesign.inspector

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** E7–E12: the shape panel on a new project, through the real session and the loopback engine. */
@RunWith(RobolectricTestRunner::class)
class ShapeInspectorJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set only by the panel's make-bag callback; the first test reads it after tapping that
     * button.
     */
    private var madeBag = false

    /** Opens a new Golden Tote and shows the shape panel; returns its model once the panel has a state. */
    private fun shapePanel(custom: Boolean = false): ShapeInspectorModel {
        val session = startedSession()
        await {
            // A custom shape asks for the professional profile, while the plain template opens
            // without it.
            if (custom) session.createCustomShape("golden-tote", "自定义托特")
            else session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to "形状测试"))
        }
        val model = ShapeInspectorModel(session)
        rule.setContent { ShapeInspectorView(model, onMakeBagClick = { madeBag = true }) }
        // The state is null until the engine's first answer, and every helper and test
        // dereferences it with !!.
        waitFor { model.state != null }
        return model
    }

    /**
     * Null when the state has no millimetre value under that key.
     */
    private fun ShapeInspectorModel.mm(key: String) = state!!.millimetres[key]

    @Test
    fun resizeWithPresetMillimetresAndRoundness() {
        val model = shapePanel()
        rule.onNodeWithTag("shape.preset.L").performClick()
        waitFor { model.state!!.sizePreset == "L" }
        // Preset L sets the width to 440 mm.
        assertEquals(440.0, model.mm("width"))
        // 9999 mm is far past the beginner range: the engine clamps it and the field shows the clamp.
        rule.onNodeWithTag("shape.mm.width").performTextReplacement("9999")
        rule.onNodeWithTag("shape.mm.width").performImeAction()
        // The engine clamps 9999 to 460, and the test also waits for canCommit to be false.
        waitFor { model.mm("width") == 460.0 && !model.state!!.canCommit }
        // The field must show the clamped 460, not the typed 9999.
        rule.onNodeWithText("460").assertIsDisplayed()
        // Sets the roundness slider through its SetProgress semantics, then waits until the
        // state's roundness is within 1e-6 of 0.4.
        rule.onNodeWithTag("shape.roundness").performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        waitFor { kotlin.math.abs(model.state!!.roundness - 0.4) < 1e-6 && !model.state!!.canCommit }
        rule.onNodeWithTag("shape.makeBag").performScrollTo().performClick()
        // The button only calls the callback, so madeBag is the whole check.
        assertTrue(madeBag)
    }

    @Test
    fun lockedProportionsScaleTogether() {
        val model = shapePanel()
        rule.onNodeWithTag("shape.lock").performClick()
        waitFor { model.state!!.proportionLock }
        rule.onNodeWithTag("shape.mm.width").performTextReplacement("418")
        rule.onNodeWithTag("shape.mm.width").performImeAction()
        waitFor { model.mm("width") == 418.0 }
        // With the lock on, the height follows the new 418 mm width by the same factor, ending
        // within 0.01 of 330 mm.
        assertEquals(330.0, model.mm("height")!!, 0.01)
    }

    @Test
    fun customShapeOpensProfessionalThenSwitchesBack() {
        val model = shapePanel(custom = true)
        // The custom shape asked for the professional profile; the panel applies it on arrival.
        waitFor { model.state!!.isProfessional }
        rule.onNodeWithTag("shape.mm.topCurve").assertExists()
        rule.onNodeWithTag("contour.contour.topCenter").assertExists()
        rule.onNodeWithTag("shape.professional").performScrollTo().performClick()
        // The professional toggle turns it back to "advanced", and the topCenter handle goes away.
        waitFor { model.state!!.profile == "advanced" }
        rule.onNodeWithTag("contour.contour.topCenter").assertDoesNotExist()
    }

    @Test
    fun dragContourCorner() {
        val model = shapePanel()
        rule.onNodeWithTag("contour.contour.topRight").performScrollTo().performTouchInput {
            down(center)
            // Six moves of 12 px upward drag the top-right handle 72 px.
            repeat(6) { moveBy(Offset(0f, -12f)) }
            up()
        }
        // Waits until the drag has ended and the height has grown past 300 mm. The height must
        // also stay at or below 380 mm.
        waitFor { !model.state!!.dragging && model.mm("height")!! > 300.0 }
        assertTrue(model.mm("height")!! <= 380.0)
    }

    @Test
    fun discardShapeDraft() {
        val model = shapePanel()
        rule.onNodeWithTag("shape.mm.depth").performTextReplacement("150")
        // Typing 150 alone, without an IME action, changes depth and leaves a draft that can be
        // committed.
        waitFor { model.mm("depth") == 150.0 && model.state!!.canCommit }
        rule.onNodeWithTag("shape.discard").performScrollTo().performClick()
        // Discarding restores the engine's 120 mm depth.
        waitFor { model.mm("depth") == 120.0 }
        // The field shows the engine's value again, so a later Done cannot commit the dropped 150.
        rule.onNodeWithTag("shape.mm.depth").assertTextContains("120")
    }

    @Test
    fun saveDesignAsShapeTemplate() {
        val model = shapePanel()
        val session = startedSession()
        rule.onNodeWithText("保存包型").performScrollTo().performClick()
        // Saving without a name is refused with 请填写包型名称, and the message is shown on the panel.
        waitFor { model.lastError == "请填写包型名称" }
        rule.onNodeWithText("请填写包型名称").assertExists()
        rule.onNodeWithTag("shape.templateName").performTextReplacement("我的托特 E12")
        rule.onNodeWithText("保存包型").performScrollTo().performClick()
        // The saved shape appears in the session's project templates under that name, with kind
        // "mine".
        waitFor { session.editorState?.projectLifecycle?.templates.orEmpty().any { it.name == "我的托特 E12" && it.kind == "mine" } }
        rule.onNodeWithText("已存为包型").assertIsDisplayed()
    }
}
