/*
 * Drives the 制作 tab through NewDesignPage on a started session against the backend rule. It covers
 * the start cards (blank, continue, custom shape, restart), bag-type choice, text proposals and
 * their edits, the chat guide filling the form, and a finished background task reopening its
 * proposal. show() sets onOpenEditor to switch the route to AppRoute.AUTO, so every "opens the
 * editor" check waits for that route. Tests that never call the AI pass consent = false, and the
 * rest rely on the consent show() grants first.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskKind
import xin.dwy520ryj.bagdesign.tasks.TaskCenter
import xin.dwy520ryj.bagdesign.waitFor

/** The 制作 tab on the real session, the loopback engine and the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class NewDesignViewTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private val page = NewDesignPage(rule)
    /**
     * Getters over the page's lateinit fields, which are valid only after page.show().
     */
    private val model get() = page.model
    private val session get() = page.session

    @Test
    fun blankDesignOpensTheEditor() {
        page.show(consent = false)
        page.click("空白设计")
        // The blank card opens a new project under the default name 未命名设计.
        waitFor { session.route == AppRoute.AUTO }
        assertEquals("未命名设计", page.openName())
    }

    @Test
    fun continueOpensTheRecentProject() {
        page.show(consent = false)
        // The two blank projects are made in order, so 新设计 is the open one when the rename runs.
        await { session.sendLifecycle("new", mapOf("template" to "blank", "name" to "旧设计")) }
        val old = page.lifecycle()!!.openProjectId!!
        await { session.sendLifecycle("new", mapOf("template" to "blank", "name" to "新设计")) }
        // The short sleep puts the rename at least 5 ms after 新设计 was made, so the old project's
        // refreshed time is strictly the later one.
        Thread.sleep(5)
        // A rename by id refreshes the old one's time, so it is the recent one while the other stays open.
        await { session.sendLifecycle("rename", mapOf("projectId" to old, "name" to "旧设计")) }
        rule.waitForIdle()
        // Scrolls the continue card into view first; this also fails the test if the card is not
        // there.
        rule.onNodeWithTag("newDesign.continue").performScrollTo()
        page.click("继续编辑")
        // Continuing must switch the open project to the old one, not keep the newer 新设计.
        waitFor { page.lifecycle()?.openProjectId == old }
        assertEquals(AppRoute.AUTO, session.route)
    }

    @Test
    fun aCustomShapeFromABagTypeOpensTheEditor() {
        page.show(consent = false)
        page.click("自定义包型")
        // The templates load asynchronously, so this waits until at least one 使用模板 button exists
        // before tapping the first.
        waitFor { rule.onAllNodesWithText("使用模板").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("使用模板").onFirst().performClick()
        waitFor { session.route == AppRoute.AUTO }
        assertTrue(page.openName() in model.shapeTemplates.map { it.name })
        // A shape started from a template asks for the professional profile, which the shape panel
        // applies when it opens.
        assertEquals("professional", session.requestedShapeProfile)
    }

    @Test
    fun restartShowsTheStartCardsAgain() {
        page.show(consent = false)
        page.click("和 AI 一步步定制")
        assertTrue(page.shown("想做一个什么样的包？"))
        page.click("重新开始")
        // A null mode is the start state. The scroll below fails if the 空白设计 card is not shown
        // again.
        assertNull(model.mode)
        rule.onNodeWithText("空白设计").performScrollTo()
    }

    @Test
    fun bagTypesLoadIntoChoices() {
        page.show(consent = false)
        // The bag types arrive asynchronously, and 托特包 can only be tapped once they are listed.
        waitFor { model.bagTypes.isNotEmpty() }
        page.click("托特包")
        assertEquals("tote", model.selectedTemplateKey)
    }

    @Test
    fun anEmptyDescriptionIsRefusedAndADescriptionGivesAProposal() {
        page.show()
        page.click("生成方案")
        // With no text, 生成方案 only shows the prompt, and describe() is what then reaches a
        // proposal.
        assertTrue(page.shown("请填写描述"))
        page.describe("黑色托特包，宽 400 mm")
        assertTrue(page.shown("托特包"))
        // The proposal is also written into the engine's parameters under design-intent.apply,
        // with status "proposal".
        assertEquals("proposal", session.editorState?.parameters?.get("design-intent.apply")?.get("status")?.stringValue)
    }

    @Test
    fun editTheProposal() {
        page.show()
        page.describe("黑色托特包，宽 400 mm")
        page.click("部件")
        // Tapping a selected part's chip turns it off in the draft.
        page.click("部件：双提手")
        assertFalse(model.draft!!.items.first { it.item.part == "top-handles" }.selected)
        page.click("外观")
        page.click("酒红")
        // The 酒红 swatch writes the hex value #7A1F2B into the exterior colour item.
        assertEquals("#7A1F2B", model.draft!!.items.first { it.item.featureKey == "color:exterior" }.value.stringValue)
    }

    @Test
    fun aPartIsSettledFromTheLibrary() {
        page.show()
        page.describe("黑色托特包")
        page.click("部件")
        page.click("换款")
        // The first 选择 in the variant list settles top-handles on official.top-handles and marks
        // that part as resolved.
        rule.onAllNodesWithText("选择").onFirst().performClick()
        rule.waitForIdle()
        assertEquals("official.top-handles", model.draft!!.partVariants["top-handles"]?.key)
        assertTrue("top-handles" in model.draft!!.resolvedParts)
    }

    @Test
    fun applyingTheProposalOpensTheEditorOnTheNewProject() {
        page.show()
        page.describe("黑色托特包")
        page.click("应用方案")
        waitFor { session.route == AppRoute.AUTO }
        assertEquals("Golden Tote", page.openName())
    }

    /**
     * Opens the guide, taps an opener chip and waits until the guide holds at least four messages
     * before the UI settles.
     */
    private fun chat(opener: String) {
        page.click("和 AI 一步步定制")
        page.click(opener)
        waitFor { model.guide.messages.size >= 4 }
        rule.waitForIdle()
    }

    @Test
    fun chatFillsTheForm() {
        page.show()
        chat("通勤托特，能放 14 寸电脑")
        assertTrue(page.shown("记下了：托特包"))
        assertEquals("tote", model.form.form.templateKey)
        assertTrue(page.shown("用什么材质？"))
    }

    @Test
    fun aiSuggestsOptionsForASlot() {
        page.show()
        chat("通勤托特，能放 14 寸电脑")
        page.click("AI 建议")
        // Suggestions for the material slot load asynchronously, and asking for them also sets a
        // material trial.
        waitFor { model.guide.suggestions(MakeSlot.MATERIAL).isNotEmpty() }
        assertTrue(model.guide.trial is MakeTrial.Material)
    }

    @Test
    fun aFormEditShowsItsConflictAndTheFixApplies() {
        page.show()
        page.click("和 AI 一步步定制")
        // One free-text message gives bag type, material and budget, and the guide moves on to the
        // colour slot.
        rule.onNodeWithTag("guide.input").performTextInput("托特包，帆布，预算 200 元")
        rule.onNodeWithText("发送").performClick()
        waitFor { model.guide.step == MakeGuideModel.Step.Slot(MakeSlot.COLOR) }
        page.click("跳过")
        // Switching the material in the form to 荔枝纹皮 conflicts with the 200 元 budget, and the
        // conflict shows once the form checks it.
        rule.onNodeWithTag("guide.edit.material").performScrollTo().performClick()
        page.click("荔枝纹皮")
        page.click("确定")
        waitFor { model.form.conflicts.isNotEmpty() }
        rule.waitForIdle()
        assertTrue(page.shown("超出预算 200 元"))
        // The offered fix puts the material back to fabric.
        page.click("换成帆布")
        assertEquals("fabric", model.form.form.material)
    }

    @Test
    fun aProposalTurnsIntoTheForm() {
        page.show()
        page.describe("黑色托特包")
        page.click("用表单细调")
        // 用表单细调 switches to the CHAT mode, with the form prefilled from the proposal's template.
        assertEquals(NewDesignModel.Mode.CHAT, model.mode)
        assertEquals("tote", model.form.form.templateKey)
        assertTrue(page.shown("照片识别出：托特包"))
    }

    @Test
    fun theFormGeneratesADesign() {
        page.show()
        chat("通勤托特，能放 14 寸电脑")
        // Skips the next two questions, then 生成设计 builds the project and opens the editor.
        page.click("跳过")
        page.click("跳过")
        page.click("生成设计")
        waitFor { session.route == AppRoute.AUTO }
        assertEquals("Golden Tote", page.openName())
    }

    @Test
    fun aFinishedDesignTaskReopensItsProposal() {
        page.show()
        page.describe("黑色托特包")
        // describe() left a succeeded DESIGN_TEXT task in the shared TaskCenter; 重新开始 then clears
        // the page before it is reopened.
        val item = TaskCenter.shared.items.first { it.kind == BackgroundTaskKind.DESIGN_TEXT && it.status == TaskCenter.Status.SUCCEEDED }
        page.click("重新开始")
        // RootView's join (MainActivity.2.kt) for design tasks: back to this tab, the result shown again.
        TaskCenter.shared.onOpen = { opened -> session.route = AppRoute.NEW_DESIGN; model.showResult(opened) }
        TaskCenter.shared.open(item.id)
        TaskCenter.shared.onOpen = null
        rule.waitForIdle()
        assertTrue(model.phase is NewDesignModel.Phase.Proposal)
        assertEquals(NewDesignModel.Mode.CHAT, model.mode)
        // Fails if the reopened proposal does not show its 应用方案 button.
        rule.onNodeWithText("应用方案").performScrollTo()
    }
}
