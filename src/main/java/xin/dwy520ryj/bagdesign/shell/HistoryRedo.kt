/*
 * Sends one redo command through the session's bridge; callers learn nothing of success or
 * failure.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.app.EngineSession

/** 重做上一步（`assembly.history` 的 `redo`）；失败静默。 */
internal suspend fun redoHistory(session: EngineSession) {
    try {
        session.bridge.requestEditorCommand("redo", "assembly.history", null, null)
    } catch (_: Exception) {
    }
}
