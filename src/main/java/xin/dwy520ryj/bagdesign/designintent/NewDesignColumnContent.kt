/*
 * Builds the design-creation page column: a header with a restart action, then content chosen from
 * the model's phase and mode. Loading shows the generating block, and Proposal shows the proposal
 * block. Any other phase shows the recent project and start cards when no mode is chosen, or the
 * photo composer in photo mode. A Failed phase adds a failure block below that. Callbacks write
 * caller-owned MutableState values that drive parts lists, studios, pickers and dialogs outside
 * this column.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xin.dwy520ryj.bagdesign.shell.AppDialog
import xin.dwy520ryj.bagdesign.shell.AppPageHeader

@Composable
internal fun ColumnScope.NewDesignColumnContent(
    model: NewDesignModel,
    pickers: PhotoPickers,
    openGroupState: MutableState<ProposalGroup?>,
    partFilterState: MutableState<String?>,
    showingPartsState: MutableState<Boolean>,
    dialogState: MutableState<AppDialog?>,
    showingLogoStudioState: MutableState<Boolean>,
    showingShapePickerState: MutableState<Boolean>,
    editingPhotoState: MutableState<Int?>,
    showingMembershipState: MutableState<Boolean>,
) {
    AppPageHeader(title = "制作", actions = {
        RestartAction(model)
    })
    // Copying the phase into a local val lets the `is Proposal` and `is Failed` checks smart-cast
    // it and read `response` and `message`.
    val phase = model.phase
    when (phase) {
        NewDesignModel.Phase.Loading -> GeneratingBlock(model)
        is NewDesignModel.Phase.Proposal -> ProposalBlock(
            response = phase.response,
            openGroup = openGroupState.value,
            onToggle = { group ->
                openGroupState.value = if (openGroupState.value == group) null else group
            },
            onPickPart = { slotId ->
                partFilterState.value = slotId
                showingPartsState.value = true
            },
            onAddLogo = { openGroupState.value = ProposalGroup.SIZE },
            model = model,
        )
        else -> {
            // Every phase other than Loading and Proposal lands here, including Failed, so the
            // start or photo content stays visible above the failure message.
            when (model.mode) {
                null -> {
                    model.recentProject?.let { project ->
                        ContinueCard(project) { model.continueRecent() }
                    }
                    StartCards(
                        model = model,
                        onPickPhoto = { choosePhotoSource(pickers, model, dialogState) },
                        onDesignFromScratch = {
                            partFilterState.value = null
                            showingPartsState.value = true
                        },
                        onMakeLogo = { showingLogoStudioState.value = true },
                        onDesignShapeOrStroke = { showingShapePickerState.value = true },
                    )
                }
                NewDesignModel.Mode.PHOTO -> PhotoCompose(
                    model = model,
                    onEdit = { editingPhotoState.value = it },
                    onPickSource = { choosePhotoSource(pickers, model, dialogState) },
                )
                else -> Unit
            }
            if (phase is NewDesignModel.Phase.Failed) {
                FailureBlock(
                    model = model,
                    message = phase.message,
                    onRecharge = { showingMembershipState.value = true },
                )
            }
        }
    }
}
