package xin.dwy520ryj.bagdesign.designintent

/** 逐槽位请求 AI 建议。 */
suspend fun suggestSlot(model: MakeGuideModel, slot: MakeSlot) = model.suggest(slot)
