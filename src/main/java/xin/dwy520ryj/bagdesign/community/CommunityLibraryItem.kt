/*
 * Represents one published community library entry as a serializable record, with computed
 * properties that turn its nullable author and social fields into usable defaults.
 */
package xin.dwy520ryj.bagdesign.community

import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * The UUID fields go through UuidSerializer and payload through JSONValueSerializer; copyCount,
 * social and following stay mutable after decoding.
 */
@Serializable
data class CommunityLibraryItem(
    @Serializable(with = UuidSerializer::class)
    val id: UUID,
    val kind: String,
    @Serializable(with = UuidSerializer::class)
    val authorId: UUID,
    val authorName: String,
    val name: String,
    val partType: String? = null,
    @Serializable(with = JSONValueSerializer::class)
    val payload: JSONValue,
    var copyCount: Long,
    val publishedAt: String,
    val authorDisplayName: String? = null,
    val authorHasAvatar: Boolean? = null,
    var social: CommunitySocial? = null,
    var following: Boolean? = null
) {
    val displayAuthor: String
        get() = authorDisplayName ?: authorName

    val hasAvatar: Boolean
        get() = authorHasAvatar == true

    /**
     * Never null: uses CommunitySocial.empty when social is absent.
     */
    val reactions: CommunitySocial
        get() = social ?: CommunitySocial.empty

    /**
     * A missing (null) value reads as false, as in hasAvatar.
     */
    val isFollowing: Boolean
        get() = following == true
}
