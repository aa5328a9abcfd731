/*
 * Drives MainActivity under Robolectric the way the launcher opens it, against BackendStub, and
 * checks the launch intro, onboarding, a start that fails and is retried, tab switching, the first
 * install registration, the account sheet, the profile page and a task notification. Before each
 * test the compose clock's auto-advance is turned off. Every wait then goes through `until`, which
 * moves the frame clock only while polling, so clock-driven intro and timeouts advance alongside
 * the engine's real-time replies. `launch` can seed the onboarded preference so the shell opens
 * directly. Assertions read the app's EngineSession and BackendStub's records next to the
 * semantics tree.
 */
package xin.dwy520ryj.bagdesign

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.account.signIn
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assistant.grantAi
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.LoopbackUnityHost
import xin.dwy520ryj.bagdesign.config.PrefsCredentialStore
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskKind
import xin.dwy520ryj.bagdesign.tasks.TaskCenter

/** The start and the shell, the account sheet and a task notification, from MainActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartJobsTest {
    /**
     * Order 0 makes BackendStub listen on the app's configured port before the compose rule and
     * any activity it finds start making calls.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    /**
     * An empty rule: the tests launch activities themselves through ActivityScenario, and the rule
     * attaches to whatever compose hierarchy they set.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * The application instance the activities run in, used for its engine, its preferences and its
     * system services.
     */
    private val app = ApplicationProvider.getApplicationContext<BagDesignApp>()
    /**
     * A getter, so each read returns the application's engine at that moment.
     */
    private val session: EngineSession get() = app.engine

    /** Launches MainActivity, after an earlier run's onboarding if [onboarded], and waits for its first screen. */
    private fun launch(onboarded: Boolean = false): ActivityScenario<MainActivity> {
        // Sets the same preferences file and key that finishing onboarding writes, so this run
        // skips onboarding and opens the shell.
        if (onboarded) app.getSharedPreferences("bagdesign_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).apply()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Onboarded: waits until a tab label shows and the intro text is gone. Otherwise waits for
        // the node tagged "onboarding".
        if (onboarded) until { shows("模板") && !shows("把灵感做成真正的包") } else until { rule.onAllNodesWithTag("onboarding").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    /**
     * The launch intro and the engine's start timeouts run on the test's frame clock while the engine answers in real
     * time; the clock is stepped here at no more than real pace, so a slow machine's start never looks timed out.
     */
    @Before fun stepTheClockByHand() { rule.mainClock.autoAdvance = false }

    /**
     * Each poll advances the frame clock by 16 ms, about one frame, before testing the condition.
     * After 30 s of real waiting, waitFor's check throws an IllegalStateException.
     */
    private fun until(condition: () -> Boolean) = waitFor(30_000) { rule.mainClock.advanceTimeBy(16); condition() }

    /**
     * Fetches every match instead of asserting one, so no match gives false and several matches
     * give true rather than an error.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The intro text must show first, then onboarding replaces it. Onboarding can only show once
     * the engine has reached Ready.
     */
    @Test fun startPlaysTheIntroThenOnboardingOpensTheNewDesignTab() {
        ActivityScenario.launch(MainActivity::class.java)
        until { shows("把灵感做成真正的包") }
        until { rule.onAllNodesWithTag("onboarding").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(session.status is EngineSession.Status.Ready)
        assertTrue(!shows("把灵感做成真正的包"))

        // Starting from onboarding must open the shell on the new-design route and store the
        // onboarded flag for later launches.
        rule.onNodeWithTag("onboarding.start").performClick()
        until { shows("项目") && shows("我的") }
        assertEquals(AppRoute.NEW_DESIGN, session.route)
        assertTrue(app.getSharedPreferences("bagdesign_prefs", Context.MODE_PRIVATE).getBoolean("onboarded", false))
    }

    @Test fun onboardingSignInOpensTheLoginSheet() {
        launch()
        rule.onNodeWithTag("onboarding.signIn").performClick()
        until { shows("暂不登录") }
        // The account model's showAccount flag is what brings up the login sheet.
        assertTrue(session.account.showAccount)
    }

    @Test fun aFailedStartCanBeRetried() {
        // A muted host never answers. With a 500 ms ready timeout counted on the frame clock, the
        // start fails after about 32 polls of `until` (500 / 16 = 31.25).
        val host = session.host as LoopbackUnityHost
        host.muted = true
        session.bridge.readyTimeoutMs = 500
        ActivityScenario.launch(MainActivity::class.java)
        until { shows("启动失败") }

        // The host is unmuted before the retry, so the second start gets its answers and reaches
        // onboarding.
        host.muted = false
        rule.onNodeWithTag("launch.retry").performClick()
        until { rule.onAllNodesWithTag("onboarding").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(session.status is EngineSession.Status.Ready)
    }

    @Test fun aTaskThatEndsInTheBackgroundNotifiesAndItsTapOpensIt() {
        val scenario = launch(onboarded = true)
        // grantAi comes before the submit, which goes through the main-thread coroutines like a
        // screen's call, and await returns the job id.
        session.grantAi()
        val text = "黑色通勤托特包"
        val job = await {
            TaskCenter.shared.submit(BackgroundTaskKind.DESIGN_TEXT, JSONValue.Obj(mapOf("text" to JSONValue.Str(text))), UUID.randomUUID().toString(), text)
        }
        // CREATED stops the activity without destroying it, so the job ends while the app is in
        // the background.
        scenario.moveToState(Lifecycle.State.CREATED)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Finds the notification whose content intent carries this job's id as "jobId". It returns
        // null until that notification is posted.
        fun tap() = notifications.allNotifications.map { shadowOf(it.contentIntent).savedIntent }.firstOrNull { it.getStringExtra("jobId") == job.toString() }
        // The task center's own poll hears of the end, notifies, and stops polling (it lives as long as the JVM).
        waitFor { tap() != null }
        // The job ended in the background, so the task center's banner must not hold it.
        assertTrue(TaskCenter.shared.banner?.id != job)

        // Launching MainActivity with the notification's saved intent plays the tap. The job must
        // then be marked viewed and the route must be the new-design tab.
        ActivityScenario.launch<MainActivity>(tap()!!)
        waitFor { TaskCenter.shared.item(job)?.viewed == true }
        assertEquals(AppRoute.NEW_DESIGN, session.route)
    }

    @Test fun theInstallRegistersOnTheFirstCallThatNeedsIt() {
        val store = PrefsCredentialStore(session.environment, app)
        // No credential is stored before the launch, so whatever the browse calls need must
        // register the install first.
        assertNull(store.load())
        // BackendStub keeps its installs across tests in the same class loader, so the count is
        // compared to this baseline.
        val installs = BackendStub.backend.installs.size

        launch(onboarded = true)
        rule.onNodeWithText("模板").performClick()
        until { shows("官方") }
        rule.onNodeWithText("官方").performClick()
        until { shows("城市托特") }
        // One registration, kept for every later call.
        assertEquals(installs + 1, BackendStub.backend.installs.size)
        // The token kept on the device must be one that BackendStub registered.
        assertTrue(store.load()!!.installToken in BackendStub.backend.installs)
    }

    @Test fun tabsSwitchAndAnOpenProjectShowsTheEditor() {
        launch(onboarded = true)
        rule.onNodeWithText("项目").performClick()
        until { shows("还没有项目") }
        assertEquals(AppRoute.PROJECTS, session.route)

        rule.onNodeWithText("模板").performClick()
        until { shows("官方") }
        // The label "我的" is also a tab. Limiting the match to nodes under "templates.source" picks
        // the source option.
        rule.onNode(hasText("我的") and hasAnyAncestor(hasTestTag("templates.source"))).performClick()
        listOf("包型", "部件", "Logo").forEach { rule.onNode(hasText(it)).assertExists() }
        rule.onNodeWithText("社区").performClick()
        assertEquals(AppRoute.CONTENT, session.route)

        // A "new" lifecycle with the blank template opens a project. AUTO then lets the shell pick
        // its screen, which must be the editor with its shape and material panels.
        await { session.sendLifecycle("new", mapOf("template" to "blank", "name" to "未命名设计")) }
        session.route = AppRoute.AUTO
        until { shows("形状") && shows("材质") }
    }

    @Test fun theAccountSheetOpensProfileEditAndSavesAName() {
        launch(onboarded = true)
        signIn(session, backend)
        rule.onNodeWithText("我的").performClick()
        until { shows("AI 设计") }
        rule.onNodeWithTag("profile.account").performClick()
        until { shows("编辑") }
        rule.onNodeWithText("编辑").performClick()
        // Drawn above the account page in MainActivity's sheet, not at zero size below it.
        until { runCatching { rule.onNodeWithText("编辑资料").assertIsDisplayed() }.isSuccess }
        // A name 41 characters long must turn saving off. Replacing it with a short name turns
        // saving back on.
        rule.onNodeWithTag("profile.name").performTextReplacement("包".repeat(41))
        until { runCatching { rule.onNodeWithText("保存").assertIsNotEnabled() }.isSuccess }
        rule.onNodeWithTag("profile.name").performTextReplacement("阿包")
        rule.onNodeWithText("保存").performClick()
        // The condition covers all three steps: the model holds the new name, the edit page has
        // closed, and the name shows.
        until { session.account.displayName == "阿包" && !shows("编辑资料") && shows("阿包") }
    }

    @Test fun profileShowsPlanQuotasAndLegalLinks() {
        launch(onboarded = true)
        signIn(session, backend)
        rule.onNodeWithText("我的").performClick()
        until { shows("AI 设计") && shows("云空间") }
        // The expected label comes from the membership model itself, so the test does not depend
        // on which plan BackendStub reports.
        rule.onNodeWithText(session.membership.planLabel).assertExists()

        rule.onNodeWithText("0.1.2 (7)").assertExists()
        rule.onNodeWithTag("legal.privacy").performSemanticsAction(SemanticsActions.OnClick)
        // Robolectric records the started activity instead of opening a browser. The intent must
        // be a VIEW of the environment's privacy URL.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(session.environment.privacyURL, opened.dataString)
    }
}
