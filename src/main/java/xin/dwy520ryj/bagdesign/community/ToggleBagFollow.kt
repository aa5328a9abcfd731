/*
 * Hands the bag item's author id and current isFollowing flag to CommunityModel.toggleFollow.
 */
package xin.dwy520ryj.bagdesign.community

suspend fun toggleBagFollow(model: CommunityModel, item: CommunityItem) {
    model.toggleFollow(item.authorId, item.isFollowing)
}
