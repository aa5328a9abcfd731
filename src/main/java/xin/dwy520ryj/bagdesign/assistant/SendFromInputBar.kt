package xin.dwy520ryj.bagdesign.assistant

/**
 * Input-bar send; all send handling stays in the model.
 */
private suspend fun sendFromInputBar(model: AssistantModel) {
    model.send()
}
