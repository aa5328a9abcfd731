/*
 * Drives ProjectLibraryView against a started session. It covers the empty state, sorting and
 * search, opening a project, restoring a version, renaming, duplicating, deleting, and saving a
 * project as a template. Projects are created by sending lifecycle commands to the session, not
 * through the UI. The lifecycle getter reads editorState on every access, so each poll sees the
 * current project list. show() composes the view after the projects exist, and menu() opens a
 * project's menu by its tagged id and picks an item by its text.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleParameters
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** The 项目 tab's jobs, driven on ProjectLibraryView with the real session and loopback engine. */
@RunWith(RobolectricTestRunner::class)
class ProjectLibraryViewTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var session: EngineSession
    /**
     * This is a getter, not a stored value, so waitFor checks the state as it is now instead of a
     * snapshot taken once.
     */
    private val lifecycle: ProjectLifecycleParameters get() = session.editorState!!.projectLifecycle!!

    @Before fun start() {
        session = startedSession()
    }

    private fun project(name: String): String {
        await { session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to name)) }
        // The list may update after the awaited command returns, so this waits for the name first.
        // Names are unique within each test, so first() finds the new project.
        waitFor { lifecycle.projects.any { it.name == name } }
        return lifecycle.projects.first { it.name == name }.projectId
    }

    private fun show() {
        rule.setContent { ProjectLibraryView(session) }
        // Lets the first composition settle before any node is looked up.
        rule.waitForIdle()
    }

    private fun menu(projectId: String, item: String) {
        rule.onNodeWithTag("projects.menu.$projectId").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test fun emptyLibraryStartsADesign() {
        show()
        rule.onNodeWithText("还没有项目").assertExists()
        rule.onNodeWithText("开始制作").performClick()
        assertEquals(AppRoute.NEW_DESIGN, session.route)
    }

    @Test fun browseSearchAndSort() {
        project("帆布托特"); project("Alpha 斜挎")
        show()
        // The header shows the project count and the current sort, and tapping it opens the sort
        // choices.
        rule.onNodeWithText("2 · 最近编辑").assertExists()
        rule.onNodeWithText("2 · 最近编辑").performClick()
        rule.onNodeWithText("名称").performClick()
        rule.onNodeWithText("2 · 名称").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("帆布")
        // Moves the Compose test clock forward 400 ms, so a query that applies after a delay has
        // taken effect before the results are checked.
        rule.mainClock.advanceTimeBy(400)
        rule.onNodeWithText("搜索结果").assertExists()
        rule.onNodeWithText("帆布托特").assertExists()
        rule.onNodeWithText("Alpha 斜挎").assertDoesNotExist()
    }

    @Test fun tapOpensTheProject() {
        project("第一个"); val second = project("第二个")
        val first = lifecycle.projects.first { it.name == "第一个" }.projectId
        show()
        rule.onNodeWithText("第一个").performClick()
        waitFor { lifecycle.openProjectId == first && session.route == AppRoute.AUTO }
        // first != second shows that the two calls made two distinct projects.
        assertTrue(session.showsEditor && first != second)
    }

    @Test fun versionsAndRestore() {
        val id = project("托特 v1")
        // Renaming and then saving gives the same project a second version for the version list.
        await { session.sendLifecycle("rename", mapOf("name" to "托特 v2")); session.sendLifecycle("save") }
        // Opening another project means the restore has to switch back to id.
        await { session.sendLifecycle("new", mapOf("template" to "blank", "name" to "别的")) }
        show()
        menu(id, "版本记录")
        // The version list shows up asynchronously, so this polls with runCatching because
        // assertExists throws when the node is missing.
        waitFor { runCatching { rule.onNodeWithText("创建项目").assertExists() }.isSuccess }
        rule.onNodeWithText("当前").assertExists()
        rule.onNodeWithText("恢复").performClick()
        // Restoring opens the project in the editor, and the details view must be gone afterwards.
        waitFor { session.route == AppRoute.AUTO && lifecycle.openProjectId == id }
        rule.onNodeWithTag("projects.details").assertDoesNotExist()
    }

    @Test fun renameDuplicateAndDelete() {
        val id = project("旧名字")
        show()
        menu(id, "重命名")
        rule.onNode(hasSetTextAction() and hasText("旧名字")).performTextReplacement("新名字")
        rule.onNodeWithText("确定").performClick()
        waitFor { lifecycle.projects.any { it.name == "新名字" } }
        rule.onNodeWithText("新名字").assertExists()

        menu(id, "创建副本")
        waitFor { lifecycle.projects.any { it.name == "新名字 副本" } }
        rule.onNodeWithText("新名字 副本").assertExists()

        menu(id, "删除")
        // The second 删除 is the confirmation, after the menu entry.
        rule.onNodeWithText("删除").performClick()
        waitFor { lifecycle.projects.none { it.projectId == id } }
        rule.onNodeWithText("新名字").assertDoesNotExist()
        // Deleting the original leaves its copy in place.
        rule.onNodeWithText("新名字 副本").assertExists()
    }

    @Test fun saveAsTemplateRefusesABlankName() {
        val id = project("通勤包")
        show()
        menu(id, "存为模板")
        // Three spaces are a name that is blank once trimmed, so the save has to be refused with a
        // prompt.
        rule.onNode(hasSetTextAction() and hasText("通勤包")).performTextReplacement("   ")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("请填写包型名称").assertExists()
        rule.onNodeWithText("好").performClick()
        // The refused save must not have created any template of kind "mine".
        assertTrue(lifecycle.templates!!.none { it.kind == "mine" })

        menu(id, "存为模板")
        rule.onNode(hasSetTextAction() and hasText("通勤包")).performTextReplacement("我的通勤包型")
        rule.onNodeWithText("保存").performClick()
        waitFor { lifecycle.templates!!.any { it.name == "我的通勤包型" && it.sourceProjectId == id } }
    }
}
