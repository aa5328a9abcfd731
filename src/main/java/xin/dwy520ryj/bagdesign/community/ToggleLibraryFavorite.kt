/*
 * Passes a library item straight to CommunityModel.toggleFavorite, adding no logic of its own.
 */
package xin.dwy520ryj.bagdesign.community

suspend fun toggleLibraryFavorite(model: CommunityModel, item: CommunityLibraryItem) {
    model.toggleFavorite(item)
}
