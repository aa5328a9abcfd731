package xin.dwy520ryj.bagdesign.designintent

/** 拍照/选相册的入口。 */
class PhotoPickers(
    val cameraAvailable: Boolean,
    val pickLibrary: (limit: Int) -> Unit,
    val pickCamera: () -> Unit
)
