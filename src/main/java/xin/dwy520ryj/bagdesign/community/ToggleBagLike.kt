/*
 * Passes a bag item straight to CommunityModel.toggleLike, adding no logic of its own.
 */
package xin.dwy520ryj.bagdesign.community

suspend fun toggleBagLike(model: CommunityModel, item: CommunityItem) {
    model.toggleLike(item)
}
