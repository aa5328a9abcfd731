/*
 * Copies a community bag item through the model, asks the engine session to open the returned
 * project, then switches route or shows the session's error.
 */
package xin.dwy520ryj.bagdesign.community

import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession

suspend fun openBagProject(model: CommunityModel, item: CommunityItem, session: EngineSession) {
    // A null project id returns early, so no open message is sent and nothing changes.
    val projectId = model.copy(item) ?: return
    session.sendLifecycle("open", mapOf("projectId" to projectId))
    if (session.lifecycleError == null) {
        session.route = AppRoute.AUTO
    } else {
        model.message = session.lifecycleError
    }
}
