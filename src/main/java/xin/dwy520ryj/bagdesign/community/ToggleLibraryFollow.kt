/*
 * Hands the library item's author id and current isFollowing flag to CommunityModel.toggleFollow.
 */
package xin.dwy520ryj.bagdesign.community

suspend fun toggleLibraryFollow(model: CommunityModel, item: CommunityLibraryItem) {
    model.toggleFollow(item.authorId, item.isFollowing)
}
