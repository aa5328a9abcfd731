/*
 * Holds step texts, an optional sketch and two flags that default to false.
 */
package xin.dwy520ryj.bagdesign.designintent

data class BuildProgress(
    val steps: List<String>,
    val sketch: BagSketch? = null,
    val applied: Boolean = false,
    val finished: Boolean = false,
)
