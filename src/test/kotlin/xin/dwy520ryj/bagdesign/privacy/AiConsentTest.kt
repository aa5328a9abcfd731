/*
 * Runs the AI data-sharing consent prompt under Robolectric against the backend stub. It checks
 * what the user's answer does to an assistant message and which decision the stub stores for the
 * install. attach() gives the prompt a reference to the Compose rule's activity so it can show its
 * AlertDialog. answer() finds that dialog through ShadowDialog and taps one of its buttons.
 * decision() reads the stub's consent map. Each test composes its screen and triggers the prompt
 * before it calls answer().
 */
package xin.dwy520ryj.bagdesign.privacy

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assistant.AssistantItem
import xin.dwy520ryj.bagdesign.assistant.AssistantSheet
import xin.dwy520ryj.bagdesign.assistant.openBlank
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** Consent before AI content leaves the device and changing it from the profile row. */
@RunWith(RobolectricTestRunner::class)
class AiConsentTest {
    /**
     * Order 0 makes the backend rule the outer rule, so it is in place before the Compose rule
     * starts the activity and stays until that rule is done.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession

    @Before fun attach() {
        session = startedSession()
        // Without an activity the prompt has nowhere to attach its dialog, and the WeakReference
        // does not keep the activity reachable after the test.
        AiDataSharingPrompt.activity = WeakReference(rule.activity)
    }

    /** Waits for the consent dialog titled [title] and taps [button]. */
    private fun answer(title: String, button: Int) {
        // Polls until the newest dialog is an AlertDialog that is showing, so an earlier dismissed
        // dialog is never taken as the one to answer.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, org.robolectric.Shadows.shadowOf(dialog).title.toString())
        dialog.getButton(button).performClick()
    }

    /**
     * The key is "install:" followed by the install id from the awaited credential, and the result
     * is null until the stub holds a decision for that install.
     */
    private fun decision() = BackendStub.backend.consent["install:${await { session.identity.credential() }.installId}"]

    @Test
    fun declinedConsentLeavesTheMessageUnsent() {
        val project = session.openBlank()
        rule.setContent { AssistantSheet(session.assistant, session.membership) }
        val sessions = BackendStub.backend.assistantSessions.size
        session.assistant.present(project)
        // Waits until the stub has a new assistant session and loading has cleared, so the message
        // below is sent to an assistant that is ready.
        waitFor { BackendStub.backend.assistantSessions.size > sessions && !session.assistant.loading }
        val turns = BackendStub.backend.turns.size
        rule.onNodeWithTag("assistant.input").performTextInput("介绍一下")
        rule.onNodeWithTag("assistant.send").performClick()
        answer("将本次内容交给第三方 AI？", DialogInterface.BUTTON_NEGATIVE)
        waitFor { session.assistant.items.any { it is AssistantItem.Failure } }
        // An unchanged turn count shows that declining stops the message before any turn reaches
        // the backend. The typed text stays on screen.
        assertEquals(turns, BackendStub.backend.turns.size)
        assertEquals("DENIED", decision())
        rule.onNodeWithText("介绍一下").assertExists()
    }

    @Test
    fun profileRowGrantsAndWithdraws() {
        rule.setContent { AiDataSharingButton(session) }
        rule.onNodeWithText("第三方 AI").performClick()
        answer("将本次内容交给第三方 AI？", DialogInterface.BUTTON_POSITIVE)
        waitFor { decision() == "GRANTED" }
        rule.onNodeWithText("第三方 AI").performClick()
        // Once consent is granted, the second tap shows a dialog titled only 第三方 AI, and its
        // negative button withdraws the consent.
        answer("第三方 AI", DialogInterface.BUTTON_NEGATIVE)
        waitFor { decision() == "DENIED" }
        // Both changes succeed, so the profile row never shows its update-failure message.
        rule.onNodeWithText("AI 授权更新失败，请稍后重试").assertDoesNotExist()
    }
}
