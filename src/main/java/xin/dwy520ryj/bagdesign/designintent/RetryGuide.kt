package xin.dwy520ryj.bagdesign.designintent

/** 重试引导对话。 */
suspend fun retryGuide(model: MakeGuideModel) = model.retry()
