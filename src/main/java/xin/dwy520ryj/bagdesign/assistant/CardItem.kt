package xin.dwy520ryj.bagdesign.assistant

/**
 * One proposed-change card. [change] is the display text `title before → after`,
 * or `title after` when there is no [before] value.
 */
data class CardItem(
    val id: String,
    val callId: String,
    val title: String,
    val before: String?,
    val after: String,
    val beforeSwatch: String? = null,
    val afterSwatch: String? = null,
    val steps: List<CardStep>,
) {
    /**
     * Computed on each read; title "Color", before "red", after "blue" gives "Color red → blue".
     */
    val change: String
        get() = before?.let { "$title $it → $after" } ?: "$title $after"
}
