package xin.dwy520ryj.bagdesign.designintent

import kotlinx.coroutines.CoroutineScope

// Coroutine body that generates a design from the form fields.
private class GenerateFromFormTask(
    private val model: NewDesignModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends in the launching coroutine until generateFromForm returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.generateFromForm()
    }
}
