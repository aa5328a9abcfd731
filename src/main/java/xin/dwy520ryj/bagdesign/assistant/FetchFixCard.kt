package xin.dwy520ryj.bagdesign.assistant

import androidx.compose.runtime.MutableState

/** Turn one chosen improvement into its confirmation card and hold it in [fixCard]. */
internal suspend fun fetchFixCard(assistant: AssistantModel, improvement: ProjectReview.Improvement,
                                  fixCard: MutableState<ConfirmationCard?>) {
    // Replaces any card already held, but only after the suspending card() call returns.
    fixCard.value = assistant.card(improvement)
}
