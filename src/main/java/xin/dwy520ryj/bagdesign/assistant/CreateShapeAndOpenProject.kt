package xin.dwy520ryj.bagdesign.assistant

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.shell.DisplayName

/**
 * Creates a fresh custom project for a shape spec and returns its project id.
 *
 * #  Errors
 *
 * Throws when the engine project cannot be created or opened.
 */
suspend fun createShapeAndOpenProject(session: EngineSession, shape: String): String {
    session.createCustomShape(shape)
    // Checked before reading the lifecycle so an engine error surfaces with its own display text
    // instead of the generic failure below.
    session.lifecycleError?.let { error -> throw CardPlanner.Failure(DisplayName.error(error)) }
    val lifecycle = session.editorState?.projectLifecycle
    // Throws both when there is no editor state and when no project is open.
    val openProjectId = lifecycle?.openProjectId ?: throw CardPlanner.Failure("没能新建")
    return openProjectId
}
