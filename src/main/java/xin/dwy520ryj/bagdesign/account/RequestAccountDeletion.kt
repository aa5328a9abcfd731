package xin.dwy520ryj.bagdesign.account

import androidx.compose.runtime.MutableState

suspend fun requestAccountDeletion(
    model: AccountModel,
    deletionCode: MutableState<String>,
) {
    // Read once; a whitespace-only code is not empty and passes through.
    val code = deletionCode.value
    // An empty code is passed on as null
    model.requestDeletion(code.ifEmpty { null })
}
