package xin.dwy520ryj.bagdesign.share

/// Publishes with already-rendered cover bytes.
suspend fun publishShareLink(model: ShareModel, projectId: String, covers: List<ByteArray>) {
    // Covers pass through unchanged, so rendering them is the caller's job.
    model.publish(projectId, covers)
}
