package xin.dwy520ryj.bagdesign.assistant

/**
 * Input-bar cancel; all cancel handling stays in the model.
 */
private suspend fun cancelTurnFromInputBar(model: AssistantModel) {
    model.cancelTurn()
}
