/*
 * Passes a community library item straight to CommunityModel.copyLibrary, adding no logic of its
 * own.
 */
package xin.dwy520ryj.bagdesign.community

suspend fun copyLibrary(model: CommunityModel, item: CommunityLibraryItem) {
    model.copyLibrary(item)
}
