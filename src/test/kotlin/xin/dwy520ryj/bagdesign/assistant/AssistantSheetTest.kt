/*
 * Robolectric Compose tests for AssistantSheet that use a real EngineSession and
 * BackendStub.backend as the server the assistant talks to. open() starts a session, opens a blank
 * project, grants AI consent, runs an optional hook, shows the sheet, and waits for the assistant
 * session that present() creates on the backend. Tests then type through ask(), count visible text
 * with shown(), tap card buttons by tag through tap(), and read editor parameters with state() to
 * check that an applied card really changed the bag.
 */
package xin.dwy520ryj.bagdesign.assistant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** The assistant sheet on the real session, the loopback engine and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AssistantSheetTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession
    private lateinit var project: String
    /**
     * The backend's assistant session ids from before the sheet is presented; comparing with this
     * set isolates the one session this test's present call made.
     */
    private var sessionsBefore = emptySet<String>()
    private val assistant get() = session.assistant

    private fun open(before: () -> Unit = {}) {
        session = startedSession()
        project = session.openBlank()
        session.grantAi()
        // The hook runs after consent and before the sheet is shown, so work such as signing in is
        // done before the assistant starts.
        before()
        rule.setContent { AssistantSheet(assistant, session.membership) }
        // Taken right before present, so any session opened earlier, for example while signing in,
        // is not counted as this test's.
        sessionsBefore = BackendStub.backend.assistantSessions.keys.toSet()
        assistant.present(project)
        // Both conditions are needed: the backend session exists as soon as the call is made, but
        // the suggestions are only on screen once loading is false.
        waitFor { BackendStub.backend.assistantSessions.size > sessionsBefore.size && !assistant.loading }
    }

    private fun ask(text: String) {
        rule.onNodeWithTag("assistant.input").performTextInput(text)
        rule.onNodeWithTag("assistant.send").performClick()
    }

    /** How many times the sheet shows [text]. */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /** Waits for the sheet to offer [tag], then taps it. */
    private fun tap(tag: String) {
        // Card buttons appear only after the reply arrives, so the tag is polled first;
        // performScrollTo then brings it into view inside the scrolling sheet.
        waitFor { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    /**
     * Walks path through the channel's parameter JSON, one key per step; a missing key anywhere
     * gives null. For example, ("material", "current", "swatch") reads
     * parameters["material"]["current"]["swatch"] as a string.
     */
    private fun state(channel: String, vararg path: String) =
        path.fold(session.editorState?.parameters?.get(channel)) { v, k -> v?.get(k) }?.stringValue

    @Test
    fun opensOnTheProjectWithSuggestions() {
        open()
        rule.onNodeWithText("包身颜色换一下").assertExists()
        // single() also checks that exactly one new backend session was created, and that it
        // belongs to the open project.
        assertEquals(project, BackendStub.backend.assistantSessions.filterKeys { it !in sessionsBefore }.values.single().projectId)
    }

    @Test
    fun messagesInARowShowTheirBubblesAndReplies() {
        open()
        ask("介绍一下")
        waitFor { shown("这是一个", substring = true) == 1 }
        // The review runs in the app; the turn ends with the AI's closing words on it.
        ask("帮我看看还能怎么改")
        waitFor { shown("评审：", substring = true) == 1 }
        rule.onNodeWithText("帮我看看还能怎么改").assertExists()
        // A photo alone, picked as the system picker hands it back.
        val photo = File(rule.activity.cacheDir, "chat.png")
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(150, 30, 40)) }
            .compress(Bitmap.CompressFormat.PNG, 100, photo.outputStream())
        rule.onNodeWithTag("assistant.addPhoto").performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        rule.onNodeWithTag("assistant.send").performClick()
        waitFor { shown("照片里的主色是", substring = true) == 1 }
        // Three user bubbles: the two typed messages and the photo sent with no text.
        assertEquals(3, rule.onAllNodesWithTag("assistant.user").fetchSemanticsNodes().size)
        rule.onNodeWithTag("assistant.send").assertExists()
    }

    @Test
    fun cardsApplyUndoDeclineAndStop() {
        open()
        val before = state("material", "current", "swatch")
        ask("包身颜色换成酒红")
        tap("assistant.card.apply")
        waitFor { shown("已应用") == 1 && shown("已改好", substring = true) == 1 }
        // Compared with the swatch read before the card, so the test shows the apply changed the
        // engine, not only the sheet.
        assertNotEquals(before, state("material", "current", "swatch"))
        val card = assistant.items.filterIsInstance<AssistantItem.Card>().single().card
        assertEquals(card.items.single().after, state("material", "current", "swatch"))
        // The card's history group is the engine's last undo entry until it is undone.
        tap("assistant.card.undo")
        waitFor { shown("已撤销") == 1 }
        // After undo the card's change becomes the engine's redo entry, so the redo label must
        // name the card item.
        assertEquals(true, state("assembly", "history", "redoLabel")?.contains(card.items.single().title))

        ask("高度加长一点")
        tap("assistant.card.decline")
        waitFor { shown("已取消") == 1 && shown("好的，这次先不改。") == 1 }

        // Stopping the turn while its card waits declines the card too.
        ask("包口加个拉链")
        waitFor { rule.onAllNodesWithTag("assistant.card.apply").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("assistant.stop").performClick()
        // 已取消 is now expected twice: once from the declined card above and once from the card
        // cancelled by stopping the turn.
        waitFor { shown("已取消") == 2 && rule.onAllNodesWithTag("assistant.send").fetchSemanticsNodes().isNotEmpty() }
        // The backend turn is found by its text; last picks the most recent one in case the text
        // was sent before.
        assertEquals("CANCELLED", BackendStub.backend.turns.values.last { it.text == "包口加个拉链" }.status)
    }

    @Test
    fun createProjectCardOpensTheNewProjectAndTheChatMoves() {
        open()
        ask("再做一个托特包")
        tap("assistant.card.apply")
        waitFor { shown("已应用") == 1 && shown("已改好", substring = true) == 1 }
        // The create card moves the chat to the new project, which must also be the one the engine
        // has open.
        assertNotEquals(project, assistant.presentedProject)
        assertEquals(assistant.presentedProject, session.editorState?.projectLifecycle?.openProjectId)
        rule.onNodeWithText("再做一个托特包").assertExists()
    }

    @Test
    fun imageCardSubmitsAJobThatOpensInAIImages() {
        // A random address gives each run a new account, so the image job does not depend on
        // accounts from other tests.
        open { session.signIn("chat-${java.util.UUID.randomUUID()}@example.com", backend) }
        ask("出一张商品图")
        tap("assistant.card.apply")
        waitFor { shown("出图任务已提交", substring = true) == 1 }
        val card = assistant.items.filterIsInstance<AssistantItem.Card>().single().card
        tap("assistant.imageJob")
        waitFor { session.aiImage.presentedProject == project }
        assertEquals(card.imageJob, session.aiImage.focusedJob)
        // Opening the image job hands over to the AI image screen, so the assistant no longer
        // presents any project.
        assertEquals(null, assistant.presentedProject)
    }
}
