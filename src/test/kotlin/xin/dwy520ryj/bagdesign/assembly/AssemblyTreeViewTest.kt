/*
 * Robolectric Compose tests that drive AssemblyTreeView against a real EngineSession. Each test
 * builds the panel with panel(), taps on-screen labels, then polls the model with waitFor (its
 * screen, its state's depth, history, hidden parts, ghost and context, and the sent list) instead
 * of asserting at once, because the model updates only when the engine answers. The view's
 * onCommand callback is recorded into asked, which is how the ask-AI button is checked. The
 * part-library tests find buttons by position, so they assume PartLibrary.shared.official lists
 * its cards in the same order the sheet shows them.
 */
package xin.dwy520ryj.bagdesign.assembly

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/** E25–E30: the parts panel on the real session and the loopback engine's assembly channels. */
@RunWith(RobolectricTestRunner::class)
class AssemblyTreeViewTest {
    /**
     * The order values make BackendRule the outer rule: it starts before the Compose rule launches
     * the activity and stops after that activity is gone, so the session never runs without its
     * backend.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession
    /**
     * Collects every string the view passes to onCommand; inspectorBreadcrumbAskAiAndBack expects
     * exactly one entry, the label of the feature selected when 问 AI is tapped.
     */
    private val asked = mutableListOf<String>()

    /** A new project, then the panel; it asks the engine for its state and shows the Beginner catalogue. */
    private fun panel(): AssemblyTreeModel {
        // Every call starts a fresh session, so a test's project, undo history and sent list begin
        // empty.
        session = startedSession()
        await { session.sendLifecycle("new", mapOf("template" to "blank", "name" to "部件测试")) }
        val model = AssemblyTreeModel(session)
        // The model must exist before setContent, because the view reads it from the first frame
        // and the callback needs asked already in place.
        rule.setContent { AssemblyTreeView(model, onCommand = { asked += it }) }
        // The model asks the engine for its state asynchronously; without this wait, the first tap
        // could land on a panel that has not drawn the Beginner catalogue yet.
        waitFor { model.screen == AssemblyTreeModel.Screen.FEATURES }
        return model
    }

    /**
     * onNodeWithText fails when no node or more than one node carries the text, so only labels
     * that appear once on screen can be tapped this way.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun depthSwitchesBetweenCatalogueAndTree() {
        val model = panel()
        rule.onNodeWithText("添加功能").assertExists()
        tap("进阶")
        waitFor { model.screen == AssemblyTreeModel.Screen.TREE }
        rule.onNodeWithText("前片").assertExists()
        tap("专业")
        // Going from 进阶 to 专业 keeps the tree screen, so the only thing to wait for is the depth
        // the engine reports back.
        waitFor { model.state?.depth == "professional" }
        tap("入门")
        waitFor { model.screen == AssemblyTreeModel.Screen.FEATURES }
    }

    @Test
    fun addingAFunctionCommitsAndLeavesAnUndoEntry() {
        val model = panel()
        tap("翻盖")
        waitFor { model.state?.history?.canUndo == true }
        // Sent is compared by value: channel, phase and target must all match the last entry, so a
        // preview sent after the commit would fail this check.
        assertEquals(AssemblyTreeModel.Sent("assembly.add", "commit", "feature.flap"), model.sent.last())
    }

    @Test
    fun treeHidesShowsAndOpensAPart() {
        val model = panel()
        tap("进阶")
        waitFor { model.screen == AssemblyTreeModel.Screen.TREE }
        // Index 0 is the first visibility toggle in the tree, which the next wait expects to hide
        // feat-body.
        rule.onAllNodesWithContentDescription("显隐")[0].performClick()
        waitFor { model.state?.tree?.hidden == listOf("feat-body") }
        tap("全部显示")
        waitFor { model.state?.tree?.hidden?.isEmpty() == true }
        // 全部显示 is checked after the hidden list empties, because the button is shown only while at
        // least one part is hidden.
        rule.onNodeWithText("全部显示").assertDoesNotExist()
        tap("前片")
        waitFor { model.screen == AssemblyTreeModel.Screen.INSPECTOR }
        rule.onNodeWithTag("assembly.inspector").assertExists()
    }

    @Test
    fun inspectorBreadcrumbAskAiAndBack() {
        val model = panel()
        tap("进阶")
        waitFor { model.screen == AssemblyTreeModel.Screen.TREE }
        tap("前片")
        waitFor { model.state?.context?.target == "cmp_J4DB6805F016GDQCCXD5WK36G0" }
        // The breadcrumb leads up to the feature that owns the panel.
        tap("包身")
        waitFor { model.state?.selection?.id == "feat-body" && model.state?.context != null }
        tap("问 AI")
        // There is no wait here: the click runs onCommand inside the test's idle sync, so asked
        // already holds the label when the assertion runs.
        assertEquals(listOf("包身"), asked)
        // Back (labelled 部件 above Beginner) clears the selection and returns to the tree.
        tap("部件")
        waitFor { model.screen == AssemblyTreeModel.Screen.TREE }
    }

    @Test
    fun confirmBarCommitsOrDropsTheGhost() {
        val model = panel()
        // A drag on the canvas leaves a move ghost for the panel to confirm.
        suspend fun drag() = session.bridge.requestEditorCommand("preview", "assembly.move", "cmp_XC37XJ17FPQGZZ6CV5SQ2K1RQ4",
            mapOf("u" to JSONValue.Double64(0.4), "v" to JSONValue.Double64(0.6)))
        await { drag() }
        waitFor { model.state?.ghost != null }
        rule.onNodeWithText("取消").performScrollTo().performClick()
        waitFor { model.state?.ghost == null }
        // Cancelling a preview must leave no undo entry; the confirm half below then shows that
        // only a commit creates one.
        assertTrue(model.state?.history?.canUndo == false)
        await { drag() }
        waitFor { model.state?.ghost != null }
        rule.onNodeWithText("确认").performScrollTo().performClick()
        waitFor { model.state?.ghost == null && model.state?.history?.canUndo == true }
    }

    @Test
    fun partLibrarySwapsAVariantOrAddsItsFeature() {
        val model = panel()
        rule.onNodeWithTag("assembly.partLibrary").performClick()
        rule.onNodeWithText("还没有部件").assertDoesNotExist()
        // The shoulder strap is on the bag already: its parameters go to that feature.
        chooseCard("可拆肩带")
        waitFor { model.sent.lastOrNull()?.channel == "assembly.parameter" }
        // parameter is named because the channel, phase and target come first and are positional;
        // the strap already on the bag makes the library send its parameter rather than add a
        // feature.
        assertEquals(AssemblyTreeModel.Sent("assembly.parameter", "commit", "feat-strap", parameter = "strapMaxLength"), model.sent.last())
        waitFor { model.state?.history?.canUndo == true }
        // No flap yet: choosing one adds the feature.
        rule.onNodeWithTag("assembly.partLibrary").performClick()
        chooseCard("翻盖")
        waitFor { model.sent.last().channel == "assembly.add" }
        assertEquals("feature.flap", model.sent.last().target)
        // 我的: the personal parts, none yet.
        rule.onNodeWithTag("assembly.partLibrary").performClick()
        tap("我的")
        rule.onNodeWithText("还没有部件").assertExists()
    }

    @Test
    fun diyPartOutsideTheRulesIsNotSaved() {
        panel()
        rule.onNodeWithTag("assembly.partLibrary").performClick()
        // The DIY buttons are picked by the strap's index in the official list, which holds only
        // while each official card shows exactly one 制作 DIY button, in list order.
        val index = PartLibrary.shared.official.indexOfFirst { it.part == "shoulder-strap" }
        rule.onAllNodesWithText("制作 DIY")[index].performScrollTo().performClick()
        rule.onNodeWithText("编辑 DIY 部件").assertExists()
        // Finds the editable field currently showing 25 (the strap width) and puts 5 in it to
        // break the part's rules.
        rule.onNode(hasSetTextAction() and hasText("25")).performTextReplacement("5") // 带宽
        tap("保存")
        rule.onNodeWithText("带宽超出可做范围").assertExists()
        // Besides the error text, the personal library must not gain a variant with the strap's
        // title, proving the save was refused and not just flagged.
        assertTrue(PartLibrary.shared.personal.none { it.variant.title == "可拆肩带" })
    }

    /** Taps 选择 on the official card titled [title]. */
    private fun chooseCard(title: String) {
        // Same positional lookup as the DIY buttons: the n-th 选择 button belongs to the n-th
        // official card, so a title missing from the catalogue gives index -1 and no card can be
        // chosen.
        val index = PartLibrary.shared.official.indexOfFirst { it.title == title }
        rule.onAllNodesWithText("选择")[index].performScrollTo().performClick()
    }
}
