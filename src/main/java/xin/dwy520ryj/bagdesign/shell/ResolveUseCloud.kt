/*
 * Settles a sync conflict for one project by passing the USE_CLOUD resolution to the session's
 * sync model.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel

/** 使用云端：以云端版本解决同步冲突。 */
internal suspend fun resolveUseCloud(session: EngineSession, project: ProjectLifecycleProject) {
    // The suffixed copy name is passed here too, in the same argument shape as the keep-both call.
    session.sync.resolve(project.projectId, CloudSyncModel.Resolution.USE_CLOUD, project.name + "（本机副本）")
}
