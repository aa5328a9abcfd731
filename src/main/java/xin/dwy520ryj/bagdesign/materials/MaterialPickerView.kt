package xin.dwy520ryj.bagdesign.materials

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickFabric(
    context: Context,
    uri: Uri,
    library: FabricLibrary,
    model: MaterialPickerModel,
    state: MutableState<String?>,
) {
    // Decoding and library writes run on the IO dispatcher. Any exception becomes a Result, and
    // state and model are then updated back on the caller's context.
    withContext(Dispatchers.IO) {
        runCatching {
            // A null stream and an undecodable image both give the same failure message.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw FabricLibraryFailure("照片无法读取")
            val fabric = library.add(bitmap)
            val bytes = library.jpeg(fabric) ?: throw FabricLibraryFailure("布料图片缺失")
            fabric to bytes
        }
    }.onSuccess { (fabric, bytes) ->
        state.value = null
        model.applyFabric(fabric, bytes)
    }.onFailure { state.value = it.message }
}
