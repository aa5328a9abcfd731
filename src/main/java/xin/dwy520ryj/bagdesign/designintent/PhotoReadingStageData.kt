/*
 * Fixed options for the photo-reading stage: labelled outline kinds, hotspot positions and ids as
 * image fractions, and the points where colors reads pixels.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.Bitmap
import android.graphics.PointF

import kotlin.math.min

object PhotoReadingStageData {
    val candidates: List<Pair<BagSketch.Kind, String>> = listOf(
        BagSketch.Kind.TOTE to "托特轮廓",
        BagSketch.Kind.BUCKET to "水桶轮廓",
        BagSketch.Kind.FLAP_BAG to "翻盖轮廓",
        BagSketch.Kind.HOBO to "流浪轮廓",
    )

    val hotspots: List<Triple<PointF, String, String>> = listOf(
        Triple(PointF(0.50f, 0.16f), "提手", "top-handles"),
        Triple(PointF(0.50f, 0.30f), "拉链", "top-zipper"),
        Triple(PointF(0.24f, 0.62f), "侧袋", "side-pocket"),
        Triple(PointF(0.50f, 0.70f), "Logo 区", "logo"),
        Triple(PointF(0.76f, 0.50f), "包身", "body"),
    )

    val samplePoints: List<PointF> = listOf(
        PointF(0.36f, 0.46f),
        PointF(0.58f, 0.58f),
        PointF(0.50f, 0.34f),
        PointF(0.66f, 0.72f),
    )

    fun colors(image: Bitmap): List<Int> {
        // Downscales to 16x16 with filtering, then reads one ARGB pixel per sample point, in
        // order. min(15) keeps a coordinate of 1.0 in range, and (0.36, 0.46) maps to column 5,
        // row 7, index 117.
        val small = Bitmap.createScaledBitmap(image, 16, 16, true)
        val pixels = IntArray(16 * 16)
        small.getPixels(pixels, 0, 16, 0, 0, 16, 16)
        return samplePoints.map {
            val x = min(15, (it.x * 16).toInt())
            val y = min(15, (it.y * 16).toInt())
            pixels[y * 16 + x]
        }
    }
}
