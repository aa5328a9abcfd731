/*
 * Decodes a picked image for preview, re-encodes it as JPEG at quality 85, and uploads it through
 * the model while the busy flag is set.
 */
package xin.dwy520ryj.bagdesign.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream

internal suspend fun pickAvatar(
    context: Context,
    uri: Uri,
    preview: MutableState<Bitmap?>,
    pendingAvatar: MutableState<ByteArray?>,
    busy: MutableState<Boolean>,
    model: AccountModel,
) {
    // If opening or decoding fails, or either step yields null, the call returns early and no
    // state changes.
    val source = runCatching {
        context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
    }.getOrNull() ?: return
    val bytes = ByteArrayOutputStream().also { output ->
        source.compress(Bitmap.CompressFormat.JPEG, 85, output)
    }.toByteArray()
    preview.value = source
    pendingAvatar.value = bytes
    busy.value = true
    model.updateAvatar(bytes, "image/jpeg")
    pendingAvatar.value = null
    busy.value = false
}
