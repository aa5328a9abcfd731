/*
 * Drives make mode from start to finish under Robolectric. Each test opens a fresh golden-tote
 * project through a started engine session, renders MakeModeView over a MakeModeModel, and then
 * acts on the panel by its Chinese labels or test tags. After each action it waits for the model's
 * state to show the engine's reply. Most assertions read `s`, the unwrapped state, rather than the
 * screen, so they check what the engine planned and recorded as well as what was drawn. The tests
 * cover step navigation, checkpoints, rework, pausing, restarting and finishing, design
 * substitutes, both exports, and tracking of materials and tools.
 */
package xin.dwy520ryj.bagdesign.make

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** E42–E53: make mode on an open project, through the real session and the loopback make planner. */
@RunWith(RobolectricTestRunner::class)
class MakeModeJobsTest {
    /**
     * Order 0 makes this the outer rule: its setup runs before the compose rule launches the
     * activity, and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is assigned only in makeMode, so any test must call makeMode before anything reads the
     * session.
     */
    private lateinit var session: EngineSession

    /** Opens a new project and make mode; returns the model once the engine has planned it. */
    private fun makeMode(): MakeModeModel {
        session = startedSession()
        await { session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to "制作测试")) }
        // The "new" lifecycle call is awaited first, so the model is built against a project that
        // is already open. The wait below then blocks until the engine's first plan arrives, and
        // every later use of `s` depends on that wait.
        val model = MakeModeModel(session)
        rule.setContent { MakeModeView(model, session.membership) }
        waitFor { model.state != null }
        return model
    }

    /**
     * This force-unwraps state. It is valid only after makeMode has waited for the first state;
     * before that it throws a NullPointerException.
     */
    private val MakeModeModel.s get() = state!!

    /**
     * When a label appears more than once, as 总览 or 下一步 can, this takes the first matching node in
     * the tree, scrolls to it, then clicks it.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun MakeModeModel.start() {
        rule.onNodeWithTag("make.primary").performScrollTo().performClick()
        // The wait needs both an engine-side make session and an open step, because callers go on
        // to read `current!!` and `session!!`.
        waitFor { s.home.session != null && s.current != null }
    }

    @Test
    fun openMakeHome() {
        val model = makeMode()
        // The golden-tote plan has 14 operations, which is also the total shown later in "第 1/14
        // 步".
        assertEquals(14, model.s.home.operations)
        rule.onNodeWithText("开始制作").assertIsEnabled()
        rule.onNodeWithText("裁包身皮料", substring = true).assertExists()
        rule.onNodeWithText("外皮（黑色荔枝纹牛皮）").assertExists()
    }

    @Test
    fun audienceAndStage() {
        val model = makeMode()
        click("专业")
        waitFor { model.s.audience == "professional" }
        // Index 2 is the third "从这里做" button. The wait below shows that this button jumps to the
        // sew stage.
        rule.onAllNodesWithText("从这里做")[2].performScrollTo().performClick()
        waitFor { model.s.current?.stage == "sew" }
        // The professional audience shows the operation details.
        rule.onNodeWithText("SEW-01", substring = true).assertExists()
    }

    @Test
    fun moveBetweenSteps() {
        val model = makeMode()
        // The first "查看" button opens the plan's first step, prep.print-pattern.
        rule.onAllNodesWithText("查看")[0].performScrollTo().performClick()
        waitFor { model.s.current?.key == "prep.print-pattern" }
        rule.onNodeWithText("第 1/14 步", substring = true).assertExists()
        click("下一步")
        waitFor { model.s.current?.key == "prep.materials" }
        click("上一步")
        waitFor { model.s.current?.key == "prep.print-pattern" }
        // The first step has no previous one.
        rule.onNodeWithText("上一步").assertIsNotEnabled()
        // 总览 leaves the step view, so current returns to null.
        click("总览")
        waitFor { model.s.current == null }
    }

    @Test
    fun startThenContinue() {
        val model = makeMode()
        model.start()
        // Starting opens the first step of the plan.
        assertEquals("prep.print-pattern", model.s.current!!.key)
        click("总览")
        // Once a session has been started and the step view is left, the home's primary action
        // becomes "continue", and continuing reopens the same step.
        waitFor { model.s.current == null && model.s.home.primaryAction == "continue" }
        rule.onNodeWithText("继续制作").performScrollTo().performClick()
        waitFor { model.s.current?.key == "prep.print-pattern" }
    }

    @Test
    fun checkpointThenMarkDone() {
        val model = makeMode()
        model.start()
        // A step with a checkpoint cannot be done, nor its checkpoint passed, before every criterion is ticked.
        rule.onNodeWithTag("make.done").assertIsNotEnabled()
        rule.onNodeWithTag("make.checkpoint.pass").assertIsNotEnabled()
        click("校准方块量得 50 mm")
        rule.onNodeWithTag("make.checkpoint.pass").assertIsNotEnabled()
        click("拼缝处线条对齐")
        rule.onNodeWithTag("make.checkpoint.pass").assertIsEnabled().performScrollTo().performClick()
        // Passing stores the step key in the session's passedCheckpoints. Only after that does
        // make.done accept the click below.
        waitFor { "prep.print-pattern" in model.s.home.session!!.passedCheckpoints }
        rule.onNodeWithTag("make.done").performScrollTo().performClick()
        waitFor { model.s.current!!.status == "done" }
        click("下一步")
        waitFor { model.s.current?.key == "prep.materials" }
    }

    @Test
    fun failedCheckpointSendsBackToRework() {
        val model = makeMode()
        model.start()
        // Failing the checkpoint opens a rework state whose returnTo points back at the step that
        // failed.
        click("未通过：比例不对")
        waitFor { model.s.rework != null }
        assertEquals("prep.print-pattern", model.s.rework!!.returnTo.key)
        rule.onNodeWithText("检查未通过", substring = true).assertExists()
    }

    @Test
    fun pauseRestartAndFinish() {
        val model = makeMode()
        model.start()
        click("总览")
        waitFor { model.s.current == null }
        // Finishing needs every required step done first.
        rule.onNodeWithText("完成制作").assertIsNotEnabled()
        click("暂停")
        waitFor { model.s.home.session!!.status == "paused" }
        // The first session's id is kept so the wait after restarting can confirm that a different
        // session replaced it.
        val first = model.s.home.session!!.id
        click("重新开始")
        // Restarting asks for confirmation. This tap targets the 重新开始 inside the dialog, not the
        // button that opened it.
        rule.onNode(hasText("重新开始") and hasAnyAncestor(isDialog())).performClick()
        waitFor { model.s.home.session?.id.let { it != null && it != first } }

        // Do every step through the panel's model, then finish on the panel.
        val steps = model.s.stages.flatMap { it.steps }
        // finish.edges is skipped, yet the wait on allows("make.finish") still passes, so
        // finishing does not depend on that step.
        for (step in steps.filter { it.key != "finish.edges" }) {
            model.select(step.key)
            waitFor { model.s.current?.key == step.key }
            // For a step with a checkpoint, every criterion is toggled before passCheckpoint, just
            // as the panel requires. Waiting for the key in passedCheckpoints keeps markDone from
            // running before the pass is recorded.
            model.s.current!!.checkpoint?.let { c ->
                c.criteria.forEach(model::toggleCriterion)
                model.passCheckpoint()
                waitFor { step.key in model.s.home.session!!.passedCheckpoints }
            }
            model.markDone()
            waitFor { model.s.current!!.status == "done" }
        }
        // showHome clears the current step, which brings back the overview where the 完成制作 button
        // lives.
        model.showHome()
        waitFor { model.s.current == null && model.allows("make.finish") }
        val sessionId = model.s.home.session!!.id
        click("完成制作")
        waitFor { model.s.home.primaryAction == "finished" }
        // Once the session is finished, the primary button stays disabled.
        rule.onNodeWithTag("make.primary").assertIsNotEnabled()
        assertEquals("finished", model.s.home.session!!.status)
        // Recorded: still queued, or delivered (the recorder lives for the whole JVM, across tests).
        waitFor {
            AnalyticsRecorder.shared!!.outbox.pending().any { it.event.name == "make_complete" } ||
                BackendStub.backend.analyticsEvents.values.any { it.toString().contains("\"make_complete\"") }
        }
        assertTrue(sessionId.isNotEmpty())
    }

    @Test
    fun designChangeWhileMaking() {
        val model = makeMode()
        model.start()
        click("总览")
        waitFor { model.s.current == null }
        click("镍色 25 mm")
        // Picking the nickel variant on the overview sets the first substitute's actualVariant.
        waitFor { model.s.home.substitutes.first().actualVariant == "nickel-25" }
        click("分析影响")
        // 分析影响 asks the engine for the change's impact on the running session, and the result
        // fills session.impact.
        waitFor { model.s.home.session!!.impact != null }
        rule.onNodeWithText("道工序，其中已完成", substring = true).assertExists()
        assertEquals("plan-only", model.s.home.session!!.impact!!.classification)
    }

    @Test
    fun exportPatternPdf() {
        val model = makeMode()
        click("导出纸样 PDF")
        // The test waits for both a file path and the end of exporting, so the file is fully
        // written before it is read.
        waitFor { model.s.home.patternPdf.filePath != null && !model.exporting }
        val pdf = File(model.s.home.patternPdf.filePath!!)
        // These are the first five bytes, which every PDF file starts with.
        assertTrue(pdf.readBytes().decodeToString(0, 5) == "%PDF-")
        assertTrue(model.s.home.patternPdf.last!!.pages > 1)
        rule.onAllNodesWithText("分享").onFirst().assertExists()
    }

    @Test
    fun exportMakePackage() {
        val model = makeMode()
        click("导出制作包")
        waitFor { model.s.home.makePackage.filePath != null && !model.exporting }
        assertTrue(model.s.home.makePackage.last!!.files.isNotEmpty())
        // The exported package's name appears on the panel as part of a longer text.
        rule.onNodeWithText(model.s.home.makePackage.last!!.name, substring = true).assertExists()
    }

    @Test
    fun substituteAPart() {
        val model = makeMode()
        click("3 号金属")
        // single throws if no substitute, or more than one, has this componentId.
        waitFor { model.s.home.substitutes.single { it.componentId == "cmp-pocket-zipper" }.actualVariant == "metal-3" }
        assertTrue(model.s.home.materials.any { it.name.contains("3 号金属") })
    }

    @Test
    fun trackMaterialsAndTools() {
        val model = makeMode()
        // Readiness, tool and purchase controls are tagged with the material or tool key, for
        // example make.ready.lining.primary.
        rule.onNodeWithTag("make.ready.lining.primary").performScrollTo().performClick()
        waitFor { model.s.home.materials.single { it.key == "lining.primary" }.ready }
        rule.onNodeWithTag("make.tool.knife").performScrollTo().performClick()
        waitFor { model.s.home.tools.single { it.key == "knife" }.available == true }
        // A zero quantity is refused on the panel and nothing is sent.
        rule.onNodeWithTag("make.purchase.lining.primary").performScrollTo().performTextReplacement("0")
        // The count of sent commands is taken before the tap. An equal count afterwards shows that
        // the zero quantity never reached the engine.
        val sent = model.sent.size
        // Index 1 is the second 设定 button. The wait on lining.primary below shows that it belongs
        // to this material's purchase field.
        rule.onAllNodesWithText("设定")[1].performScrollTo().performClick()
        rule.onNodeWithText("请输入大于 0 的数量").assertExists()
        assertEquals(sent, model.sent.size)
        // The value is typed with full-width digits. The later check that buy contains the ASCII
        // "2.5" shows the panel converts them before sending.
        rule.onNodeWithTag("make.purchase.lining.primary").performTextReplacement("２.５")
        rule.onAllNodesWithText("设定")[1].performScrollTo().performClick()
        waitFor { model.s.home.materials.single { it.key == "lining.primary" }.manualPurchase }
        assertTrue(model.s.home.materials.single { it.key == "lining.primary" }.buy.contains("2.5"))
    }
}
