/*
 * Exercises ShareCenterView end to end with a started session, the Compose test rule and the
 * backend stub. It covers the signed-out prompt, publishing, copying and sending a link, revoking
 * it, and sharing exported images, a pattern PDF, a make package and a cover. Each test creates
 * its project through openProject() and composes the share center for that project id. Outgoing
 * shares are read from the chooser intent that Robolectric records on the activity. The file
 * provider roots are reset before every test.
 */
package xin.dwy520ryj.bagdesign.share

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.account.freshFileProviderRoots
import xin.dwy520ryj.bagdesign.account.signIn
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.make.MakeModeModel
import xin.dwy520ryj.bagdesign.presentation.PresentationPresetModel
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** Share jobs on ShareCenterView with the loopback engine and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * performScrollTo brings the tagged control into view before the click, because it may sit
     * below the visible part of the screen.
     */
    private fun tap(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    @Before fun fresh() = freshFileProviderRoots()

    /** A new project, open in the editor; no automatic pass runs meanwhile, so publishing syncs it itself. */
    private fun openProject(session: EngineSession, name: String): String {
        // A 60 000 ms debounce is longer than any test here, so no debounced sync starts on its
        // own and publishing has to sync the project itself.
        session.sync.debounceMs = 60_000
        await { session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to name)) }
        waitFor { session.editorState?.projectLifecycle?.projects?.any { it.name == name } == true }
        // Waiting until no sync is running keeps a pass that is still going from overlapping the
        // test's own actions.
        waitFor { !session.sync.isSyncing }
        // The asserts expect the new project to be the one open in the editor.
        return session.editorState!!.projectLifecycle!!.openProjectId!!
    }

    /** The chooser's inner intent that the last tap started. */
    private fun shared(): Intent = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun c5OpenSignedOutAsksToSignIn() {
        val session = startedSession()
        val id = openProject(session, "分享中心")
        var closed = false
        rule.setContent { ShareCenterView(session, id, onClose = { closed = true }) }
        rule.onNodeWithTag("shareCenter").assertExists()
        rule.onNodeWithText("组件设置").performClick()
        rule.onNodeWithText("登录后生成分享链接").assertExists()
        rule.onNodeWithText("登录").performClick()
        // Tapping 登录 has to close the share center through onClose and also ask the session to
        // show the account screen.
        assertTrue(closed && session.account.showAccount)
    }

    @Test
    fun c6PublishCopyAndSendTheLink() {
        val session = startedSession()
        signIn(session, backend)
        val id = openProject(session, "分享链接")
        rule.setContent { ShareCenterView(session, id) }
        rule.onNodeWithText("组件设置").performClick()
        // The link page's own lookup of the share (started once the page is composed) ends first: a late answer
        // would replace the new link, and the buttons stay disabled meanwhile.
        rule.waitForIdle()
        waitFor { !session.share.busy }
        rule.onNodeWithText("生成链接").performClick()
        // Publishing syncs the project first, then PUT v1/share/projects/{id}.
        waitFor { session.share.current != null && !session.share.busy }
        val url = session.share.publicURL(session.share.current!!)
        // Public links sit under the current environment's API base URL at /s/.
        assertTrue(url.startsWith(AppEnvironment.current.apiBaseURL + "/s/"))
        rule.onNodeWithTag("share.url").assertExists()
        rule.onNodeWithText("复制链接").performClick()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clipboard's first item has to hold exactly the same URL the model builds.
        assertEquals(url, clip.getItemAt(0).text.toString())
        rule.onNodeWithTag("share.system").performClick()
        // The system share sends the same URL as the text extra of the chooser's inner intent.
        assertEquals(url, shared().getStringExtra(Intent.EXTRA_TEXT))
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("已发布").assertExists()
    }

    @Test
    fun c7RevokeTheLink() {
        val session = startedSession()
        signIn(session, backend)
        val id = openProject(session, "撤销链接")
        // Publishing through the model instead of the UI means the screen opens on an existing
        // share that is not revoked.
        await { session.share.publish(id) }
        assertEquals(false, session.share.current?.revoked)
        rule.setContent { ShareCenterView(session, id) }
        rule.onNodeWithText("组件设置").performClick()
        rule.waitForIdle()
        waitFor { !session.share.busy }
        tap("share.revoke")
        // Revoking leaves current in place with revoked set, and the page then offers 重新生成链接.
        waitFor { session.share.current?.revoked == true }
        rule.onNodeWithText("重新生成链接").assertExists()
    }

    @Test
    fun c8ShareExportedImages() {
        val session = startedSession()
        val id = openProject(session, "画面导出")
        val presentation = PresentationPresetModel(session)
        rule.setContent { ShareCenterView(session, id, presentation) }
        tap("shareCenter.product.generate")
        // orEmpty turns a missing state or view set into no files, so the poll waits until the
        // last view has written files and the export has ended.
        waitFor { presentation.state?.viewSet?.last?.writtenFiles.orEmpty().isNotEmpty() && !presentation.exporting }
        tap("shareCenter.product.share")
        assertTrue(shared().type!!.startsWith("image/"))
    }

    @Test
    fun c9SharePatternPackageAndCover() {
        val session = startedSession()
        val id = openProject(session, "纸样")
        val make = MakeModeModel(session)
        rule.setContent { ShareCenterView(session, id, PresentationPresetModel(session), make) }
        tap("shareCenter.pattern.export")
        // Sharing needs the exported file path, so each export is awaited before its share button
        // is tapped.
        waitFor { make.state?.home?.patternPdf?.filePath != null && !make.exporting }
        tap("shareCenter.pattern.share")
        assertEquals("application/pdf", shared().type)
        tap("shareCenter.package.export")
        waitFor { make.state?.home?.makePackage?.filePath != null && !make.exporting }
        tap("shareCenter.package.share")
        assertEquals("application/zip", shared().type)
        // The cover is produced on its own schedule, so the test waits until the project lists one
        // before it taps.
        waitFor { session.editorState?.projectLifecycle?.projects?.first { it.projectId == id }?.cover != null }
        tap("shareCenter.cover")
        assertEquals("image/*", shared().type)
    }
}
