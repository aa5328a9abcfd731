package xin.dwy520ryj.bagdesign.designintent

/** 发送推荐开场话术。 */
suspend fun sendOpener(model: MakeGuideModel, opener: String) = model.send(opener)
