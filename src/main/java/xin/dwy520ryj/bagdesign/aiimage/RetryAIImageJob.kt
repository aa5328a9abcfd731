package xin.dwy520ryj.bagdesign.aiimage

import xin.dwy520ryj.bagdesign.tasks.ServerJob

/**
 * Passes job to retry unchanged and suspends until that returns.
 */
private suspend fun AIImageModel.retryJob(job: ServerJob) {
    retry(job)
}
