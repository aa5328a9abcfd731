/*
 * Uploads any pending avatar, then saves the display name, and closes only if neither step leaves
 * a model message.
 */
package xin.dwy520ryj.bagdesign.account

import androidx.compose.runtime.MutableState

internal suspend fun saveProfile(
    model: AccountModel,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    pendingAvatar: MutableState<ByteArray?>,
    name: MutableState<String>,
) {
    busy.value = true
    pendingAvatar.value?.let { image ->
        model.updateAvatar(image, "image/jpeg")
        pendingAvatar.value = null
    }
    // A non-null message after either step stops the save without closing.
    if (model.message == null) {
        model.updateDisplayName(name.value)
        if (model.message == null) {
            onClose()
        }
    }
    busy.value = false
}
