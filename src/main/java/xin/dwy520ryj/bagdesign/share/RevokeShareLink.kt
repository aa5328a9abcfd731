/*
 * Passes the project id straight to ShareModel.revoke and suspends until it returns.
 */
package xin.dwy520ryj.bagdesign.share

suspend fun revokeShareLink(model: ShareModel, projectId: String) {
    model.revoke(projectId)
}
