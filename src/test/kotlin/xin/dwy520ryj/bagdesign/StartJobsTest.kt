package xin.dwy520ryj.bagdesign

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xin.dwy520ryj.bagdesign.account.signIn
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.LoopbackUnityHost
import xin.dwy520ryj.bagdesign.config.PrefsCredentialStore

/** The start and the shell (S1–S5, M11, M15, M16), from MainActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<BagDesignApp>()
    private val session: EngineSession get() = app.engine

    /** Launches MainActivity, after an earlier run's onboarding if [onboarded], and waits until [tag] shows. */
    private fun launch(onboarded: Boolean = false, tag: String? = if (onboarded) null else "onboarding") {
        if (onboarded) app.getSharedPreferences("bagdesign_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).apply()
        ActivityScenario.launch(MainActivity::class.java)
        if (tag != null) waitFor { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        else waitFor { rule.onAllNodesWithText("模板").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun startPlaysTheIntroThenOnboardingOpensTheNewDesignTab() {
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(shows("把灵感做成真正的包"))
        waitFor { rule.onAllNodesWithTag("onboarding").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(session.status is EngineSession.Status.Ready)
        assertTrue(!shows("把灵感做成真正的包"))

        rule.onNodeWithTag("onboarding.start").performClick()
        waitFor { shows("项目") && shows("我的") }
        assertEquals(AppRoute.NEW_DESIGN, session.route)
        assertTrue(app.getSharedPreferences("bagdesign_prefs", Context.MODE_PRIVATE).getBoolean("onboarded", false))
    }

    @Test fun onboardingSignInOpensTheLoginSheet() {
        launch()
        rule.onNodeWithTag("onboarding.signIn").performClick()
        waitFor { shows("暂不登录") }
        assertTrue(session.account.showAccount)
    }

    @Test fun aFailedStartCanBeRetried() {
        val host = session.host as LoopbackUnityHost
        host.muted = true
        session.bridge.readyTimeoutMs = 500
        launch(tag = "launch.retry")
        assertTrue(shows("启动失败"))

        host.muted = false
        rule.onNodeWithTag("launch.retry").performClick()
        waitFor { rule.onAllNodesWithTag("onboarding").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(session.status is EngineSession.Status.Ready)
    }

    @Test fun theInstallRegistersOnTheFirstCallThatNeedsIt() {
        launch(onboarded = true)
        val store = PrefsCredentialStore(session.environment, app)
        assertNull(store.load())

        rule.onNodeWithText("模板").performClick()
        rule.onNodeWithText("官方").performClick()
        waitFor { shows("城市托特") }
        assertNotNull(store.load())
    }

    @Test fun tabsSwitchAndAnOpenProjectShowsTheEditor() {
        launch(onboarded = true)
        rule.onNodeWithText("项目").performClick()
        waitFor { shows("还没有项目") }
        assertEquals(AppRoute.PROJECTS, session.route)

        rule.onNodeWithText("模板").performClick()
        rule.onNode(hasText("我的") and hasAnyAncestor(hasTestTag("templates.source"))).performClick()
        listOf("包型", "部件", "Logo").forEach { rule.onNode(hasText(it)).assertExists() }
        rule.onNodeWithText("社区").performClick()
        assertEquals(AppRoute.CONTENT, session.route)

        await { session.sendLifecycle("new", mapOf("template" to "blank", "name" to "未命名设计")) }
        session.route = AppRoute.AUTO
        waitFor { shows("形状") && shows("材质") }
    }

    @Test fun profileShowsPlanQuotasAndLegalLinks() {
        launch(onboarded = true)
        signIn(session, backend)
        rule.onNodeWithText("我的").performClick()
        waitFor { shows("AI 设计") && shows("云空间") }
        rule.onNodeWithText(session.membership.planLabel).assertExists()

        rule.onNodeWithText("0.1.2 (7)").performScrollTo()
        rule.onNodeWithTag("legal.privacy").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(session.environment.privacyURL, opened.dataString)
    }
}
