/*
 * Asks the engine session to rename one project by sending a lifecycle message; the call suspends
 * until sendLifecycle completes.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject

/** 重命名：经引擎发送 rename 生命周期消息（项目 id 与新名字）。 */
internal suspend fun renameProject(session: EngineSession, project: ProjectLifecycleProject, trimmed: String) {
    // The name goes out exactly as received, and this function does no trimming or blank check of
    // its own.
    session.sendLifecycle("rename", mapOf("projectId" to project.projectId, "name" to trimmed))
}
