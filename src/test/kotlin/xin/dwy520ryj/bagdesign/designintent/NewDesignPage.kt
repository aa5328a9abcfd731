package xin.dwy520ryj.bagdesign.designintent

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.robolectric.Shadows.shadowOf
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.privacy.AiDataSharing
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** The 制作 page on the real session, as RootView builds it, and the user's moves on it. */
class NewDesignPage(private val rule: AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>) {
    lateinit var session: EngineSession
    lateinit var model: NewDesignModel

    /** The model over the session's own design client; applying opens the editor (RootView's onOpenEditor). */
    fun show(consent: Boolean = true) {
        session = startedSession()
        model = NewDesignModel(session, DesignIntentAPIClient(session.environment, session.identity))
        model.onOpenEditor = { session.route = AppRoute.AUTO }
        // Consent to AI data sharing, given once through the program's own call with this install's token.
        if (consent) await {
            val api = ApiClient(session.environment.apiBaseURL)
            val token = session.identity.credential().installToken
            AiDataSharing.decide(api, token, AiDataSharing.status(api, token)!!, true)
        }
        rule.setContent { NewDesignView(model) }
        rule.waitForIdle()
    }

    fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick().also { rule.waitForIdle() }
    fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    fun lifecycle() = session.editorState?.projectLifecycle
    fun openName() = lifecycle()?.let { l -> l.projects.firstOrNull { it.projectId == l.openProjectId }?.name }

    fun describe(text: String) {
        rule.onNodeWithTag("newDesign.text").performScrollTo().performTextInput(text)
        click("生成方案")
        waitFor { model.phase is NewDesignModel.Phase.Proposal }
        rule.waitForIdle()
    }

    /** A bag seen from the front: a [color] body on white, a thin handle above it. */
    fun photo(color: Int, width: Int = 200): Bitmap = Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        val paint = Paint().apply { this.color = color }
        canvas.drawColor(android.graphics.Color.WHITE)
        canvas.drawRect(30f, 80f, width - 30f, 185f, paint)
        canvas.drawRect(70f, 30f, width - 70f, 36f, paint)
        canvas.drawRect(70f, 30f, 76f, 80f, paint)
        canvas.drawRect(width - 76f, 30f, width - 70f, 80f, paint)
    }

    /** Picks [photos] through the page's own library picker, answered as the system picker would. */
    fun pickPhotos(vararg photos: Bitmap) {
        click("拍照做同款")
        val activity: Activity = rule.activity
        val started = shadowOf(activity).nextStartedActivityForResult
        val uris = photos.mapIndexed { i, bitmap ->
            Uri.fromFile(File(activity.cacheDir, "photo$i.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } })
        }
        val data = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    /** Two red bags, front and side; [beforeSending] may edit them first. */
    fun photoProposal(beforeSending: () -> Unit = {}) {
        pickPhotos(photo(0xFFB3262E.toInt()), photo(0xFFB3262E.toInt(), 120))
        beforeSending()
        click("识别照片")
        waitFor(30_000) { model.phase is NewDesignModel.Phase.Proposal }
        rule.waitForIdle()
    }
}
