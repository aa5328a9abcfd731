/*
 * Tests the photo path of the 制作 page: two picked bag photos go through their editors and come
 * back as a proposal, and one crop rule is checked on its own. Each UI test calls page.show() and
 * then page.photoProposal, which picks a 200×200 and a 120×200 red bag, runs the given lambda,
 * taps 识别照片 and waits up to 30 s for Phase.Proposal. That lambda is the only point where the
 * photos can be edited before they are sent. The model read back afterwards holds the angles,
 * crops, colour item and unresolved parts that the assertions check.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import xin.dwy520ryj.bagdesign.BackendRule

/**
 * The photo half of a proposal on the 制作 tab: the photos need real pixels (the suite's native graphics) for the
 * stand-in to read them.
 */
@RunWith(AndroidJUnit4::class)
class NewDesignPhotoJobsTest {
    /**
     * Order 0 makes the backend rule the outer rule, so it is up before the compose rule launches
     * the activity and is torn down after it.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private val page = NewDesignPage(rule)
    /**
     * A getter, because page.model is lateinit and only exists once page.show() has run.
     */
    private val model get() = page.model

    @Test
    fun twoPhotosGiveAProposalWithTheirColour() {
        page.show()
        page.photoProposal {
            // The second photo's angle and crop are changed in its editor: its corner dragged to the middle.
            rule.onNodeWithTag("newDesign.photo.1").performScrollTo().performClick()
            rule.onNodeWithText("细节").performClick()
            val editor = rule.onNodeWithTag("crop.editor")
            // 120.0 / 200 is that photo's width-to-height ratio; imageBox uses it and the editor's
            // size to find where the image lies inside the editor.
            val frame = editor.fetchSemanticsNode().size.let { imageBox(it.width, it.height, 120.0 / 200) }
            editor.performTouchInput {
                // Starting one pixel inside the bottom-right corner keeps the touch on the image.
                // Dragging that corner to the centre over 400 ms halves the crop.
                swipe(Offset(frame.right - 1, frame.bottom - 1), Offset(frame.left + frame.width / 2, frame.top + frame.height / 2), 400)
            }
            rule.onNodeWithText("完成").performClick()
            rule.waitForIdle()
        }
        // The first photo keeps 正面, and the second now has the 细节 chosen in its editor.
        assertEquals(listOf("正面", "细节"), model.photoAngles)
        // The value at index 2 is the width, as in the [x, y, w, h] crops given to
        // PhotoPreparation.prepared. The drag leaves about 0.5, and the 0.1 tolerance absorbs the
        // one-pixel inset and touch slop.
        assertEquals(0.5, model.photoCrops[1][2], 0.1)
        // Both photos are painted 0xFFB3262E, so the exterior colour item read from them should be
        // a red.
        val colour = model.draft!!.items.first { it.item.featureKey == "color:exterior" }
        assertTrue(colour.item.title, colour.item.title.endsWith("红色"))
        assertTrue(page.shown("红色"))
    }

    @Test
    fun aCropCornerDraggedPastTheOppositeEdgeStopsAtTheSmallestCrop() {
        // Moving the right edge of a 0.09-wide crop by −0.06 would leave 0.03. The result stops at
        // a width of 0.05 instead.
        val crop = CropCorner.BOTTOM_RIGHT.moved(Rect(0f, 0f, 0.09f, 1f), Offset(-0.06f, 0f))
        assertEquals(Rect(0f, 0f, 0.05f, 1f), crop)
    }

    @Test
    fun anUnrecognisedPartCanBeLeftOut() {
        page.show()
        page.photoProposal()
        // The proposal from these photos lists 双提手 as not recognised. Tapping 忽略 must clear both
        // the model's list and the banner.
        assertTrue(page.shown("没认出：双提手"))
        page.click("忽略")
        assertTrue(model.unresolvedParts.isEmpty())
        assertFalse(page.shown("没认出"))
    }
}
