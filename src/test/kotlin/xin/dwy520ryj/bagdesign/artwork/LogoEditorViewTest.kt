package xin.dwy520ryj.bagdesign.artwork

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.library.LogoLibrary
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/**
 * The Logo panel's jobs (E18–E24), on LogoEditorView with the real session and the loopback engine.
 */
@RunWith(RobolectricTestRunner::class)
class LogoEditorViewTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession
    private lateinit var model: LogoEditorModel
    private val state get() = model.state!!
    private val selected get() = state.selected!!

    /** A project open, the panel shown; the loopback's logo area becomes its target. */
    private fun open() {
        session = startedSession()
        await { session.sendLifecycle("new", mapOf("template" to "golden-tote", "name" to "Logo")) }
        model = LogoEditorModel(session)
        rule.setContent { LogoEditorView(model) }
        waitFor { model.state?.target != null }
    }

    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun png(width: Int, height: Int, color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun file(name: String, bytes: ByteArray) = File(rule.activity.cacheDir, name).apply { writeBytes(bytes) }

    /** Taps an import button and hands back [file] as the system picker would. */
    private fun pick(button: String, file: File) {
        tap(button)
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** A 1.3:1 PNG from the gallery; with nothing selected it is placed as a logo at once. */
    private fun placeLogo() {
        pick("相册导入", file("logo.png", png(260, 200, Color.RED)))
        waitFor { state.selected?.isPlaced == true }
    }

    /** Types into the n-th millimetre field (中心 X, 中心 Y, 宽, 角度) and presses Done. */
    private fun enter(field: Int, text: String) = rule.onAllNodes(hasSetTextAction())[field].performScrollTo()
        .run { performTextReplacement(text); performImeAction() }

    private fun chooseLevel(label: String) {
        tap(profileLabel())
        tap(label)
    }

    private fun profileLabel() = mapOf("beginner" to "新手", "advanced" to "进阶", "professional" to "专业").getValue(state.profile)

    @Test
    fun opensOnTheTargetAndPicksALevel() {
        open()
        rule.onNodeWithText("${state.target!!.displayName} · 329.7×250 mm").assertExists()
        assertEquals(false, state.options.aspectLockEditable)
        chooseLevel("专业")
        waitFor { state.profile == "professional" }
        rule.onNodeWithText("专业").assertExists()
        assertTrue(state.options.aspectLockEditable && state.options.canConfirmWarnings)
    }

    @Test
    fun importsFromFileGalleryAndMyLogos() {
        open()
        // A file that is no picture is refused by its content.
        pick("文件导入", file("notes.txt", "not a picture".toByteArray()))
        waitFor { model.lastError != null }
        rule.onNodeWithText("不支持这种文件（PNG、JPEG、HEIC、WebP 或 SVG）：txt").assertExists()

        placeLogo()
        rule.onNodeWithText("已放置").assertExists()
        // The import staged the original and the engine's thumbnail job under filesDir.
        assertTrue(File(rule.activity.filesDir, state.items.single().thumbnail!!).isFile)

        // With a logo selected, one from my library waits to be placed.
        val logo = LogoLibrary.shared(rule.activity).save("G6 标志", png(120, 120, Color.BLUE), null, "photo")
        tap("我的 Logo")
        rule.onNodeWithTag("logoPicker.${logo.id}").performClick()
        waitFor { state.staged.size == 1 }
        rule.onNodeWithText("待放置").assertExists()
        rule.onNodeWithText("位图").assertExists()
    }

    @Test
    fun placesAndReplacesStagedArtwork() {
        open()
        placeLogo()
        pick("相册导入", file("square.png", png(200, 200, Color.GREEN)))
        waitFor { state.staged.size == 1 }
        tap("替换当前")
        waitFor { state.staged.isEmpty() && selected.sizeMm == listOf(65.0, 65.0) }
        assertEquals(1, state.items.size)

        pick("相册导入", file("wide.png", png(400, 200, Color.BLUE)))
        waitFor { state.staged.size == 1 }
        tap("设为背景图")
        waitFor { state.items.size == 2 && selected.mode == "fill" }
    }

    @Test
    fun selectsAndPositionsArtwork() {
        open()
        placeLogo()
        assertEquals(listOf(190.0, 150.0), selected.centerMm)
        val tile = state.items.single().name
        tap(tile)
        waitFor { state.selected == null }
        tap(tile)
        waitFor { state.selected != null }

        enter(0, "230")
        waitFor { selected.centerMm == listOf(230.0, 150.0) }
        enter(1, "120")
        waitFor { selected.centerMm == listOf(230.0, 120.0) }
        tap("垂直居中")
        waitFor { selected.centerMm == listOf(230.0, 150.0) }
        tap("水平居中")
        waitFor { selected.centerMm == listOf(190.0, 150.0) }

        // Dragging the logo on the pad previews the move and stores it when the finger lifts.
        rule.onNodeWithTag("logo.placement").performScrollTo().performTouchInput { swipe(center, center + Offset(width / 4f, 0f)) }
        waitFor { !state.gesture.active && selected.centerMm!![0] > 240.0 }
        assertEquals(150.0, selected.centerMm!![1], 0.5)

        tap("靠左")
        waitFor { selected.anchor == "center-left" }
    }

    @Test
    fun cropsArtworkKeptOrReverted() {
        open()
        placeLogo()
        cropByDraggingACorner()
        tap("完成")
        waitFor { !state.gesture.active && selected.crop[0] > 0.0 && selected.crop[1] > 0.0 }
        val kept = selected.crop
        rule.onNodeWithText("复原").assertDoesNotExist()

        tap("裁剪")
        tap("复原")
        waitFor { selected.crop == listOf(0.0, 0.0, 1.0, 1.0) }
        tap("取消")
        waitFor { !state.gesture.active && selected.crop == kept }

        // A second logo, a portrait one, gets a crop box of its own; 取消 drops the drag on it.
        tap(state.items.single().name)
        waitFor { state.selected == null }
        pick("相册导入", file("tall.png", png(200, 260, Color.BLUE)))
        waitFor { state.items.size == 2 && state.selected?.isPlaced == true }
        cropByDraggingACorner()
        tap("取消")
        waitFor { !state.gesture.active && selected.crop == listOf(0.0, 0.0, 1.0, 1.0) }
    }

    /** Opens the crop editor and drags the frame's top-left handle towards the middle of the picture. */
    private fun cropByDraggingACorner() {
        tap("裁剪")
        rule.onNodeWithTag("crop.editor").performScrollTo().performTouchInput { swipe(topLeft + Offset(2f, 2f), center) }
        waitFor { state.gesture.active && selected.crop[0] > 0.0 }
    }

    @Test
    fun deletesPlacedArtwork() {
        open()
        placeLogo()
        tap("删除")
        waitFor { state.items.isEmpty() && state.selected == null }
        rule.onNodeWithText("已放置").assertDoesNotExist()
    }

    @Test
    fun resolvesPlacementWarnings() {
        open()
        placeLogo()
        // Raised past the safe area: a beginner may only move it back.
        enter(1, "245")
        waitFor { selected.issues.isNotEmpty() }
        rule.onNodeWithText("超出安全区").assertExists()
        rule.onNodeWithText("保留这个位置").assertDoesNotExist()
        tap("移到建议位置")
        waitFor { selected.issues.isEmpty() }
        assertEquals(224.853, selected.centerMm!![1], 0.001)

        chooseLevel("专业")
        waitFor { state.profile == "professional" }
        enter(1, "245")
        waitFor { state.hasPendingSoftIssues }
        tap("保留这个位置")
        waitFor { !state.hasPendingSoftIssues }
        rule.onNodeWithText("保留这个位置").assertDoesNotExist()
        assertEquals(245.0, selected.centerMm!![1], 0.001)
    }
}
