/*
 * Asset categories, each pairing an API string with a display label.
 */
package xin.dwy520ryj.bagdesign.library

enum class AssetKind(val apiValue: String, val label: String) {
    BAG("bag", "包型"),
    PART("part", "部件"),
    LOGO("logo", "Logo"),
}
