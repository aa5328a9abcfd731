/*
 * Takes background design jobs from submission to the task UI. Each test builds a TaskCenter over
 * a cache folder and a coroutine scope of its own, submits a text design job, renders TaskPill,
 * TaskBanner and TaskListView, and waits for the texts and test tags they show.
 * BackendStub.jobMillis and failNextJobs control how long a job runs on the backend and whether it
 * fails. stop() sets jobMillis back to 300 for the next test. A relaunch is simulated by
 * cancelling every scope made so far and building a new center over the same folder.
 */
package xin.dwy520ryj.bagdesign.tasks

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.privacy.AiDataSharing
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/**
 * The background-task jobs: design jobs on the backend stand-in's jobs API, followed by a
 * TaskCenter over the session's install identity, seen through TaskPill, TaskListView and TaskBanner.
 */
@RunWith(RobolectricTestRunner::class)
class TaskViewsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Both of these are set in start(), before any test body runs.
     */
    private lateinit var session: EngineSession
    private lateinit var api: JobsAPIClient
    /**
     * Collects every scope that center() or a test creates, so stop() can cancel them all even
     * when a test fails partway.
     */
    private val scopes = mutableListOf<CoroutineScope>()

    @Before fun start() {
        session = startedSession()
        // Uses the same environment and install identity as the centers, so api.job reads the very
        // jobs the UI shows.
        api = JobsAPIClient(session.environment, session.identity)
        // The design job paths are AI paths: this install agrees to hand its text on first.
        await {
            val client = ApiClient(session.environment.apiBaseURL)
            val token = session.identity.credential().installToken
            // The !! throws if no status is returned, which fails setup before any job is
            // submitted.
            AiDataSharing.decide(client, token, AiDataSharing.status(client, token)!!, true)
        }
    }

    @After fun stop() {
        // Cancelling the scopes ends each center's work so it cannot run into the next test.
        scopes.forEach { it.cancel() }
        // jobMillis lives on BackendStub and is shared across tests, so a value changed by one
        // test is reset here.
        BackendStub.jobMillis = 300
    }

    /** A task center as the session configures one, over its own folder (one per "launch"). */
    private fun center(): TaskCenter {
        // The scope is registered before use, so stop() cancels it even if configuration throws.
        val scope = MainScope().also { scopes += it }
        // Every center uses the same folder, which is why a later center sees the tasks an earlier
        // one recorded.
        return TaskCenter.makeForTest(session.context, File(session.context.cacheDir, "tasks"), scope).apply {
            // A short poll interval lets status changes reach the views within about a tenth of a
            // second.
            pollIntervalMs = 100
            configure(api)
        }
    }

    private fun TaskCenter.design(handle: TaskHandle? = null): UUID = await {
        val text = "黑色通勤托特包，宽 36 厘米"
        // Sends a fresh random id string on every call, so no two submissions share one. The
        // returned UUID is the task id used in the "tasks.row.$id" tags.
        submit(BackgroundTaskKind.DESIGN_TEXT, JSONValue.Obj(mapOf("text" to JSONValue.Str(text))), UUID.randomUUID().toString(), text, handle = handle)
    }

    private fun show(center: TaskCenter) = rule.setContent {
        // The list starts closed. Tapping the pill opens it and the list's own callback closes it.
        var listed by remember { mutableStateOf(false) }
        Column {
            TaskPill(center) { listed = true }
            // The banner appears only while center.banner is set. Tapping it opens that item, and
            // its second callback dismisses it.
            center.banner?.let { TaskBanner(it, { center.open(it.id) }, { center.dismissBanner() }) }
            if (listed) TaskListView(center) { listed = false }
        }
    }

    /**
     * runCatching turns a failed assertExists into false, so waitFor keeps retrying until the node
     * appears.
     */
    private fun seen(node: () -> SemanticsNodeInteraction) = waitFor { runCatching { node().assertExists() }.isSuccess }

    /** The node showing [text] in the view tagged [tag] (a tappable view holds its own texts). */
    private fun inside(tag: String, text: String) = rule.onNode(hasText(text) and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag))))

    @Test fun pillAndTaskList() {
        // A 3-second job is still running when the pill is tapped, so its row offers 取消 before it
        // reaches 已完成.
        BackendStub.jobMillis = 3000
        val center = center()
        val id = center.design()
        show(center)
        seen { rule.onNodeWithText("生成方案 · 理解你的描述") }
        rule.onNodeWithTag("tasks.pill").performClick()
        inside("tasks.row.$id", "取消").assertExists()
        seen { inside("tasks.row.$id", "已完成") }
    }

    @Test fun bannerWhenATaskFinishes() {
        // The default 300 ms job finishes almost at once, so the banner soon announces it.
        val center = center()
        center.design()
        show(center)
        seen { inside("tasks.banner", "方案已生成") }
        rule.onNodeWithTag("tasks.banner.dismiss").performClick()
        rule.onNodeWithTag("tasks.banner").assertDoesNotExist()
    }

    @Test fun openAFinishedTask() {
        val center = center()
        var opened: TaskCenter.Item? = null
        center.onOpen = { opened = it }
        val id = center.design()
        show(center)
        seen { rule.onNodeWithTag("tasks.banner") }
        rule.onNodeWithTag("tasks.banner").performClick()
        assertEquals(id, opened?.id)
        // Opening from the banner marks the item as viewed, and with its only task viewed the pill
        // disappears.
        assertTrue(center.item(id)!!.viewed)
        rule.onNodeWithTag("tasks.pill").assertDoesNotExist()
    }

    @Test fun cancelARunningTask() {
        // A 10-second job is sure to still be running when 取消 is tapped.
        BackendStub.jobMillis = 10_000
        val center = center()
        val id = center.design()
        show(center)
        rule.onNodeWithTag("tasks.pill").performClick()
        inside("tasks.row.$id", "取消").performClick()
        seen { inside("tasks.row.$id", "已取消") }
        // Checking the backend's own job status shows the cancel reached the server, not only the
        // row.
        assertEquals("CANCELLED", await { api.job(id) }.status)
    }

    @Test fun retryAFailedTask() {
        // Only the first job fails, so the retry below succeeds.
        BackendStub.failNextJobs(1)
        val center = center()
        val id = center.design()
        show(center)
        rule.onNodeWithTag("tasks.pill").performClick()
        seen { inside("tasks.row.$id", "重试") }
        inside("tasks.row.$id", "AI 服务繁忙，请稍后重试").assertExists()
        inside("tasks.row.$id", "重试").performClick()
        seen { inside("tasks.row.$id", "已完成") }
        // Two attempts in total: the one that failed and the retry.
        assertEquals(2, await { api.job(id) }.attempts)
    }

    @Test fun sendADesignJobToTheBackground() {
        BackendStub.jobMillis = 3000
        val center = center()
        var backgrounded = false
        center.onBackgrounded = { backgrounded = true }
        // A watched handle keeps the job out of the pill until sendToBackground releases it.
        val handle = TaskHandle(watching = true)
        center.design(handle)
        show(center)
        // While its page watches it, the job has no pill; sent away, it surfaces in one.
        rule.onNodeWithTag("tasks.pill").assertDoesNotExist()
        center.sendToBackground(handle)
        seen { rule.onNodeWithTag("tasks.pill") }
        assertTrue(backgrounded)
    }

    @Test fun tasksComeBackAfterARelaunchAndStillAnnounce() {
        BackendStub.jobMillis = 1500
        val first = center()
        val id = first.design()
        // Cancels the first center's scope while its 1.5-second job is still running, as if the
        // app had been closed.
        scopes.forEach { it.cancel() }
        // The next launch restores the task from its record and follows the job to its end.
        val second = center()
        // This is checked right after construction with no wait, so the new center must have
        // loaded its task record before center() returned.
        assertEquals(listOf(id), second.items.map { it.id })
        show(second)
        seen { inside("tasks.banner", "方案已生成") }
        assertEquals(TaskCenter.Status.SUCCEEDED, second.item(id)!!.status)
    }

    @Test fun aRelaunchWhileTheServerIsUnreachableKeepsTheTask() {
        BackendStub.jobMillis = 1500
        val id = center().design()
        scopes.forEach { it.cancel() }
        // A launch that can't reach the server keeps the restored task and its record.
        val offline = TaskCenter.makeForTest(session.context, File(session.context.cacheDir, "tasks"), MainScope().also { scopes += it })
        // Points this center at an address the backend does not listen on, so none of its calls
        // can reach the server.
        offline.configure(JobsAPIClient(session.environment.copy(apiBaseURL = "http://127.0.0.1:9"), session.identity))
        // Waits up to 1.5 seconds for the task to vanish. runCatching swallows the timeout, which
        // is the expected outcome, and the next line checks the task is still listed.
        runCatching { waitFor(1500) { offline.items.isEmpty() } }
        assertEquals(listOf(id), offline.items.map { it.id })
        scopes.forEach { it.cancel() }
        // A third launch still finds the task, so its record survived the unreachable launch.
        assertEquals(listOf(id), center().items.map { it.id })
    }
}
