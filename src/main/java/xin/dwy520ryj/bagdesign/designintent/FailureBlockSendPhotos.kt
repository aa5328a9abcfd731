package xin.dwy520ryj.bagdesign.designintent

import kotlinx.coroutines.CoroutineScope

// Coroutine body launched from the failure block: sends the photos.
private class FailureBlockSendPhotos(
    private val model: NewDesignModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends in the launching coroutine until sendPhotos returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.sendPhotos()
    }
}
