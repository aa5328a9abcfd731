/*
 * Robolectric Compose tests for ReviewSheet on a real EngineSession and BackendStub.backend.
 * open() opens a blank consented project, runs an optional hook that can change the bag or the
 * backend's usage counts, shows the sheet, presents the review for the current revision and waits
 * for it to reach either Done or Failed. One test instead runs the review directly and checks the
 * assistant service reports it as the latest.
 */
package xin.dwy520ryj.bagdesign.assistant

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** The review sheet and its daily-quota upgrade prompt. */
@RunWith(RobolectricTestRunner::class)
class ReviewSheetTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession
    private lateinit var project: String
    /**
     * A getter, so every read takes the revision the editor has at that moment, including after
     * the hook's edits.
     */
    private val revision get() = session.editorState?.projectLifecycle?.revisionId

    private fun open(before: () -> Unit = {}) {
        session = startedSession()
        project = session.openBlank()
        session.grantAi()
        before()
        rule.setContent {
            ReviewSheet(session.review, session.assistant, session.membership, revision, project)
        }
        session.review.present(project, revision)
        // Waiting for either final phase lets the quota test go on to check Failed, while the
        // other tests then look for the findings shown after Done.
        waitFor { session.review.phase.let { it is ReviewModel.Phase.Done || it is ReviewModel.Phase.Failed } }
    }

    @Test
    fun reviewListsFindings() {
        open()
        rule.onNodeWithTag("review.summary").assertExists()
        rule.onNodeWithText("待提升").assertExists()
        rule.onNodeWithText("包口敞开，东西容易掉出来").assertExists()
    }

    @Test
    fun oneTapFixAppliesToTheBag() {
        // A squat bag: the review proposes the usual height as a fix.
        open {
            // Sets the height to 200 mm before the review runs, so the review sees a squat bag and
            // offers the height fix.
            await { session.bridge.requestEditorCommand("commit", "shape", null,
                mapOf("action" to JSONValue.Str("setMillimetres"), "key" to JSONValue.Str("height"), "mm" to JSONValue.Double64(200.0))) }
        }
        rule.onNodeWithTag("review.fix.proportion-height").performScrollTo().performClick()
        waitFor { rule.onAllNodesWithTag("assistant.card.apply").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("assistant.card.apply").performScrollTo().performClick()
        waitFor { rule.onAllNodesWithText("已应用").fetchSemanticsNodes().isNotEmpty() }
        // The digest is read after the card is applied; 335 mm within 0.5 shows the fix replaced
        // the 200 mm set in the hook.
        assertEquals(335.0, session.digest()["body"]!!["heightMm"]!!.doubleValue!!, 0.5)
    }

    @Test
    fun latestReviewIsTheOneJustMade() {
        session = startedSession()
        project = session.openBlank()
        session.grantAi()
        // run is awaited to completion, so the phase is final when it is cast to Done on the next
        // line; any other phase would throw there.
        await { session.review.run(project, revision) }
        val done = session.review.phase as ReviewModel.Phase.Done
        assertEquals(done.review.reviewId, await { session.assistantService.latestReview(project) }?.reviewId)
    }

    @Test
    fun dailyQuotaOffersTheUpgrade() {
        open {
            val install = await { session.identity.credential() }.installId
            synchronized(BackendStub.backend) {
                // The usage key joins this install's id with today's UTC date; locking the backend
                // object keeps the write from racing requests it is serving.
                BackendStub.backend.usage["install:$install|${LocalDate.now(ZoneOffset.UTC)}"] = mutableMapOf("ai-reviews-per-day" to 5L)
            }
        }
        // The cast throws if the review finished instead of failing, so this line checks both the
        // failure and its upgrade flag.
        assertEquals(true, (session.review.phase as ReviewModel.Phase.Failed).upgrade)
        rule.onNodeWithText("升级 Pro").assertExists()
    }
}
