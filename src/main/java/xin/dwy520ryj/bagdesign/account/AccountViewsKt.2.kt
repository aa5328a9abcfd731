package xin.dwy520ryj.bagdesign.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.membership.MembershipModel
import xin.dwy520ryj.bagdesign.shell.AppDialog
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel

// This file holds one part of the account screen's top-level helpers. It reads and writes
// compose state values and starts coroutines that run the account, membership and cloud sync actions.

private fun readString(state: MutableState<String>) = state.value

/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun readFlag(state: MutableState<Boolean>) = state.value

/**
 * Writing value schedules recomposition of every composable that reads this state.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDialog(state: MutableState<AppDialog>) = state.value

private fun readText(state: MutableState<String>) = state.value

private fun readOtherFlag(state: MutableState<Boolean>) = state.value

private fun setOtherFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun launchMembershipCheck(scope: CoroutineScope, model: MembershipModel, state: MutableState<MembershipCheckState>) {
    scope.launch { model.runMembershipCheck(state) }
}

/**
 * No Job is returned, so callers cannot await this sync or cancel it on its own. It stops only
 * when scope is cancelled.
 */
private fun launchCloudSync(scope: CoroutineScope, sync: CloudSyncModel) {
    scope.launch { sync.runCloudSync() }
}

private fun launchAccountAction(scope: CoroutineScope, accountModel: AccountModel) {
    scope.launch { accountModel.runAccountAction() }
}

/**
 * Returns before the action finishes. afterSuccess is handed on to runAccountActionThen, so when
 * or whether it runs is decided there, not here.
 */
private fun launchAccountActionThen(scope: CoroutineScope, accountModel: AccountModel, afterSuccess: () -> Unit) {
    scope.launch { accountModel.runAccountActionThen(afterSuccess) }
}

private fun launchAccountRefresh(scope: CoroutineScope, accountModel: AccountModel) {
    scope.launch { accountModel.runAccountRefresh() }
}

private fun launchAccountUpdate(scope: CoroutineScope, accountModel: AccountModel, state: MutableState<AccountUpdateState>) {
    scope.launch { accountModel.runAccountUpdate(state) }
}
