/*
 * Runs applyProposal with the flag set to true, suspending until it finishes.
 */
package xin.dwy520ryj.bagdesign.designintent

internal suspend fun NewDesignModel.applyFailureProposal(
    ) {
        applyProposal(true)
    }
