/*
 * Shows a success badge only when the session's current share exists, is not revoked and belongs
 * to the given project, and otherwise shows nothing.
 */
package xin.dwy520ryj.bagdesign.share

import androidx.compose.runtime.Composable
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.shell.BadgeTone
import xin.dwy520ryj.bagdesign.shell.StatusBadge

@Composable
internal fun ShareCenterPublishedBadge(
    session: EngineSession,
    projectId: String,
) {
    val live = session.share.current
    if (live != null && !live.revoked && session.share.currentProjectId == projectId) {
        StatusBadge("已发布", tone = BadgeTone.SUCCESS)
    }
}
