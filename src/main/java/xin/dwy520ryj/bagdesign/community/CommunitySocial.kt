/*
 * Holds an item's like and favorite counts and the current account's own flags; absent fields take
 * the defaults.
 */
package xin.dwy520ryj.bagdesign.community

import kotlinx.serialization.Serializable

/** 互动计数 + 当前用户互动状态。 */
@Serializable
data class CommunitySocial(
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val favoriteCount: Int = 0,
    val favorited: Boolean = false,
) {
    companion object {
        /** 未知互动状态：计数为 0，均未点赞/收藏。 */
        val empty = CommunitySocial()
    }
}
