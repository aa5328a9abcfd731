/*
 * Builds the gallery and camera entry points for Compose callers. pickLibrary stores the requested
 * count and then launches the single or multiple picker; deliver trims the chosen images to that
 * count, decodes them, and reports bitmaps or an error. The camera hands its preview bitmap
 * straight to onPicked.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** 拍照/选相册的入口。 */
class PhotoPickers(
    val cameraAvailable: Boolean,
    val pickLibrary: (limit: Int) -> Unit,
    val pickCamera: () -> Unit
)

/**
 * 系统的相册与相机选取器。选到的图片解码成 Bitmap 交给 [onPicked]；一张也读不出时报 [onError]。
 * 相册一次最多 [NewDesignModel.MAX_PHOTOS] 张，`pickLibrary(limit)` 只留前 limit 张。
 */
@Composable
fun rememberPhotoPickers(onError: (String) -> Unit, onPicked: (List<Bitmap>) -> Unit): PhotoPickers {
    val context = LocalContext.current
    /**
     * The wrapped callbacks let launchers registered once still call the latest lambdas passed in
     * on recomposition.
     */
    val picked = rememberUpdatedState(onPicked)
    val failed = rememberUpdatedState(onError)
    /**
     * A one-slot array survives recomposition and can be changed from pickLibrary, so deliver
     * reads the count set at the latest launch.
     */
    val limit = remember { intArrayOf(NewDesignModel.MAX_PHOTOS) }
    fun deliver(uris: List<Uri>) {
        // Nothing chosen (the picker was closed) is not an error.
        if (uris.isEmpty()) return
        // Only the first limit URIs are read; one that won't open or decode is dropped rather than
        // failing the batch.
        val images = uris.take(limit[0]).mapNotNull { uri ->
            runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        }
        if (images.isEmpty()) failed.value("照片无法读取") else picked.value(images)
    }
    val single = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> deliver(listOfNotNull(uri)) }
    val multiple = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(NewDesignModel.MAX_PHOTOS),
    ) { uris -> deliver(uris) }
    /**
     * A null preview bitmap, as after cancelling, is ignored without reporting an error.
     */
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { picked.value(listOf(it)) }
    }
    val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    /**
     * pickLibrary clamps its count into 1..MAX_PHOTOS, so 0 becomes 1 and opens the single picker,
     * and a launch that throws goes to onError.
     */
    return PhotoPickers(
        cameraAvailable = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
        pickLibrary = { count ->
            limit[0] = count.coerceIn(1, NewDesignModel.MAX_PHOTOS)
            // The multiple picker needs room for at least two.
            runCatching { if (limit[0] == 1) single.launch(request) else multiple.launch(request) }
                .onFailure { failed.value("无法打开相册") }
        },
        pickCamera = { runCatching { camera.launch(null) }.onFailure { failed.value("无法打开相机") } },
    )
}
