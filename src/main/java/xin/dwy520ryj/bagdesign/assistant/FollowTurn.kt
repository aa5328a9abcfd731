/*
 * Loops until the turn finishes, handling pending calls while it waits and otherwise polling the
 * client, and passes each new state to model.update.
 */
package xin.dwy520ryj.bagdesign.assistant

import kotlinx.coroutines.delay

/** Keep workspace state in sync until the assistant reaches a terminal state. */
suspend fun followTurn(model: AssistantModel, initial: AssistantTurn, projectId: String) {
    var turn = initial
    while (!turn.finished) {
        if (turn.waiting) {
            // A null result from handlePending stops following the turn without a further update.
            val updated = model.handlePending(turn, projectId) ?: return
            turn = updated
            model.update(turn, projectId)
        } else {
            delay(model.pollIntervalMs)
            // 轮询瞬断不中断这一轮（常量退避）。
            val polled = runCatching { model.client.turn(turn.turnId) }.getOrNull() ?: continue
            turn = polled
            model.update(turn, projectId)
        }
    }
}
