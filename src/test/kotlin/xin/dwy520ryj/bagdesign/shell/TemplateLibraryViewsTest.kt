/*
 * Tests the template libraries and the official content rules with a started session. It covers
 * using, starring, renaming, copying and deleting personal templates, copying a personal part, and
 * browsing, installing, using and removing official templates. It also covers bundled updates,
 * member locking and digest checks. Personal templates are saved from a new project through
 * lifecycle commands. official() composes the official view from the session's content model and
 * waits for a known item. Official rows are addressed through the "official.item." tag plus their
 * content id, so buttons such as 安装 or 使用 are matched inside one item only. An installed official
 * template appears in the lifecycle list as "content:" followed by its content id.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleParameters
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.content.BridgeOfficialContentEngine
import xin.dwy520ryj.bagdesign.content.ContentDigest
import xin.dwy520ryj.bagdesign.content.OfficialContentFailure
import xin.dwy520ryj.bagdesign.content.OfficialContentModel
import xin.dwy520ryj.bagdesign.content.install
import xin.dwy520ryj.bagdesign.library.PersonalPartLibraryView
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** The 模板 jobs on the personal and official libraries, and the content rules. */
@RunWith(RobolectricTestRunner::class)
class TemplateLibraryViewsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var session: EngineSession
    private val lifecycle: ProjectLifecycleParameters get() = session.editorState!!.projectLifecycle!!

    @Before fun start() {
        session = startedSession()
    }

    /**
     * assertExists throws when the node is missing, and runCatching turns that into false, so
     * waitFor can poll for a node to appear.
     */
    private fun seen(node: () -> SemanticsNodeInteraction) = waitFor { runCatching { node().assertExists() }.isSuccess }

    /** A personal template saved from a new project; the personal library shows the live list. */
    private fun personalTemplate(name: String): String {
        await { session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to "源项目")) }
        await { session.sendLifecycle("saveTemplate", mapOf("name" to name)) }
        waitFor { lifecycle.templates.orEmpty().any { it.name == name } }
        rule.setContent {
            // Only templates that are not official are passed in, and the list is recomputed from
            // editorState on each composition, so edits show up.
            PersonalTemplateLibraryView(session, session.editorState?.projectLifecycle?.templates.orEmpty().filterNot { it.isOfficial })
        }
        // The id is looked up after the list contains the name, so first() finds the template just
        // saved.
        return lifecycle.templates!!.first { it.name == name }.templateId
    }

    private fun official(paywall: () -> Unit = {}) {
        rule.setContent {
            // The paid flag is false when no membership is loaded. The paywall callback lets a
            // test see that tapping a locked item reached it.
            OfficialTemplateLibraryView(session.content, session.membership.current?.isPaid == true, session.templateShortcuts, paywall)
        }
        // Waiting for a known catalog item makes sure the content list has loaded before the test
        // acts.
        seen { rule.onNodeWithText("迷你斜挎") }
    }

    private fun inItem(contentId: String, text: String) =
        rule.onNode(hasText(text) and hasAnyAncestor(hasTestTag("official.item.$contentId")))

    private fun click(contentId: String, text: String) = inItem(contentId, text).performScrollTo().performClick()

    @Test fun newProjectFromAPersonalTemplate() {
        val id = personalTemplate("我的托特")
        rule.onNodeWithTag("templates.mine.use.$id").performClick()
        waitFor { session.route == AppRoute.AUTO && lifecycle.name == "我的托特" }
        // Using a template puts its id first in the shortcuts' recent list.
        assertEquals(id, session.templateShortcuts.recent.first())
    }

    @Test fun starAFavourite() {
        val id = personalTemplate("收藏的包")
        rule.onNodeWithContentDescription("收藏").performClick()
        rule.onNodeWithContentDescription("取消收藏").assertExists()
        // Kept in the shortcuts' preferences: a fresh reader lists it among the favourite templates.
        assertEquals(listOf(id), TemplateShortcuts(session.context).favoriteTemplates(lifecycle.templates!!).map { it.templateId })
    }

    @Test fun renameCopyAndDeleteAPersonalTemplate() {
        val id = personalTemplate("草稿包型")
        rule.onNodeWithTag("templates.mine.menu.$id").performClick()
        rule.onNodeWithText("重命名").performClick()
        // The rename dialog has a single text field, so hasSetTextAction alone finds it.
        rule.onNode(hasSetTextAction()).performTextReplacement("定稿包型")
        rule.onNodeWithText("保存").performClick()
        waitFor { lifecycle.templates!!.any { it.templateId == id && it.name == "定稿包型" } }

        rule.onNodeWithTag("templates.mine.menu.$id").performClick()
        rule.onNodeWithText("复制").performClick()
        seen { rule.onNodeWithText("定稿包型 副本") }

        rule.onNodeWithTag("templates.mine.menu.$id").performClick()
        rule.onNodeWithText("删除").performClick()
        // The second 删除 confirms the deletion.
        rule.onNodeWithText("删除").performClick()
        waitFor { lifecycle.templates!!.none { it.templateId == id } }
        rule.onNodeWithText("定稿包型").assertDoesNotExist()
    }

    @Test fun copyAPersonalPart() {
        // Saves a retitled copy of the first official part as a personal part, and the returned
        // key names its card's test tag.
        val part = PartLibrary.shared.save(PartLibrary.shared.official.first().copy(title = "复制件"), null)
        rule.setContent { PersonalPartLibraryView(session) }
        // Clicks the clickable node inside that card, which brings up the actions that include 复制.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("templates.mine.parts.${part.key}"))).performScrollTo().performClick()
        rule.onNodeWithText("复制").performClick()
        // The copy's card shows at once, without leaving the page.
        rule.onNodeWithText("复制件 副本").assertExists()
    }

    @Test fun browseOfficialContent() {
        official()
        // Free items install; the member item stays locked for this free install.
        inItem("template.official.mini-crossbody", "安装").assertExists()
        // The member-only item shows 升级解锁 instead of 安装 for this free account.
        inItem("template.official.atelier-bucket", "升级解锁").assertExists()
        rule.onNodeWithText("斜挎包").performClick()
        // The category filter narrows the model's items, not just what is shown on screen.
        waitFor { session.content.items.map { it.contentId } == listOf("template.official.mini-crossbody") }
        rule.onNodeWithText("工坊水桶包").assertDoesNotExist()
        rule.onNodeWithText("全部").performClick()
        seen { rule.onNodeWithText("工坊水桶包") }
        rule.onNode(hasSetTextAction()).performTextReplacement("水桶")
        // Advances the Compose clock 400 ms so the typed query has been applied before the items
        // are checked.
        rule.mainClock.advanceTimeBy(400)
        waitFor { session.content.items.map { it.contentId } == listOf("template.official.atelier-bucket") }
        rule.onNodeWithText("迷你斜挎").assertDoesNotExist()
    }

    @Test fun installUseAndRemoveAnOfficialTemplate() {
        val id = "template.official.mini-crossbody"
        official()
        click(id, "安装")
        seen { inItem(id, "使用") }
        // Installing adds a lifecycle template with the id "content:" plus the content id.
        assertTrue(lifecycle.templates!!.any { it.templateId == "content:$id" })

        click(id, "使用")
        waitFor { session.route == AppRoute.AUTO && lifecycle.name == "迷你斜挎" }

        // Removing switches the button back to 安装 and takes the template out of the lifecycle
        // list.
        click(id, "移除")
        seen { inItem(id, "安装") }
        waitFor { lifecycle.templates!!.none { it.templateId == "content:$id" } }
    }

    @Test fun theBundledTemplateListsInstallsFromTheBundleAndOpens() {
        // Not in the backend's catalog: it lists, installs and opens from the app's assets alone.
        val id = "template.scene-city-tote"
        official()
        click(id, "安装")
        seen { inItem(id, "使用") }
        click(id, "使用")
        waitFor { session.route == AppRoute.AUTO && lifecycle.name == "城市托特" }
        click(id, "移除")
        seen { inItem(id, "安装") }
    }

    @Test fun bundledUpdatesReplaceAnOlderInstall() {
        val id = "template.scene-city-tote"
        // Reads the bundled manifest and rewrites the version text to 0.9.0 to make an older copy.
        // The replacement only changes something if the asset spells the version with exactly that
        // spacing.
        val manifest = session.context.assets.open("official/bag-template/$id/manifest.json").use { it.readBytes().decodeToString() }
        val older = manifest.replace("\"version\": \"1.0.0\"", "\"version\": \"0.9.0\"")
        // Installs the older manifest directly through the engine with its own SHA-256, so the
        // digest check passes and an older version is recorded as installed.
        await { BridgeOfficialContentEngine(session.bridge).install(older, ContentDigest.sha256(older.encodeToByteArray()), "old") }
        official()
        // With an older version installed, the item offers 更新.
        seen { inItem(id, "更新") }
        // Applying bundled updates replaces the older install with the bundled 1.0.0.
        await { session.content.applyBundledUpdates() }
        seen { inItem(id, "使用") }
        assertEquals("1.0.0", session.content.latestInstalled(id)!!.version)
    }

    @Test fun memberContentStaysLockedForAFreeAccount() {
        var paywall = false
        official(paywall = { paywall = true })
        val id = "template.official.atelier-bucket"
        // Tapping a locked item calls the paywall callback instead of installing.
        click(id, "升级解锁")
        assertTrue(paywall)
        val item = session.content.items.first { it.contentId == id }
        // Even an install called directly on the model leaves the item locked and installs
        // nothing.
        await { session.content.install(item) }
        assertEquals(OfficialContentModel.ItemState.Locked, session.content.stateFor(item))
        assertNull(session.content.latestInstalled(id))
        assertFalse(lifecycle.templates!!.any { it.templateId == "content:$id" })
    }

    @Test fun aManifestThatDoesNotMatchItsDigestIsRefused() {
        // Loading first fills items, so the item can be looked up below.
        await { session.content.load() }
        val item = session.content.items.first { it.contentId == "template.official.mini-crossbody" }
        // The item is installed with its digest replaced, so the manifest no longer matches and
        // the install must be refused.
        await { session.content.install(item.copy(digest = "0".repeat(64))) }
        // The failure is stored under the item's content id with the Integrity message, and
        // nothing counts as installed.
        assertEquals(OfficialContentFailure.Integrity.displayMessage, session.content.itemFailures[item.contentId])
        assertNull(session.content.latestInstalled(item.contentId))
    }
}
