/*
 * Serializable texture sample: source image index, crop, repeat length and confidence.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable

@Serializable
data class PhotoTextureSample(
    val imageIndex: Int,
    val crop: List<Double>,
    val repeatMm: Double,
    val confidence: Double,
)
