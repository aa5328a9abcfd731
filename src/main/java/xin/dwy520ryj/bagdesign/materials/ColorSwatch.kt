package xin.dwy520ryj.bagdesign.materials

/**
 * 显示用的颜色卡。[id] 是 [hex] 的大写形式，用作展示 key。
 */
data class ColorSwatch(val name: String, val hex: String) {
    /**
     * Uppercasing makes hex strings that differ only in letter case share one id.
     */
    val id: String get() = hex.uppercase()
}
