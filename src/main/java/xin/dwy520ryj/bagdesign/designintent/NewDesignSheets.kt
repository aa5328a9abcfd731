package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xin.dwy520ryj.bagdesign.assembly.PartLibraryView
import xin.dwy520ryj.bagdesign.library.LogoStudioView
import xin.dwy520ryj.bagdesign.membership.PaywallView
import xin.dwy520ryj.bagdesign.shell.ShapeTemplatePickerView

/**
 * 「制作」页上盖的整页：部件库（提案里换款时按部件筛选，选中即写进提案）、Logo 工作室、
 * 自定义包型的模板选择（选中即新建并进入画布），以及会员页。
 */
@Composable
internal fun NewDesignSheets(
    model: NewDesignModel,
    partFilterState: MutableState<String?>,
    showingPartsState: MutableState<Boolean>,
    showingLogoStudioState: MutableState<Boolean>,
    showingShapePickerState: MutableState<Boolean>,
    showingMembershipState: MutableState<Boolean>,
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
    if (showingShapePickerState.value) {
        ShapeTemplatePickerView(
            templates = model.shapeTemplates,
            shortcuts = model.templateShortcuts,
            actionLabel = "使用模板",
            loaded = model.isReady,
            onPick = { template ->
                showingShapePickerState.value = false
                model.createCustomShape(template)
            },
            onClose = { showingShapePickerState.value = false },
        )
    }
    if (showingMembershipState.value) {
        PaywallView(model.membership, onClose = { showingMembershipState.value = false })
    }
}
