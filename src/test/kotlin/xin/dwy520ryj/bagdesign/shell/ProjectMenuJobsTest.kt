/*
 * Tests the editor's project menu against a started session. It covers saving on demand, renaming
 * (including a refused blank name), duplicating, deleting, and a cover being exported once the
 * route leaves the editor. projectMenu() starts the session, creates a project and composes
 * ProjectMenu only while lifecycle parameters exist. Dialog fields and buttons are matched by
 * requiring a dialog ancestor, so text that also appears on the page does not match them.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** E3 and the editor's project menu (rename, duplicate, delete); E6 cover upkeep, through the real session. */
@RunWith(RobolectricTestRunner::class)
class ProjectMenuJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession
    /**
     * Read again on each access, so polls see the latest lifecycle parameters.
     */
    private val lifecycle get() = session.editorState!!.projectLifecycle!!

    private fun projectMenu(name: String) {
        session = startedSession()
        await { session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to name)) }
        // Nothing is rendered while editorState has no project lifecycle.
        rule.setContent { session.editorState?.projectLifecycle?.let { ProjectMenu(session, it) } }
    }

    private fun menu(item: String) {
        rule.onNodeWithTag("project.menu").performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun nameField() = rule.onNode(hasAnyAncestor(isDialog()) and hasSetTextAction())

    /**
     * Requiring a dialog ancestor limits the click to the dialog's button even when the same text
     * also appears outside it.
     */
    private fun confirm(title: String) = rule.onNode(hasText(title) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun saveNow() {
        projectMenu("保存测试")
        await { session.sendLifecycle("rename", mapOf("name" to "保存测试 2")) }
        // The rename marks the project dirty, and the menu's status text should read 未保存 before
        // the explicit save.
        waitFor { lifecycle.saveStatus == "dirty" }
        rule.onNodeWithText("未保存").assertExists()
        menu("立即保存")
        waitFor { lifecycle.saveStatus == "saved" }
        rule.onNodeWithText("已保存").assertExists()
    }

    @Test
    fun renameDuplicateAndDeleteFromTheMenu() {
        projectMenu("菜单测试")
        // A blank name is refused by the engine and the error takes the subtitle.
        menu("重命名")
        nameField().performTextReplacement("  ")
        confirm("确定")
        waitFor { session.lifecycleError != null }
        // The message shown is whatever the session reports, so it is not hard-coded here.
        rule.onNodeWithText(session.lifecycleError!!).assertExists()
        menu("重命名")
        nameField().performTextReplacement("通勤托特")
        confirm("确定")
        waitFor { lifecycle.name == "通勤托特" }
        // A successful rename clears the earlier error.
        assertNull(session.lifecycleError)

        val original = lifecycle.openProjectId!!
        menu("创建副本")
        // Duplicating opens the copy, so the open id changes and the name gains the suffix " 副本".
        waitFor { lifecycle.name == "通勤托特 副本" && lifecycle.openProjectId != original }
        val copy = lifecycle.openProjectId!!
        menu("删除设计")
        confirm("删除")
        waitFor { lifecycle.projects.none { it.projectId == copy } }
        // Only the copy is deleted, and the original stays in the list.
        assertTrue(lifecycle.projects.any { it.projectId == original })
    }

    @Test
    fun coverIsExportedWhileTheEditorIsHidden() {
        session = startedSession()
        // AUTO shows the editor, which holds off the cover export until the route changes.
        session.route = AppRoute.AUTO
        await { session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to "封面测试")) }
        await { session.sendLifecycle("save") }
        // The editor is showing, so no cover is asked for yet.
        waitFor { lifecycle.saveStatus == "saved" }
        // single() expects exactly one project with the open id, and it has no cover yet.
        assertNull(lifecycle.projects.single { it.projectId == lifecycle.openProjectId }.cover)
        session.route = AppRoute.PROJECTS
        waitFor { lifecycle.projects.single { it.projectId == lifecycle.openProjectId }.cover != null }
        // A cover that was just exported is not marked stale.
        assertEquals(false, lifecycle.projects.single { it.projectId == lifecycle.openProjectId }.cover!!.stale)
    }
}
