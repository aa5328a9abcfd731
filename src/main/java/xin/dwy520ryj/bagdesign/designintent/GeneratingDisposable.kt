package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.runtime.DisposableEffectResult

// Disposal of the generating block's effect: hides the loading indicator.
private class GeneratingDisposable(
    private val model: NewDesignModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, hiding the loading indicator.
     */
    override fun dispose() {
        model.loadingVisible(false)
    }
}
