package xin.dwy520ryj.bagdesign.assistant

import java.util.UUID

import kotlinx.coroutines.delay

import xin.dwy520ryj.bagdesign.app.EngineSession

/** Present the AI-image dialog focused on the given job after a short delay. */
suspend fun openImages(session: EngineSession, id: UUID, projectId: String) {
    delay(450)
    // The job is focused before presenting, so the dialog opens on it.
    session.aiImage.focusedJob = id
    session.aiImage.present(projectId, session.aiImage.references)
}
