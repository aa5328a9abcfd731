/*
 * Lists the AI image kinds, each pairing a server string with a display name.
 */
package xin.dwy520ryj.bagdesign.aiimage

/** AI 出图类型；[wire] 为与服务端交换的字符串，[label] 为展示名。 */
enum class AIImageKind(val wire: String, val label: String) {
    PRODUCT("product", "商品图"),
    MARKETING("marketing", "营销图"),
    LIFESTYLE("lifestyle", "生活场景"),
    MODEL("model", "模特上身"),
    ;

    companion object {
        /**
         * Returns null for an unknown string.
         */
        fun of(wire: String): AIImageKind? = entries.firstOrNull { it.wire == wire }
    }
}
