/*
 * Saves an existing project as a template by sending one lifecycle message through the engine
 * session.
 */
package xin.dwy520ryj.bagdesign.shell

import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject

/** 存为模板：经引擎发送 saveTemplate 生命周期消息（源项目 id 与模板名）。 */
internal suspend fun saveProjectTemplate(session: EngineSession, source: ProjectLifecycleProject, name: String) {
    // The map uses the same projectId and name keys as rename; only the action string differs.
    session.sendLifecycle("saveTemplate", mapOf("projectId" to source.projectId, "name" to name))
}
