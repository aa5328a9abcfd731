/*
 * Deletes a project through the engine session's lifecycle channel.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject

internal suspend fun deleteProject(
    session: EngineSession,
    project: ProjectLifecycleProject
) {
    // Only the project's projectId goes into the message payload.
    session.sendLifecycle("delete", mapOf("projectId" to project.projectId))
}
