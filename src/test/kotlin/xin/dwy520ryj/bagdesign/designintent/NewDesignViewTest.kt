package xin.dwy520ryj.bagdesign.designintent

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.privacy.AiDataSharing
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskKind
import xin.dwy520ryj.bagdesign.tasks.TaskCenter
import xin.dwy520ryj.bagdesign.waitFor

/** The 制作 tab on the real session, the loopback engine and the backend stand-in: jobs M1–M4 and A1–A12. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewDesignViewTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession
    private lateinit var model: NewDesignModel

    /** The page as RootView builds it: the model over the session's own design client, applying opens the editor. */
    private fun show(consent: Boolean = true) {
        session = startedSession()
        model = NewDesignModel(session, DesignIntentAPIClient(session.environment, session.identity))
        model.onOpenEditor = { session.route = AppRoute.AUTO }
        // Consent to AI data sharing, given once through the program's own call with this install's token.
        if (consent) await {
            val api = ApiClient(session.environment.apiBaseURL)
            val token = session.identity.credential().installToken
            AiDataSharing.decide(api, token, AiDataSharing.status(api, token)!!, true)
        }
        rule.setContent { NewDesignView(model) }
        rule.waitForIdle()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick().also { rule.waitForIdle() }
    private fun shown(text: String) = rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun lifecycle() = session.editorState?.projectLifecycle
    private fun openName() = lifecycle()?.let { l -> l.projects.firstOrNull { it.projectId == l.openProjectId }?.name }

    private fun describe(text: String) {
        rule.onNodeWithTag("newDesign.text").performScrollTo().performTextInput(text)
        click("生成方案")
        waitFor { model.phase is NewDesignModel.Phase.Proposal }
        rule.waitForIdle()
    }

    /** A bag seen from the front: a [color] body on white, a thin handle above it. */
    private fun photo(color: Int, width: Int = 200) = Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        val paint = Paint().apply { this.color = color }
        canvas.drawColor(android.graphics.Color.WHITE)
        canvas.drawRect(30f, 80f, width - 30f, 185f, paint)
        canvas.drawRect(70f, 30f, width - 70f, 36f, paint)
        canvas.drawRect(70f, 30f, 76f, 80f, paint)
        canvas.drawRect(width - 76f, 30f, width - 70f, 80f, paint)
    }

    /** Picks [photos] through the page's own library picker, answered as the system picker would. */
    private fun pickPhotos(vararg photos: Bitmap) {
        click("拍照做同款")
        val activity = rule.activity
        val started = shadowOf(activity).nextStartedActivityForResult
        val uris = photos.mapIndexed { i, bitmap ->
            Uri.fromFile(File(activity.cacheDir, "photo$i.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } })
        }
        val data = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    private fun photoProposal(beforeSending: () -> Unit = {}) {
        pickPhotos(photo(0xFFB3262E.toInt()), photo(0xFFB3262E.toInt(), 120))
        beforeSending()
        click("识别照片")
        waitFor(30_000) { model.phase is NewDesignModel.Phase.Proposal }
        rule.waitForIdle()
    }

    @Test
    fun m1_blankDesignOpensTheEditor() {
        show(consent = false)
        click("空白设计")
        waitFor { session.route == AppRoute.AUTO }
        assertEquals("未命名设计", openName())
    }

    @Test
    fun m2_continueOpensTheRecentProject() {
        show(consent = false)
        await { session.sendLifecycle("new", mapOf("template" to "blank", "name" to "旧设计")) }
        val old = lifecycle()!!.openProjectId!!
        await { session.sendLifecycle("new", mapOf("template" to "blank", "name" to "新设计")) }
        Thread.sleep(5)
        // A rename by id refreshes the old one's time, so it is the recent one while the other stays open.
        await { session.sendLifecycle("rename", mapOf("projectId" to old, "name" to "旧设计")) }
        rule.waitForIdle()
        rule.onNodeWithTag("newDesign.continue").performScrollTo()
        click("继续编辑")
        waitFor { lifecycle()?.openProjectId == old }
        assertEquals(AppRoute.AUTO, session.route)
    }

    @Test
    fun m4_restartShowsTheStartCardsAgain() {
        show(consent = false)
        click("和 AI 一步步定制")
        assertTrue(shown("想做一个什么样的包？"))
        click("重新开始")
        assertNull(model.mode)
        rule.onNodeWithText("空白设计").performScrollTo()
    }

    @Test
    fun a1_bagTypesLoadIntoChoices() {
        show(consent = false)
        waitFor { model.bagTypes.isNotEmpty() }
        click("托特包")
        assertEquals("tote", model.selectedTemplateKey)
    }

    @Test
    fun a2_anEmptyDescriptionIsRefusedAndADescriptionGivesAProposal() {
        show()
        click("生成方案")
        assertTrue(shown("请填写描述"))
        describe("黑色托特包，宽 400 mm")
        assertTrue(shown("托特包"))
        assertEquals("proposal", session.editorState?.parameters?.get("design-intent.apply")?.get("status")?.stringValue)
    }

    @Test
    fun a3_twoPhotosGiveAProposalWithTheirColour() {
        show()
        photoProposal {
            // The second photo's angle is changed in its editor.
            rule.onNodeWithTag("newDesign.photo.1").performScrollTo().performClick()
            rule.onNodeWithText("细节").performClick()
            rule.onNodeWithText("完成").performClick()
            rule.waitForIdle()
        }
        assertEquals(listOf("正面", "细节"), model.photoAngles)
        val colour = model.draft!!.items.first { it.item.featureKey == "color:exterior" }
        assertTrue(colour.item.title, colour.item.title.endsWith("红色"))
        assertTrue(shown("红色"))
    }

    @Test
    fun a4_editTheProposal() {
        show()
        describe("黑色托特包，宽 400 mm")
        click("部件")
        click("部件：双提手")
        assertFalse(model.draft!!.items.first { it.item.part == "top-handles" }.selected)
        click("外观")
        click("酒红")
        assertEquals("#7A1F2B", model.draft!!.items.first { it.item.featureKey == "color:exterior" }.value.stringValue)
    }

    @Test
    fun a5_anUnrecognisedPartCanBeLeftOut() {
        show()
        photoProposal()
        assertTrue(shown("没认出：双提手"))
        click("忽略")
        assertTrue(model.unresolvedParts.isEmpty())
        assertFalse(shown("没认出"))
    }

    @Test
    fun a6_applyingTheProposalOpensTheEditorOnTheNewProject() {
        show()
        describe("黑色托特包")
        click("应用方案")
        waitFor { session.route == AppRoute.AUTO }
        assertEquals("Golden Tote", openName())
    }

    private fun chat(opener: String) {
        click("和 AI 一步步定制")
        click(opener)
        waitFor { model.guide.messages.size >= 4 }
        rule.waitForIdle()
    }

    @Test
    fun a8_chatFillsTheForm() {
        show()
        chat("通勤托特，能放 14 寸电脑")
        assertTrue(shown("记下了：托特包"))
        assertEquals("tote", model.form.form.templateKey)
        assertTrue(shown("用什么材质？"))
    }

    @Test
    fun a9_aiSuggestsOptionsForASlot() {
        show()
        chat("通勤托特，能放 14 寸电脑")
        click("AI 建议")
        waitFor { model.guide.suggestions(MakeSlot.MATERIAL).isNotEmpty() }
        assertTrue(model.guide.trial is MakeTrial.Material)
    }

    @Test
    fun a10_aFormEditShowsItsConflictAndTheFixApplies() {
        show()
        click("和 AI 一步步定制")
        rule.onNodeWithTag("guide.input").performTextInput("托特包，帆布，预算 200 元")
        rule.onNodeWithText("发送").performClick()
        waitFor { model.guide.step == MakeGuideModel.Step.Slot(MakeSlot.COLOR) }
        click("跳过")
        rule.onNodeWithTag("guide.edit.material").performScrollTo().performClick()
        click("荔枝纹皮")
        click("确定")
        waitFor { model.form.conflicts.isNotEmpty() }
        rule.waitForIdle()
        assertTrue(shown("超出预算 200 元"))
        click("换成帆布")
        assertEquals("fabric", model.form.form.material)
    }

    @Test
    fun a11_aProposalTurnsIntoTheForm() {
        show()
        describe("黑色托特包")
        click("用表单细调")
        assertEquals(NewDesignModel.Mode.CHAT, model.mode)
        assertEquals("tote", model.form.form.templateKey)
        assertTrue(shown("照片识别出：托特包"))
    }

    @Test
    fun a12_theFormGeneratesADesign() {
        show()
        chat("通勤托特，能放 14 寸电脑")
        click("跳过")
        click("跳过")
        click("生成设计")
        waitFor { session.route == AppRoute.AUTO }
        assertEquals("Golden Tote", openName())
    }

    @Test
    fun aFinishedDesignTaskReopensItsProposal() {
        show()
        describe("黑色托特包")
        val item = TaskCenter.shared.items.first { it.kind == BackgroundTaskKind.DESIGN_TEXT && it.status == TaskCenter.Status.SUCCEEDED }
        click("重新开始")
        // RootView's join (MainActivity.2.kt) for design tasks: back to this tab, the result shown again.
        TaskCenter.shared.onOpen = { opened -> session.route = AppRoute.NEW_DESIGN; model.showResult(opened) }
        TaskCenter.shared.open(item.id)
        TaskCenter.shared.onOpen = null
        rule.waitForIdle()
        assertTrue(model.phase is NewDesignModel.Phase.Proposal)
        assertEquals(NewDesignModel.Mode.CHAT, model.mode)
        rule.onNodeWithText("应用方案").performScrollTo()
    }
}
