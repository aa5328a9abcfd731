package xin.dwy520ryj.bagdesign.library

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import xin.dwy520ryj.bagdesign.shell.Theme

private fun cropSheetText(state: MutableState<String>): String = state.value

private fun cropSheetPoints(state: MutableState<List<Double>>): List<Double> = state.value

// On success, stores the created crop's text; otherwise falls back to onInvalid.
private fun handleCropResult(
    tryCreateCrop: (List<Double>) -> String?,
    onInvalid: () -> Unit,
    pointsState: MutableState<List<Double>>,
    cropSheetText: MutableState<String>,
    value: Boolean
) {
    // A false value and a null result from tryCreateCrop both end in onInvalid. The points are
    // read from pointsState at call time, not captured earlier.
    if (value) {
        tryCreateCrop(cropSheetPoints(pointsState))
            ?.let { setCropSheetText(cropSheetText, it) }
            ?: onInvalid()
    } else {
        onInvalid()
    }
}

@Composable
private fun LogoPreviewCard(bitmap: Bitmap) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(Theme.cardRadius)),
        contentAlignment = Alignment.Center
    ) {
        // Box stacks its children in order, so the checkerboard is drawn first and shows through
        // any transparent pixels of the logo.
        CheckerboardView(12.dp)
        // Fit scales the logo to the padded area without cropping or distorting it.
        Image(
            bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            contentScale = ContentScale.Fit
        )
    }
}
