/*
 * Exercises the material picker panel under Robolectric against a started engine session. open()
 * creates a golden-tote project, renders MaterialPickerView over a MaterialPickerModel, and waits
 * until the engine names a target part. The tests then act through text, test tags, content
 * descriptions or direct model and bridge calls. They read the model's state to confirm what the
 * engine applied: cards, swatches, typed hex colours, favourites, a photo-based fabric, the apply
 * scope, the follow status and the style preset.
 */
package xin.dwy520ryj.bagdesign.materials

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** The material panel's jobs (E13–E17), on MaterialPickerView with the real session and the loopback engine. */
@RunWith(RobolectricTestRunner::class)
class MaterialPickerViewTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: EngineSession
    private lateinit var model: MaterialPickerModel
    /**
     * This re-reads model.state on every access, so waitFor lambdas always see fresh values. It
     * throws if read before open() has waited.
     */
    private val state get() = model.state!!

    /** A project open, the panel shown; the loopback's default part becomes its target. */
    private fun open() {
        session = startedSession()
        await { session.sendLifecycle("new", mapOf("template" to "golden-tote", "name" to "材质")) }
        model = MaterialPickerModel(session)
        rule.setContent { MaterialPickerView(model) }
        // The wait is on target rather than just state, because the first assertions read
        // target!!.
        waitFor { model.state?.target != null }
    }

    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    /**
     * The tag must match exactly one node, or onNodeWithTag fails.
     */
    private fun tapTag(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun targetsThePartTheInspectorLinks() {
        open()
        assertEquals("body.primary", state.target!!.slot)
        // The inspector's link hands the picker another part: its slots and the component scope follow.
        model.selectComponent("cmp_POCKET_LINING", "口袋里布")
        waitFor { state.target?.componentId == "cmp_POCKET_LINING" && state.scope == "component" }
        rule.onNodeWithText("口袋里布").assertExists()
        assertEquals("lining.primary", state.target!!.slot)
        assertEquals(setOf("lining"), state.families.map { it.family }.toSet())
    }

    @Test
    fun appliesCardsSwatchesHexAndFavourites() {
        open()
        // The card must be burgundy and not already current, so the wait below can only pass after
        // a real change.
        val card = state.recommended.first { it.variant == "burgundy" && it.cardId != state.current?.cardId }
        // The tapped label is built the same way the panel builds it, from the card's name and
        // swatch.
        tap(ColorSwatchCatalog.labeledName(card.name, card.swatch))
        waitFor { state.current?.cardId == card.cardId }

        // Swatch tags carry the hex without '#', while the engine reports it back with '#'.
        tapTag("material.color.C4A574")
        waitFor { state.current?.swatch == "#C4A574" }

        // A wrong hex is refused in place; a right one recolours the part.
        rule.onNode(hasSetTextAction()).performTextInput("red")
        tap("应用")
        rule.onNodeWithText("颜色格式不对，应为 # 加 6 位十六进制").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("#8b2e2e")
        tap("应用")
        // The colour was typed in lowercase and comes back in uppercase.
        waitFor { state.current?.swatch == "#8B2E2E" }

        rule.onAllNodesWithContentDescription("收藏").onFirst().performScrollTo().performClick()
        waitFor { state.favorites.isNotEmpty() }
        rule.onNodeWithText("收藏").assertExists()
    }

    @Test
    fun usesAndDeletesOwnFabric() {
        open()
        // The fabric photo is a 300×200 solid-colour JPEG written to the app cache. The panel
        // reads it back through its file URI.
        val photo = File(rule.activity.cacheDir, "fabric.jpg")
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(120, 60, 30)) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        tapTag("material.fabric.upload")
        val activity = shadowOf(rule.activity)
        // The upload tap starts an activity for a result. The shadow takes that request and
        // answers it with RESULT_OK and the photo's URI.
        val picked = activity.nextStartedActivityForResult
        activity.receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor { state.current?.photoHash != null }
        val fabric = FabricLibrary.shared(rule.activity).fabrics.first()
        // The new library fabric's id is what the part records as its photoHash.
        assertEquals(fabric.id, state.current!!.photoHash)

        // A long press on the fabric's name removes it from the shared library and from the panel.
        rule.onNodeWithText(fabric.name).performScrollTo().performTouchInput { longClick() }
        waitFor { FabricLibrary.shared(rule.activity).fabrics.none { it.id == fabric.id } }
        rule.onNodeWithText(fabric.name).assertDoesNotExist()
    }

    @Test
    fun scopeDecidesWhatLaterAppliesHit() {
        open()
        tap("整个包身")
        // 整个包身 switches the scope to the whole style group.
        waitFor { state.scope == "style-group" }
        tapTag("material.color.1F2A44")
        waitFor { state.current?.swatch == "#1F2A44" }
        // Applied to the style group, the part still follows it.
        assertEquals("follows", state.current!!.status)
        tap("这个部件")
        waitFor { state.scope == "component" }
        tapTag("material.color.4F5A2E")
        // Under component scope, the same kind of colour change marks the part as customized
        // instead of following.
        waitFor { state.current?.status == "customized" }
    }

    @Test
    fun restoresFollowAndResetsPreset() {
        open()
        tapTag("material.color.4F5A2E")
        waitFor { state.current?.status == "customized" }
        tap("恢复跟随")
        waitFor { state.current?.status == "follows" }

        // The engine applies the style preset (as a template does); a later change diverges from it.
        val preset = mapOf("action" to JSONValue.Str("applyPreset"), "preset" to JSONValue.Str("style-preset.golden-tote-classic"))
        // The preset is applied through the bridge's editor command, not through the panel. That
        // lets the test check that the panel sees preset changes made elsewhere.
        await { session.bridge.commitEditorCommand("material", null, preset) }
        tapTag("material.color.1F2A44")
        waitFor { state.preset?.status == "diverged" }
        tap("重置预设")
        // Resetting brings the preset back to applied and the part back to following.
        waitFor { state.preset?.status == "applied" && state.current?.status == "follows" }
        rule.onNodeWithText("已应用").assertExists()
    }
}
