/*
 * Drives the community screens in Compose under Robolectric with a started EngineSession, a
 * backend from BackendRule, and BackendStub.backend for inspecting records. The backend rule has
 * the lower order, so it wraps the compose rule. A typical test signs in one user and publishes a
 * bag or logo through publishBag or the community model. It then signs in another user, shows the
 * feed, taps nodes found by test tag or text, and uses waitFor until the screen or the backend
 * matches. The random tag goes into emails, names and search text, so records made by other tests
 * are not matched.
 */
package xin.dwy520ryj.bagdesign.community

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.account.signIn
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.library.AssetKind
import xin.dwy520ryj.bagdesign.library.LogoComposition
import xin.dwy520ryj.bagdesign.library.LogoLibrary
import xin.dwy520ryj.bagdesign.library.LogoRenderer
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** The 社区 feed and the publish page, driven on the screens with the real session and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommunityJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Eight characters of a random UUID; JUnit builds a new instance for each test, so each test
     * gets its own tag.
     */
    private val tag = UUID.randomUUID().toString().take(8)

    private fun signIn(session: EngineSession, who: String) {
        if (session.account.isSignedIn) await { session.account.logout() }
        signIn(session, backend, "$who-$tag@community.test")
    }

    /** A new bag of mine, synced and published under [name] (with its cover when [cover]); returns the project id. */
    private fun publishBag(session: EngineSession, name: String, cover: Boolean = false): String {
        // Opens a new project from the golden-tote template under the given name.
        await { session.useTemplate("golden-tote", name) }
        // Reads the open project from the current snapshot on each call.
        fun project() = session.editorState!!.projectLifecycle!!.let { lc -> lc.projects.single { it.projectId == lc.openProjectId } }
        // Leaving the editor has the engine render the project's cover.
        if (cover) session.route = AppRoute.PROJECTS
        if (cover) waitFor { project().cover?.stale == false }
        val project = project()
        // Publishing syncs first; a pass already running (the sign-in's) would only be asked to rerun.
        waitFor { !session.sync.isSyncing }
        assertTrue(session.community.message ?: "", await {
            // The cover is passed only when requested; if publish returns false, the assertion
            // message is the model's message.
            session.community.publish(project.projectId, "作者$tag", name, project.cover.takeIf { cover })
        })
        return project.projectId
    }

    private fun showFeed(session: EngineSession, search: String = tag) {
        // The search is set before setContent, so the view starts with it.
        session.community.searchText = search
        rule.setContent { CommunityLibraryView(session, session.community) }
    }

    private fun waitForText(text: String) {
        waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Looks for the name among communityItems first, then communityLibrary, and parses the id so
     * it can be joined into test tags.
     */
    private fun itemId(name: String): UUID = BackendStub.backend.let { b ->
        (b.communityItems.values.firstOrNull { it.name == name }?.id ?: b.communityLibrary.values.first { it.name == name }.id)
    }.let(UUID::fromString)

    @Test
    fun browseBagsSearchAndKinds() {
        val session = startedSession()
        signIn(session, "author")
        publishBag(session, "通勤托特 $tag")
        await { session.account.logout() }
        // The feed is shown signed out; the search is then typed and submitted through the screen.
        showFeed(session, search = "")
        rule.onNodeWithTag("community.search").performTextInput(tag)
        rule.onNodeWithText("搜索").performClick()
        waitFor { session.community.items.map { it.name } == listOf("通勤托特 $tag") }
        rule.onNodeWithText("作者$tag").assertExists()
        rule.onNodeWithText("赞 0").assertExists()
        // No logo was published under this tag, so switching kind shows the empty text.
        rule.onNodeWithText("Logo").performClick()
        waitForText("还没有公开的Logo")
        assertEquals(AssetKind.LOGO, session.community.kind)
    }

    @Test
    fun likeFavouriteAndFollow() {
        val session = startedSession()
        signIn(session, "author")
        publishBag(session, "点赞托特 $tag")
        signIn(session, "fan")
        showFeed(session)
        waitForText("点赞托特 $tag")
        // A feed load still under way would put back the counts from before the taps.
        waitFor { !session.community.loading }
        val id = itemId("点赞托特 $tag")
        // Each button is scrolled to before the click, since card actions can sit outside the
        // visible list.
        rule.onNodeWithTag("community.like.$id").performScrollTo().performClick()
        waitForText("赞 1")
        rule.onNodeWithTag("community.favorite.$id").performScrollTo().performClick()
        waitForText("收藏 1")
        rule.onNodeWithTag("community.follow.$id").performScrollTo().performClick()
        waitForText("已关注")
        val fan = session.account.session!!.accountId.toString()
        // Reactions are keyed as accountId|bag|itemId|like.
        assertTrue("$fan|bag|$id|like" in BackendStub.backend.reactions)
        assertTrue(BackendStub.backend.follows.any { it.first == fan })
    }

    @Test
    fun reportSomeoneElsesBag() {
        val session = startedSession()
        signIn(session, "author")
        publishBag(session, "举报托特 $tag")
        signIn(session, "reader")
        showFeed(session)
        waitForText("举报托特 $tag")
        // The report button opens a form; the reason goes into the field labelled 举报原因 and is
        // submitted with 提交.
        rule.onNodeWithTag("community.report.${itemId("举报托特 $tag")}").performScrollTo().performClick()
        rule.onNodeWithText("举报原因").performTextInput("盗用他人作品")
        rule.onNodeWithText("提交").performClick()
        waitForText("已收到举报，我们会尽快处理")
        assertTrue(BackendStub.backend.communityReports.any { it["reason"].toString().contains("盗用他人作品") })
    }

    @Test
    fun communityBagOpensAsMyProject() {
        val session = startedSession()
        signIn(session, "author")
        publishBag(session, "复制托特 $tag")
        signIn(session, "copier")
        session.route = AppRoute.PROJECTS
        showFeed(session)
        waitForText("复制托特 $tag")
        rule.onNodeWithTag("community.open.${itemId("复制托特 $tag")}").performClick()
        // Waits until the route becomes AUTO or a message appears; the next line fails in the
        // second case.
        waitFor { session.route == AppRoute.AUTO || session.community.message != null }
        assertNull(session.community.message)
        val lifecycle = session.editorState!!.projectLifecycle!!
        val opened = lifecycle.projects.single { it.projectId == lifecycle.openProjectId }
        // The opened bag is a project of its own with a prj_ id.
        assertTrue(opened.projectId.startsWith("prj_"))
        assertEquals("复制托特 $tag", opened.name)
    }

    @Test
    fun publishMyBagWithItsCover() { // through the model; its entry is the project card's 发布
        val session = startedSession()
        signIn(session, "author")
        publishBag(session, "封面托特 $tag", cover = true)
        showFeed(session)
        // The cover is found by its content description, which is the bag's name; the author's own
        // card offers 撤回.
        waitFor { rule.onAllNodes(hasContentDescription("封面托特 $tag")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("封面托特 $tag").assertExists()
        rule.onNodeWithText("撤回").assertExists()
    }

    @Test
    fun publishMyLogo() {
        val session = startedSession()
        signIn(session, "author")
        val logo = LogoLibrary.shared(session.context).save("社区圆章 $tag", LogoRenderer.png(LogoComposition.default())!!, LogoComposition.default(), "compose")
        var closed = false
        // The close callback sets closed, which tells the test that submit finished.
        rule.setContent { CommunityLibraryPublishView(session, session.community, AssetKind.LOGO, logo.id) { closed = true } }
        rule.onNodeWithTag("communityPublish.author").performTextInput("小鱼工作室")
        rule.onNodeWithTag("communityPublish.submit").performClick()
        waitFor { closed }
        session.community.selectKind(AssetKind.LOGO)
        session.community.searchText = tag
        await { session.community.load() }
        // single() also checks that the tag search returns only this logo.
        assertEquals("小鱼工作室", session.community.libraryItems.single().authorName)
    }

    @Test
    fun addCommunityLogoToMine() {
        val session = startedSession()
        signIn(session, "author")
        val logos = LogoLibrary.shared(session.context)
        val logo = logos.save("共享圆章 $tag", LogoRenderer.png(LogoComposition.default())!!, LogoComposition.default(), "compose")
        // Published through the model rather than the screen; a true result means it went through.
        assertTrue(await { session.community.publishLogo(logo, "作者$tag", "共享圆章 $tag") })
        signIn(session, "collector")
        session.community.selectKind(AssetKind.LOGO)
        showFeed(session)
        // The preview comes in after the card; clicking waits for it so the button stays put.
        waitFor { rule.onAllNodes(hasContentDescription("共享圆章 $tag")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("添加到我的 Logo").performScrollTo().performClick()
        waitForText("已添加到我的 Logo")
        rule.onNodeWithText("1 次使用").assertExists()
        // The collector gets a new logo with origin community; filtering out the author's id
        // leaves only that copy.
        assertEquals(listOf("community"), logos.logos.filter { it.name == "共享圆章 $tag" && it.id != logo.id }.map { it.origin })
    }

    @Test
    fun withdrawMyBag() {
        val session = startedSession()
        signIn(session, "author")
        publishBag(session, "撤回托特 $tag")
        showFeed(session)
        waitForText("撤回托特 $tag")
        val id = itemId("撤回托特 $tag")
        rule.onNodeWithTag("community.withdraw.$id").performScrollTo().performClick()
        // The card's button and the confirming dialog's.
        rule.onAllNodes(hasText("撤回"))[1].performClick()
        // First waits for the backend to drop the item, then for the card to leave the screen.
        waitFor { BackendStub.backend.communityItems.values.none { it.name == "撤回托特 $tag" } }
        waitFor { rule.onAllNodes(hasText("撤回托特 $tag")).fetchSemanticsNodes().isEmpty() }
    }
}
