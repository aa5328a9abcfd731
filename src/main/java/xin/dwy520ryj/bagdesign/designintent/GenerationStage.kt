/*
 * Sealed set of generation stages: a data-less wireframe, a sketch, then photos with an optional
 * sketch result.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.Bitmap

sealed class GenerationStage {
    object Wireframe : GenerationStage()
    data class Sketch(val sketch: BagSketch) : GenerationStage()
    data class Photos(val photos: List<Bitmap>, val result: BagSketch?) : GenerationStage()
}
