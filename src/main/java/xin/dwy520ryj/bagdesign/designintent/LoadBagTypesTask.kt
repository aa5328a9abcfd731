package xin.dwy520ryj.bagdesign.designintent

import kotlinx.coroutines.CoroutineScope

// Coroutine body that loads the bag types.
private class LoadBagTypesTask(
    private val model: NewDesignModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends in the launching coroutine until loadBagTypes returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.loadBagTypes()
    }
}
