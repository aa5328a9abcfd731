package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xin.dwy520ryj.bagdesign.library.LogoStudioView

/** 「制作」页上盖的 Logo 工作室。 */
@Composable
internal fun NewDesignSheets(
    showingLogoStudioState: MutableState<Boolean>,
) {
    if (showingLogoStudioState.value) {
        LogoStudioView(onClose = { showingLogoStudioState.value = false })
    }
}
