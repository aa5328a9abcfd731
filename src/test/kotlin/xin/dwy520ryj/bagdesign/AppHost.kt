package xin.dwy520ryj.bagdesign

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start, not a test: the app's Android host. It serves the backend stand-in on this machine, starts
 * BagDesignApp and MainActivity under Robolectric, lets the launch intro play out, then prints what the first screen
 * shows and saves it as target/first-screen.png. `mvn -B -q test -Dtest=AppHost`; its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The intro and the engine's start timeouts run on the frame clock: it is stepped at real pace, as in StartJobsTest.
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        waitFor(30_000) { rule.mainClock.advanceTimeBy(16); texts().none { it == "把灵感做成真正的包" } && texts().isNotEmpty() }
        rule.waitForIdle()
        println("First screen:\n" + texts().joinToString("\n") { "  $it" })
        val file = File("target/first-screen.png").absoluteFile
        screenshot().compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        println("Screenshot: $file")
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    /** Every window of the app (the activity, dialogs, sheets) drawn at its place on the screen. */
    private fun screenshot(): Bitmap {
        val roots = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }
        val main = roots.first()
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in roots) {
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
        }
        return bitmap
    }
}
