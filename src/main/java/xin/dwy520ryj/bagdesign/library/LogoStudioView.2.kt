package xin.dwy520ryj.bagdesign.library

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import xin.dwy520ryj.bagdesign.designintent.CropEditor
import xin.dwy520ryj.bagdesign.shell.Theme

private fun readEditMode(state: MutableState<Boolean>): Boolean = state.value
private fun writeEditMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readName(state: MutableState<String>): String = state.value
private fun readComposition(state: MutableState<LogoComposition>): LogoComposition = state.value
private fun readSource(state: MutableState<Bitmap?>): Bitmap? = state.value
private fun readPhoto(state: MutableState<Bitmap?>): Bitmap? = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readResult(state: MutableState<Bitmap?>): Bitmap? = state.value
private fun readMessage(state: MutableState<String?>): String? = state.value

private fun reprocessLogo(sourceState: MutableState<Bitmap?>, flagState: MutableState<Boolean>, resultState: MutableState<Bitmap?>) {
    // With no source bitmap, the previous result is left untouched.
    val bitmap = readSource(sourceState) ?: return
    writeResult(resultState, LogoPhotoProcessor.process(bitmap, readFlag(flagState)))
}

/**
 * Three mutually exclusive sources of PNG bytes. A stored asset is re-saved unchanged, a photo is
 * encoded, or the composition is rendered. Any exception, including a failed validation, ends up
 * as the message in errorState, and onSaved is not called.
 */
private fun saveLogo(asset: LogoAsset?, library: LogoLibrary, canCompose: Boolean, onSaved: () -> Unit, photo: MutableState<Bitmap?>, editMode: MutableState<Boolean>, compositionState: MutableState<LogoComposition>, nameState: MutableState<String>, errorState: MutableState<String?>) {
    val community = "community"
    var composeOrigin: String? = null

    try {
        val byteArray: ByteArray?
        val origin: String
        val logoComposition: LogoComposition?
        if (asset != null && asset.composition == null && readPhoto(photo) == null) {
            // Reached only for an existing asset that has no composition and no new photo. Its
            // stored PNG and origin are reused as they are.
            byteArray = library.png(asset)
            origin = asset.origin
            logoComposition = null
        } else if (!readEditMode(editMode) || !canCompose) {
            // Used when not in edit mode or composing is unavailable. With no photo, byteArray
            // stays null and the save fails below.
            val bitmap = readPhoto(photo)
            if (bitmap != null) {
                val byteArrayOutputStream = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                byteArray = byteArrayOutputStream.toByteArray()
            } else {
                byteArray = null
            }
            origin = "photo"
            logoComposition = null
        } else {
            // Validation runs first, so an invalid composition throws before it is rendered or
            // saved.
            readComposition(compositionState).validate()
            byteArray = LogoRenderer.png(readComposition(compositionState))
            // A "community" origin is kept through edits. Every other composed logo, or a new one,
            // becomes "compose".
            if (asset?.origin != community) {
                composeOrigin = "compose"
            } else {
                composeOrigin = community
            }
            origin = composeOrigin
            logoComposition = readComposition(compositionState)
        }
        // A null byteArray is only possible from the photo branch when no photo exists.
        if (byteArray == null) {
            throw LogoLibraryFailure("先做一个 Logo 再保存")
        }
        library.save(readName(nameState), byteArray, logoComposition, origin, asset?.id)
        // Runs only after library.save returns without throwing.
        onSaved()
    } catch (e: Exception) {
        writeMessage(errorState, e.message)
    }
}

@Composable
private fun CropSheetOverlay(title: String, bitmap: Bitmap, onClose: () -> Unit, validate: (List<Double>) -> String) {
    val errorState = remember { mutableStateOf<String?>(null) }
    // The crop is normalized [0, 0, 1, 1], the whole image. Reset restores the same value.
    val cropState = remember { mutableStateOf(listOf(0.0, 0.0, 1.0, 1.0)) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.canvas)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = Theme.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )

            // Width over height, for example 400×200 gives 2.0.
            val aspectRatio = bitmap.width.toDouble() / bitmap.height
            val crop = readCropRatio(cropState)

            // weight(1f) gives the editor all the height left after the title and the error text.
            CropEditor(
                source = bitmap,
                aspectRatio = aspectRatio,
                cropRatio = crop,
                onCropChange = { newCrop -> writeCropRatio(cropState, newCrop) },
                onClose = { confirmed: Boolean ->
                    cropEditorChanged(
                        validate = validate,
                        onClose = onClose,
                        ratio = cropState,
                        error = errorState,
                        z = confirmed
                    )
                },
                onReset = { writeCropRatio(cropState, listOf(0.0, 0.0, 1.0, 1.0)) },
                modifier = Modifier.weight(1f)
            )

            val error = readCropError(errorState)
            if (error != null) {
                Text(
                    text = error,
                    color = Theme.danger,
                    fontSize = 14.sp
                )
            }
        }
    }
}
