/*
 * Tests AIImageView on top of session.aiImage. open() starts the session, opens a blank project,
 * signs a fresh account in, hands over one reference JPEG and waits until the model has taken the
 * project. generate() taps submit and returns the focused job's id, or fails with the model's
 * message. BackendStub.jobMillis and failNextJobs control how long jobs run and which ones fail;
 * the @After step puts the run time back to 300 ms because BackendStub keeps it between tests.
 */
package xin.dwy520ryj.bagdesign.aiimage

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assistant.openBlank
import xin.dwy520ryj.bagdesign.assistant.signIn
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** The AI-image sheet for a signed-in account's synced project. */
@RunWith(RobolectricTestRunner::class)
class AIImageSheetTest {
    @get:Rule(order = 0) val backend = BackendRule()
    /**
     * A bare ComponentActivity, used for its cacheDir and to host the sheet alone.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession
    private lateinit var project: String
    /**
     * A getter, because session is only assigned in open().
     */
    private val images get() = session.aiImage

    @After fun jobsRunAsUsual() { BackendStub.jobMillis = 300 }

    /** A view-set shot as the presentation panel hands it over. */
    private fun reference(): File = File(rule.activity.cacheDir, "front.jpg").apply {
        // A 64×64 bitmap in one colour, saved as a JPEG at quality 90, as the reference shot.
        val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(139, 46, 46)) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun open() {
        session = startedSession()
        project = session.openBlank()
        session.signIn("img-${UUID.randomUUID()}@example.com", backend)
        // The project and the reference are handed over before setContent, so the sheet opens on
        // them. The wait confirms the model has taken the project.
        images.present(project, listOf(reference()))
        rule.setContent { AIImageView(images, session.membership, project) }
        waitFor { images.projectId == project }
    }

    private fun generate(): UUID {
        rule.onNodeWithTag("aiImage.submit").performClick()
        // The submit ends either in a focused job or in a message. If neither appears, waitFor's
        // 20 s limit throws.
        waitFor { images.focusedJob != null || images.message != null }
        return images.focusedJob ?: error(images.message!!)
    }

    /**
     * first() throws NoSuchElementException if the id is not in the model's job list.
     */
    private fun status(id: UUID) = images.jobs.first { it.id == id }.status

    @Test
    fun opensWithKindsAndQuota() {
        open()
        listOf("商品图", "营销图", "生活场景", "模特上身").forEach { rule.onNodeWithText(it).assertExists() }
        // The quota loads asynchronously, so its row is checked only after the membership model
        // holds it.
        waitFor { session.membership.quota("ai-images-per-day") != null }
        rule.onNodeWithText("今日 AI 出图").assertExists()
    }

    @Test
    fun generatedImagesShowWithTheirFidelity() {
        open()
        rule.onNodeWithText("生活场景").performClick()
        rule.onNodeWithTag("aiImage.note").performTextInput("公园长椅")
        val id = generate()
        // The kind field in the job's input is JSON text, so its quotes are trimmed before it is
        // compared with "lifestyle".
        assertEquals("lifestyle", BackendStub.backend.jobs[id.toString()]!!.input["kind"].toString().trim('"'))
        // The images are checked only when the job has succeeded and every image id has a resolved
        // URL.
        waitFor { status(id) == "SUCCEEDED" && images.jobs.first { it.id == id }.imageIds.all { images.imageURL(it) != null } }
        rule.onNodeWithTag("aiImage.images.$id").performScrollTo().assertExists()
        val job = images.jobs.first { it.id == id }
        // The verdict decides what shows: the match label when it is "pass", otherwise this job's
        // list of differences.
        if (job.fidelityVerdict == "pass") rule.onNodeWithText("与设计一致").assertExists()
        else rule.onNodeWithTag("aiImage.differences.$id").assertExists()
        rule.onNodeWithText("公园长椅").assertExists()
    }

    @Test
    fun failedJobRetriesAndARunningOneCancels() {
        open()
        // The first job fails. Then jobMillis is raised to 20 s, so the retried job is still
        // QUEUED or RUNNING when cancel is tapped.
        BackendStub.failNextJobs(1)
        val id = generate()
        waitFor { status(id) == "FAILED" }
        BackendStub.jobMillis = 20_000
        rule.onNodeWithTag("aiImage.retry.$id").performScrollTo().performClick()
        waitFor { status(id) == "RUNNING" || status(id) == "QUEUED" }
        rule.onNodeWithTag("aiImage.cancel.$id").performScrollTo().performClick()
        waitFor { status(id) == "CANCELLED" }
        rule.onNodeWithText("已取消").assertExists()
    }
}
