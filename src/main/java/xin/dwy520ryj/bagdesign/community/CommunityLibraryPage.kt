/*
 * Holds one serializable page of library items; when nextOffset is missing from the input, it
 * decodes as null.
 */
package xin.dwy520ryj.bagdesign.community

import kotlinx.serialization.Serializable

@Serializable
data class CommunityLibraryPage(
    val items: List<CommunityLibraryItem>,
    val nextOffset: Int? = null,
)
