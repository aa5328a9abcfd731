/*
 * Passes the project id and cover byte arrays unchanged to ShareModel.publish.
 */
package xin.dwy520ryj.bagdesign.share

suspend fun publishShareLinkCovers(model: ShareModel, projectId: String, covers: List<ByteArray>) {
    model.publish(projectId, covers)
}
