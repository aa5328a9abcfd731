package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xin.dwy520ryj.bagdesign.assembly.PartLibraryView
import xin.dwy520ryj.bagdesign.library.LogoStudioView

/** 「制作」页上盖的整页：部件库（提案里换款时按部件筛选，选中即写进提案）和 Logo 工作室。 */
@Composable
internal fun NewDesignSheets(
    model: NewDesignModel,
    partFilterState: MutableState<String?>,
    showingPartsState: MutableState<Boolean>,
    showingLogoStudioState: MutableState<Boolean>,
) {
    if (showingPartsState.value) {
        PartLibraryView(
            part = partFilterState.value,
            // With a proposal showing, a picked variant settles that part; otherwise the library is browsed.
            onSelect = if (model.draft != null) { variant ->
                model.choosePartVariant(variant)
                showingPartsState.value = false
            } else null,
            onClose = { showingPartsState.value = false },
        )
    }
    if (showingLogoStudioState.value) {
        LogoStudioView(onClose = { showingLogoStudioState.value = false })
    }
}
