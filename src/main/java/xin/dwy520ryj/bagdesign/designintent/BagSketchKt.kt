@file:JvmName("BagSketchKt")

package xin.dwy520ryj.bagdesign.designintent

/**
 * Each entry is one SVG path-data string. The first outlines a closed rectangle.
 */
val WireframeBagDesign = listOf(
    "M52 92H136V176H52Z",
    "M136 92L156 80V162L136 176",
    "M52 92L72 80H156",
    "M74 92C74 58 114 58 114 92",
    "M56 92C56 18 132 18 132 92",
    "M70 118H116V160H70Z",
)
