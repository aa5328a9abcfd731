package xin.dwy520ryj.bagdesign.community

import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer

/**
 * 公开目录列表项。
 *
 * @property copyCount 累计拷贝次数
 * @property hasCover 是否有封面
 * @property sizes 各格尺寸，按键区分
 * @property authorDisplayName 当前展示昵称（为空时退回 authorName）
 * @property authorHasAvatar 作者是否有头像
 * @property social 互动数 + 当前用户互动状态；为 null 时按空值处理
 * @property following 当前登录用户是否已关注作者；未知时为 null
 */
@Serializable
data class CommunityItem(
    @Serializable(with = UuidSerializer::class) val id: UUID,
    /** 作者 userId。 */
    @Serializable(with = UuidSerializer::class) val authorId: UUID,
    val authorName: String,
    val name: String,
    /** 快照版号。 */
    val revision: Long,
    val copyCount: Long,
    val publishedAt: String,
    val sizes: Map<String, Double> = emptyMap(),
    val hasCover: Boolean = false,
    val authorDisplayName: String? = null,
    val authorHasAvatar: Boolean? = null,
    /** 互动计数 + 当前用户互动状态。 */
    var social: CommunitySocial? = null,
    /** 当前登录用户是否已关注 authorId。 */
    var following: Boolean? = null
) {
    /** 作者展示名：displayName 为空时退回 authorName。 */
    val displayAuthor: String get() = authorDisplayName ?: authorName
    /**
     * Null and false both give false here, so an avatar is shown only when authorHasAvatar is
     * explicitly true. This matches isFollowing, which also treats an unknown state as false.
     */
    val hasAvatar: Boolean get() = authorHasAvatar == true

    /** 互动状态，未知时用空值。 */
    val reactions: CommunitySocial get() = social ?: CommunitySocial.empty

    /** 当前登录用户是否已关注作者。未知 = false。 */
    val isFollowing: Boolean get() = following == true
}
