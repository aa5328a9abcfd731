package xin.dwy520ryj.bagdesign.aiimage

import xin.dwy520ryj.bagdesign.tasks.ServerJob

/**
 * Passes job to cancel unchanged and suspends until that returns.
 */
private suspend fun AIImageModel.cancelJob(job: ServerJob) {
    cancel(job)
}
