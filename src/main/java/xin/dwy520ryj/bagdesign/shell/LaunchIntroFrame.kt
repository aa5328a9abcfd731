/*
 * One frame's animation values; all but lift and logoOpacity range from 0 to 1.
 */
package xin.dwy520ryj.bagdesign.shell

data class LaunchIntroFrame(
    val stitch: Double,
    val reveal: Double,
    val glint: Double,
    val brand: Double,
    val slogan: Double,
    val lift: Double,
    val logoOpacity: Double,
    val curtain: Double,
)
