package xin.dwy520ryj.bagdesign.aiimage

/** Begin the create from the sheet. */
private suspend fun AIImageModel.submitFromSheet() {
    // Suspends until submit returns, so it must run inside a coroutine.
    submit()
}
