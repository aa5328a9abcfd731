/*
 * Shows a picture fitted into a box, with a crop frame over it that can be dragged or resized by
 * its four corner handles. The crop is kept as fractions of the picture in a remembered state.
 * CropEditorBoxContent maps those fractions onto the pixel box that imageBox returns, and the drag
 * and corner handlers write new fractions back to that state and report them through onCropChange.
 * The editor remembers the last crop it reported, so only a crop the caller changes on its own
 * moves the frame.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SecondaryButton

/**
 * 裁剪编辑器：图片按比例放进框里，上面一块可拖的裁剪框和四个角柄；下面取消、复原、完成。
 * [cropRatio] 和 [onCropChange] 都是归一化 [x, y, w, h]；[onClose] 带回是否确认。
 */
@Composable
fun CropEditor(
    source: Bitmap?,
    aspectRatio: Double,
    cropRatio: List<Double>,
    onCropChange: (List<Double>) -> Unit,
    onClose: (Boolean) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Built from the first cropRatio only; later changes from the caller come in through the
    // comparison below.
    val cropState = remember { mutableStateOf(Rect(cropRatio)) }
    // A one-slot array, so the reporting lambda and the composition share and overwrite the last
    // known crop without making it observable state.
    val reported = remember { arrayOf(cropRatio) }
    // A crop the caller sets itself (a reset, say) moves the frame; the crops this editor reported
    // come back unchanged and leave it alone, so a drag is never pulled back.
    if (cropRatio != reported[0]) {
        reported[0] = cropRatio
        cropState.value = Rect(cropRatio)
    }
    // The remembered content's lambda reads through this holder, so a new onCropChange from the
    // caller is used without rebuilding the content.
    val onChange = rememberUpdatedState(onCropChange)
    // Half of the 22.dp handle, so the handles centre on the corners.
    val handleRadiusPx = with(LocalDensity.current) { 11.dp.toPx() }
    // Kept across recompositions, so the gesture handlers inside are not restarted mid-drag.
    val content = remember(aspectRatio, source, handleRadiusPx) {
        // Each crop is stored as reported before it is passed on, so when the caller echoes it
        // back as cropRatio the check above sees no change; 0.05f is handed over as minCrop.
        CropEditorBoxContent(aspectRatio, source, cropState, { crop -> reported[0] = crop; onChange.value(crop) }, handleRadiusPx, 0.05f)
    }
    // In a scrolling parent the height is unbounded and a weight gets none: the box then takes its
    // height from the picture's aspect ratio.
    BoxWithConstraints(modifier) {
        val bounded = constraints.hasBoundedHeight
        Column(if (bounded) Modifier.fillMaxSize() else Modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // content(this) runs CropEditorBoxContent.invoke with this inner box's scope, so the
            // picture fits only the space above the button row.
            BoxWithConstraints(Modifier.fillMaxWidth().then(if (bounded) Modifier.weight(1f) else Modifier.aspectRatio(aspectRatio.toFloat())).testTag("crop.editor")) { content(this) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SecondaryButton("取消", onClick = { onClose(false) })
                // The frame jumps at once to the whole picture, fractions 0 to 1, and reported is
                // left as it was, so a later cropRatio that differs from the last reported crop
                // still moves the frame.
                SecondaryButton("复原", onClick = {
                    cropState.value = Rect(0f, 0f, 1f, 1f)
                    onReset()
                })
                Spacer(Modifier.weight(1f))
                PrimaryButton("完成", onClick = { onClose(true) })
            }
        }
    }
}

/** 把 [aspect]（宽÷高）的图片放进 maxWidth × maxHeight 像素的框里，居中，返回像素矩形。 */
internal fun imageBox(maxWidth: Int, maxHeight: Int, aspect: Double): Rect {
    // The height is floored at 1 so a zero-height box does not divide by zero.
    val boxAspect = maxWidth.toDouble() / maxHeight.coerceAtLeast(1)
    // A picture relatively wider than the box fills the width, otherwise the height; e.g. box
    // 1000×500 (aspect 2.0) with picture aspect 3.0 gives 1000×333.3 at top 83.3, and aspect 1.0
    // gives 500×500 at left 250.
    val width = if (aspect > boxAspect) maxWidth.toFloat() else (maxHeight * aspect).toFloat()
    val height = if (aspect > boxAspect) (maxWidth / aspect).toFloat() else maxHeight.toFloat()
    // Halving the leftover space centres the picture, and in either branch one of the two offsets
    // is 0.
    val left = (maxWidth - width) / 2
    val top = (maxHeight - height) / 2
    return Rect(left, top, left + width, top + height)
}

/**
 * Composable because it reads the current density to turn pixel sizes from imageBox into dp.
 */
@Composable
private fun pxToDp(px: Float): Dp = with(LocalDensity.current) { px.toDp() }

// Content of the crop editor's BoxWithConstraints: image, crop frame and corner handles.
private class CropEditorBoxContent(
    private val aspect: Double,
    private val image: Bitmap?,
    private val cropState: MutableState<Rect>,
    private val onPreview: (List<Double>) -> Unit,
    private val handleRadiusPx: Float,
    private val minCrop: Float,
) {

    /**
     * Called with the inner BoxWithConstraints scope, whose maximum constraints in pixels give the
     * picture box, so a resize moves picture, frame and handles together.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val imageRect = imageBox(scope.constraints.maxWidth, scope.constraints.maxHeight, aspect)
        Box(modifier = Modifier.fillMaxSize()) {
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
            // Reading the state here recomposes this content whenever a drag or reset writes a
            // crop; e.g. imageRect left 250, width 500 and fraction left 0.2 put the frame's left
            // edge at 350.
            val fraction = cropState.value
            val cropRect = Rect(
                left = imageRect.left + fraction.left * imageRect.width,
                top = imageRect.top + fraction.top * imageRect.height,
                right = imageRect.left + fraction.right * imageRect.width,
                bottom = imageRect.top + fraction.bottom * imageRect.height,
            )
            // Rebuilt when the picture box changes, since pixel movement is converted against it;
            // pointerInput is keyed on the same values, so its gesture restarts then.
            val dragHandler = remember(imageRect, cropState, onPreview) {
                cropDragHandler(imageRect, minCrop, onPreview, cropState)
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
            // One handle for each CropCorner entry, placed at that corner of the frame.
            CropCorner.entries.forEach { corner ->
                val center = corner.pointIn(cropRect)
                // Keyed on its corner and the picture box, so each handle keeps its own handler
                // across recompositions during a drag.
                val cornerHandler = remember(cropState, corner, imageRect, onPreview) {
                    cropCornerHandler(cropState, corner, imageRect, onPreview)
                }
                // Declared after the frame box, so the handles are drawn above it and receive
                // touches at the corners first.
                Box(
                    modifier = Modifier
                        .offset {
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
