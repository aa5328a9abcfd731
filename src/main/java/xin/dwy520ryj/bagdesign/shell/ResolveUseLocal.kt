/*
 * Settles a sync conflict for one project by passing the USE_LOCAL resolution to the session's
 * sync model.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel

/** 使用本机：以本机版本解决同步冲突。 */
internal suspend fun resolveUseLocal(session: EngineSession, project: ProjectLifecycleProject) {
    // The copy name is built with the same suffix as in the other two resolve calls.
    session.sync.resolve(project.projectId, CloudSyncModel.Resolution.USE_LOCAL, project.name + "（本机副本）")
}
