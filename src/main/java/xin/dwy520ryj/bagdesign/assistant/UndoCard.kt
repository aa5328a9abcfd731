package xin.dwy520ryj.bagdesign.assistant

/** Undo an applied card. */
suspend fun undoCard(applier: CardApplier, card: ConfirmationCard) {
    // Any failure from the applier's undo propagates to the caller unchanged.
    applier.undo(card)
}
