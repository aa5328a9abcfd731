package xin.dwy520ryj.bagdesign.assistant

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** The assistant sheet (A13–A19) on the real session, the loopback engine and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AssistantSheetTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession
    private lateinit var project: String
    private var sessionsBefore = emptySet<String>()
    private val assistant get() = session.assistant

    private fun open(before: () -> Unit = {}) {
        session = startedSession()
        project = session.openBlank()
        session.grantAi()
        before()
        rule.setContent { AssistantSheet(assistant, session.membership) }
        sessionsBefore = BackendStub.backend.assistantSessions.keys.toSet()
        assistant.present(project)
        waitFor { BackendStub.backend.assistantSessions.size > sessionsBefore.size && !assistant.loading }
    }

    private fun ask(text: String) {
        rule.onNodeWithTag("assistant.input").performTextInput(text)
        rule.onNodeWithTag("assistant.send").performClick()
    }

    private fun card(): ConfirmationCard {
        waitFor { assistant.items.any { it is AssistantItem.Card } }
        return assistant.items.filterIsInstance<AssistantItem.Card>().last().card
    }

    private fun state(channel: String, vararg path: String) =
        path.fold(session.editorState?.parameters?.get(channel)) { v, k -> v?.get(k) }?.stringValue

    @Test
    fun opensOnTheProjectWithSuggestions() {
        open()
        rule.onNodeWithText("包身颜色换一下").assertExists()
        assertEquals(project, BackendStub.backend.assistantSessions.filterKeys { it !in sessionsBefore }.values.single().projectId)
    }

    @Test
    fun askingShowsTheReply() {
        open()
        ask("介绍一下")
        waitFor { assistant.items.any { it is AssistantItem.Assistant } }
        rule.onNodeWithText("介绍一下").assertExists()
        rule.onNodeWithText("这是一个", substring = true).assertExists()
    }

    @Test
    fun stoppingDeclinesTheWaitingCard() {
        open()
        ask("包身颜色换成酒红")
        val card = card()
        rule.onNodeWithTag("assistant.stop").performClick()
        waitFor { card.state == ConfirmationCard.State.Declined && !assistant.busy }
        rule.onNodeWithText("已取消").assertExists()
        assertEquals("CANCELLED", BackendStub.backend.turns.values.last().status)
    }

    @Test
    fun clientToolsRunAndTheTurnFinishes() {
        open()
        ask("我选中的这个部件是什么")
        waitFor { !assistant.busy && assistant.items.any { it is AssistantItem.Assistant && "选中" in it.text } }
        rule.onNodeWithText("现在没有选中部件", substring = true).assertExists()
    }

    @Test
    fun confirmedCardChangesTheBagAndUndoRestoresIt() {
        open()
        ask("包身颜色换成酒红")
        val card = card()
        rule.onNodeWithText("确认修改").assertExists()
        rule.onNodeWithTag("assistant.card.apply").performClick()
        waitFor { card.state is ConfirmationCard.State.Applied && !assistant.busy }
        rule.onNodeWithText("已应用").assertExists()
        assertEquals(card.items.single().after, state("material", "current", "swatch"))

        // The card's history group is the engine's last undo entry until it is undone.
        rule.onNodeWithTag("assistant.card.undo").performClick()
        waitFor { card.state == ConfirmationCard.State.Undone }
        rule.onNodeWithText("已撤销").assertExists()
        assertEquals(true, state("assembly", "history", "redoLabel")?.contains(card.items.single().title))
    }

    @Test
    fun createProjectCardOpensTheNewProjectAndTheChatMoves() {
        open()
        ask("再做一个托特包")
        card()
        rule.onNodeWithTag("assistant.card.apply").performClick()
        waitFor { assistant.presentedProject != project }
        assertEquals(assistant.presentedProject, session.editorState?.projectLifecycle?.openProjectId)
    }

    @Test
    fun imageCardSubmitsAJobThatOpensInAIImages() {
        open { session.signIn("chat-${java.util.UUID.randomUUID()}@example.com", backend) }
        ask("出一张商品图")
        val card = card()
        rule.onNodeWithTag("assistant.card.apply").performClick()
        waitFor { card.imageJob != null || card.state is ConfirmationCard.State.Failed }
        assertEquals(null, card.failureReason)
        rule.onNodeWithTag("assistant.imageJob").performClick()
        waitFor { session.aiImage.presentedProject == project }
        assertEquals(card.imageJob, session.aiImage.focusedJob)
        assertEquals(null, assistant.presentedProject)
    }
}
