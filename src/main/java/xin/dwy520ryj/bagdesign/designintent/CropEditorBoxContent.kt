package xin.dwy520ryj.bagdesign.designintent

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import xin.dwy520ryj.bagdesign.shell.Theme

// Content of the crop editor's BoxWithConstraints: image, crop frame and corner handles.
private class CropEditorBoxContent(
    private val aspect: Double,
    private val image: Bitmap?,
    private val cropState: MutableState<Rect>,
    private val onPreview: (List<Double>) -> Unit,
    private val handleRadiusPx: Float,
    private val minCrop: Float,
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Constraints are in pixels, so imageRect and every rect derived from it are in pixels;
        // pxToDp converts them for the size modifiers.
        val imageRect = imageBox(scope.constraints.maxWidth, scope.constraints.maxHeight, aspect)
        Box(modifier = Modifier.fillMaxSize()) {
            // With no bitmap, the frame and handles are still laid out over the image area.
            image?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(
                            width = pxToDp(imageRect.width),
                            height = pxToDp(imageRect.height),
                        )
                        .offset {
                            IntOffset(imageRect.left.roundToInt(), imageRect.top.roundToInt())
                        },
                    contentScale = ContentScale.Fit,
                )
            }
            // Reading the state here recomposes this content whenever the crop changes.
            val fraction = cropState.value
            // Crop values are fractions of imageRect. With left 10, width 200 and fraction.left
            // 0.25, the frame's left edge is 10 + 0.25 × 200 = 60 px.
            val cropRect = Rect(
                left = imageRect.left + fraction.left * imageRect.width,
                top = imageRect.top + fraction.top * imageRect.height,
                right = imageRect.left + fraction.right * imageRect.width,
                bottom = imageRect.top + fraction.bottom * imageRect.height,
            )
            // Rebuilt when imageRect changes, so drags are measured against the current pixel box.
            val dragHandler = remember(imageRect, cropState, onPreview) {
                CropEditorDragHandler(imageRect, minCrop, onPreview, cropState)
            }
            Box(
                modifier = Modifier
                    .offset { IntOffset(cropRect.left.roundToInt(), cropRect.top.roundToInt()) }
                    .size(
                        width = pxToDp(cropRect.width),
                        height = pxToDp(cropRect.height),
                    )
                    .border(2.dp, Theme.accent)
                    .background(Theme.accent.copy(alpha = 0.08f))
                    .pointerInput(imageRect, dragHandler)
            )
            // Handles are drawn after the frame, so they sit above it and receive touches first
            // where they overlap.
            CropCorner.entries.forEach { corner ->
                val center = corner.pointIn(cropRect)
                val cornerHandler = remember(cropState, corner, imageRect, onPreview) {
                    CropCornerHandler(cropState, corner, imageRect, onPreview)
                }
                Box(
                    modifier = Modifier
                        .offset {
                            // This centres the handle on the corner only if handleRadiusPx is half
                            // of 22.dp in pixels.
                            IntOffset(
                                (center.x - handleRadiusPx).roundToInt(),
                                (center.y - handleRadiusPx).roundToInt(),
                            )
                        }
                        .size(22.dp)
                        .background(Theme.accent, CircleShape)
                        .pointerInput(imageRect, corner, cornerHandler)
                )
            }
        }
    }
}
