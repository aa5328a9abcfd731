package xin.dwy520ryj.bagdesign.artwork

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.library.LogoAsset
import xin.dwy520ryj.bagdesign.library.LogoLibrary

private fun isPickerShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPickerShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun isPreviewShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun onPhotoPicked(
    scope: CoroutineScope,
    context: Context,
    model: LogoEditorModel,
    uri: Uri?,
) {
    // A null uri means nothing was picked, so no import is launched.
    val picked = uri ?: return
    scope.launch { importPhotoFromUri(context, picked, model) }
}

private fun onFilePicked(
    scope: CoroutineScope,
    context: Context,
    model: LogoEditorModel,
    uri: Uri?,
) {
    val picked = uri ?: return
    scope.launch { importFileFromUri(context, picked, model) }
}

private fun isSelectorExpanded(open: MutableState<Boolean>): Boolean = open.value

private fun setSelectorExpanded(open: MutableState<Boolean>, expanded: Boolean) {
    open.value = expanded
}

// 收起预览；committed 为真时结束手势并提交，否则撤销预览。
private fun onGestureFinished(
    model: LogoEditorModel,
    previewOpen: MutableState<Boolean>,
    committed: Boolean,
) {
    // Cleared first, so the preview closes whether the gesture is committed or cancelled.
    previewOpen.value = false
    if (committed) model.endGesture() else model.cancelPreview()
}

/**
 * 选中库内一个 Logo：收起选择器，读出其 PNG 字节后套用；读不到字节就什么也不做。
 */
private fun onLogoChosen(
    context: Context,
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    model: LogoEditorModel,
    logo: LogoAsset,
) {
    pickerOpen.value = false
    // The picker is already closed here, so a logo with no readable bytes still closes it. The
    // bytes are read before launching, and only the apply step runs in the coroutine.
    val png = LogoLibrary.shared(context).png(logo) ?: return
    scope.launch { applyLogoPng(model, png, logo) }
}
