/*
 * Restores a cloud project by passing only its projectId to the session's sync component.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.sync.CloudProjectSummary

internal suspend fun restoreCloudProject(
    session: EngineSession,
    project: CloudProjectSummary
) {
    session.sync.restore(project.projectId)
}
