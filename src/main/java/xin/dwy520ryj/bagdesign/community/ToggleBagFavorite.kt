/*
 * Passes a bag item straight to CommunityModel.toggleFavorite, adding no logic of its own.
 */
package xin.dwy520ryj.bagdesign.community

suspend fun toggleBagFavorite(model: CommunityModel, item: CommunityItem) {
    model.toggleFavorite(item)
}
