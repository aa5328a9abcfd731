/*
 * Removes the profile avatar through the model while the busy flag is set.
 */
package xin.dwy520ryj.bagdesign.account

import androidx.compose.runtime.MutableState

internal suspend fun removeProfileAvatar(
    model: AccountModel,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    model.removeAvatar()
    busy.value = false
}
