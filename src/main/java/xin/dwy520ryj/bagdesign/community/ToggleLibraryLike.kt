/*
 * Passes a library item straight to CommunityModel.toggleLike, adding no logic of its own.
 */
package xin.dwy520ryj.bagdesign.community

suspend fun toggleLibraryLike(model: CommunityModel, item: CommunityLibraryItem) {
    model.toggleLike(item)
}
