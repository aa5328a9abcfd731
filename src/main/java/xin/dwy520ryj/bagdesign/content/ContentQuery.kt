/*
 * Holds optional type, category and text values, with format defaulting to 1.
 */
package xin.dwy520ryj.bagdesign.content

data class ContentQuery(
    val type: String? = null,
    val category: String? = null,
    val text: String? = null,
    val format: Int = 1
)
