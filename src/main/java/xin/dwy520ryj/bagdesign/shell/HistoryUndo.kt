/*
 * Mirrors redoHistory with the undo command name; callers get no signal of success or failure.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.app.EngineSession

/** 撤销上一步（`assembly.history` 的 `undo`）；失败静默。 */
internal suspend fun undoHistory(session: EngineSession) {
    try {
        session.bridge.requestEditorCommand("undo", "assembly.history", null, null)
    } catch (_: Exception) {
    }
}
