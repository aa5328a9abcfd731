/*
 * Settles a sync conflict for one project by telling the session's sync model to keep both the
 * cloud and local versions.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel

/** 保留两份：以“保留两份”方式解决同步冲突，本机副本名为原名加“（本机副本）”。 */
internal suspend fun resolveKeepBoth(session: EngineSession, project: ProjectLifecycleProject) {
    // Example: a project named Tote gives the copy name Tote（本机副本）.
    session.sync.resolve(project.projectId, CloudSyncModel.Resolution.KEEP_BOTH, project.name + "（本机副本）")
}
