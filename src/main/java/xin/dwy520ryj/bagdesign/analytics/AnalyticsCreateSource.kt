package xin.dwy520ryj.bagdesign.analytics

/**
 * Where a design's content came from; [wire] is the value reported to analytics.
 */
enum class AnalyticsCreateSource(val wire: String) {
    /**
     * Wire strings are what analytics receives; renaming a constant leaves them unchanged.
     */
    TEXT("text"),
    PHOTO("photo"),
    BLANK("blank"),
    GOLDEN_TOTE("golden-tote"),
    SHAPE_TEMPLATE("shape-template"),
    CUSTOM_SHAPE("custom-shape"),
    OFFICIAL_CONTENT("official-content");
}
