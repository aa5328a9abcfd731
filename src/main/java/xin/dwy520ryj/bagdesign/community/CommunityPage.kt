/*
 * Holds one serializable page of community items; like the library page, its nextOffset is
 * optional and defaults to null.
 */
package xin.dwy520ryj.bagdesign.community

import kotlinx.serialization.Serializable

@Serializable
data class CommunityPage(
    val items: List<CommunityItem>,
    val nextOffset: Int? = null,
)
