/*
 * Tests the presentation panel under Robolectric. panel() opens a blank project and renders
 * PresentationPresetView, whose model enters presentation mode on its own, then waits for
 * state.active. The tests tap tagged chips, labels or the switch, and wait for the engine's
 * reported studio, framing, aspect, view, turntable or exports. The export tests point the
 * loopback host's presentation export at the app cache. They check the share chooser, the
 * share-centre and AI-image hand-offs, and the video path from rendered frames through the
 * encoder's failure to a retry. Analytics are counted across the recorder's queue and the
 * backend's received events.
 */
package xin.dwy520ryj.bagdesign.presentation

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.app.ShareCenterRequest
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.LoopbackUnityHost
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** E36–E41: the presentation panel on the real session and the loopback engine's presentation channel. */
@RunWith(RobolectricTestRunner::class)
class PresentationPresetViewTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession

    /** A new project, then the panel, which opens presentation mode by itself. */
    private fun panel(): PresentationPresetModel {
        session = startedSession()
        await { session.sendLifecycle("new", mapOf("template" to "blank", "name" to "展示测试")) }
        val model = PresentationPresetModel(session)
        rule.setContent { PresentationPresetView(model) }
        waitFor { model.state?.active == true }
        return model
    }

    private fun tap(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    /** presentation_open events recorded: those still queued and those the stand-in received, once each. */
    private fun presentationOpens(): Int {
        // These are the ids of presentation_open events still waiting in the recorder's outbox.
        val queued = AnalyticsRecorder.shared!!.outbox.pending().map { it.event }.filter { it.name == "presentation_open" }.map { it.eventId }
        // Received events are pairs of id and JSON body, and they are filtered by the body's name
        // field.
        val received = BackendStub.backend.analyticsEvents.toList()
            .filter { it.second.jsonObject["name"]?.jsonPrimitive?.content == "presentation_open" }.map { it.first }
        // The union is taken as a set, so an event that is both still queued and already delivered
        // counts only once.
        return (queued + received).toSet().size
    }

    @Test
    fun openingShowsTheStudiosRecordsItAndLeavingCloses() {
        // Opening a design re-arms presentation_open, which counts once per project.
        AnalyticsRecorder.shared!!.designOpened(UUID.randomUUID().toString())
        val before = presentationOpens()
        val model = panel()
        rule.onNodeWithText("中性影棚").assertExists()
        waitFor { presentationOpens() == before + 1 }
        // closeIfOpen leaves presentation mode, so the engine reports active as false.
        model.closeIfOpen()
        waitFor { model.state?.active == false }
    }

    @Test
    fun studioFramingAndAspect() {
        val model = panel()
        tap("presentation.preset.clean-white")
        waitFor { model.state?.preset?.id == "clean-white" }
        rule.onNodeWithText("整体").performScrollTo().performClick()
        waitFor { model.state?.productFraming == "wholeProduct" }
        rule.onNodeWithText("1:1").performScrollTo().performClick()
        waitFor { model.state?.aspect == "1:1" }
    }

    @Test
    fun viewChipsMoveTheCameraAndExplodedTogglesBack() {
        val model = panel()
        tap("presentation.view.front")
        waitFor { model.state?.view == "front" }
        tap("presentation.view.exploded")
        waitFor { model.state?.view == "exploded" }
        // Tapping exploded a second time returns to the default three-quarter front-left view.
        tap("presentation.view.exploded")
        waitFor { model.state?.view == "threeQuarterFrontLeft" }
    }

    @Test
    fun turntableSpinsAndStops() {
        val model = panel()
        // The turntable switch is the only toggleable node on the panel.
        rule.onNode(isToggleable()).performClick()
        waitFor { model.state?.turntable?.running == true }
        rule.onNodeWithText("15°/s").assertExists()
        rule.onNode(isToggleable()).performClick()
        waitFor { model.state?.turntable?.running == false }
        // Once the turntable stops, its status line is removed.
        rule.onNodeWithTag("presentation.turntable.status").assertDoesNotExist()
    }

    @Test
    fun viewSetIsListedSharedAndHandedOn() {
        val model = panel()
        // On a device the engine's temporary folder is the app's cache, which the FileProvider shares.
        (session.host as LoopbackUnityHost).presentation.exportRoot = rule.activity.cacheDir
        // The open project's id is kept so the hand-offs below can be checked against it.
        val projectId = model.openProjectId!!
        tap("presentation.exportViewSet")
        waitFor { model.state?.viewSet?.last != null && !model.exporting }
        // One view-set export writes 8 files.
        assertEquals(8, model.state!!.viewSet.last!!.writtenFiles.size)
        tap("presentation.share")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        // Sharing starts a chooser whose wrapped intent is ACTION_SEND_MULTIPLE, which carries
        // several files.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        tap("presentation.shareLink")
        // 分享链接 hands the project to the share centre as a ShareCenterRequest.
        assertEquals(ShareCenterRequest(projectId), session.shareCenter)
        tap("presentation.aiImage")
        assertEquals(projectId, session.aiImage.presentedProject)
        tap("presentation.exportTransparent")
        waitFor { model.state?.viewSet?.last?.background == "transparent" }
    }

    @Test
    fun turntableVideoRendersItsFramesAndRunsTheEncoder() {
        val model = panel()
        tap("presentation.exportTurntable")
        waitFor { model.state?.video?.last != null }
        val take = model.state!!.video.last!!
        assertEquals("rendered", take.status)
        // The last frame's file name is its zero-padded index. For example, 36 frames end with
        // 000035.jpg.
        assertTrue(File(take.framesFile, "%06d.jpg".format(take.frames - 1)).isFile)
        // The new take starts the encoder (the panel's effect runs on the next frame). Robolectric's MediaCodec hands
        // it no YUV input image: the encode ends on its error path, with no movie left behind, and can run again.
        rule.waitForIdle()
        waitFor { model.videoError != null }
        assertTrue(model.videoError!!.startsWith("视频编码失败"))
        assertFalse(take.movieFile.exists())
        tap("presentation.video.retry")
        // The retry runs the encoder again, and it ends once more with an error and no encoder
        // running.
        waitFor { model.videoEncoding == null && model.videoError != null }
        // No encode succeeded, so there is still no encoded key.
        assertEquals(null, model.encodedKey)
    }
}
