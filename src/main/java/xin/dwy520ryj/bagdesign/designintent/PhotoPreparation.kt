/*
 * Crops, downscales and JPEG-encodes a bitmap for upload and for print or fabric textures. Each
 * public path goes through prepared, which crops by normalized fractions onto a white canvas
 * within an edge limit, then through encode, which lowers JPEG quality until a byte cap is met.
 * printTexture tries a full-size PhotoPrint tile first and falls back to a small mirrored atlas;
 * fabricTexture uses only the mirrored path.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

import java.io.ByteArrayOutputStream

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PhotoPreparation {
    const val maxEdge: Int = 1600

    /**
     * rebuilt is true when data came from the PhotoPrint tile, false when it came from the
     * mirrored fallback.
     */
    class PrintResult(val data: ByteArray, val repeatMm: Double, val rebuilt: Boolean)

    fun jpeg(image: Bitmap): ByteArray? {
        val prepared = this.prepared(image) ?: return null
        return this.encode(prepared, 2 * 1024 * 1024)
    }

    fun printTexture(image: Bitmap, crop: List<Double>, cropWidthMm: Double): PrintResult? {
        if (!cropWidthMm.isFinite() || cropWidthMm <= 0.0) return null

        val whole = this.prepared(image, crop = crop)
        if (whole != null) {
            val tile = PhotoPrint.tile(whole, listOf(0.0, 0.0, 1.0, 1.0), cropWidthMm)
            if (tile != null) {
                val data = this.encode(tile.image, 131072)
                if (data != null) return PrintResult(data, tile.repeatMm, true)
            }
        }

        // The fallback accepts a 256-pixel crop only between 1:4 and 4:1 aspect, then mirrors it
        // so opposite edges match when tiled.
        val atlas = this.prepared(image, crop = crop, edge = 256) ?: return null
        val aspect = atlas.width.toDouble() / atlas.height
        if (aspect < 0.25 || aspect > 4.0) return null
        val data = this.encode(this.mirrored(atlas), 131072) ?: return null
        // The atlas holds the crop twice across, so the repeat is twice the crop width, clamped to
        // 4..100 mm: 30 gives 60, 70 gives 100.
        return PrintResult(data, Math.min(100.0, Math.max(4.0, 2 * cropWidthMm)), false)
    }

    fun fabricTexture(image: Bitmap, crop: List<Double>): ByteArray? {
        val prepared = this.prepared(image, crop = crop, edge = 256) ?: return null
        return this.encode(this.mirrored(prepared), 131072)
    }

    // Tiles the image with its mirror images into a 2x2 grid.
    private fun mirrored(image: Bitmap): Bitmap {
        val size = image.width to image.height
        val out = Bitmap.createBitmap(size.first * 2, size.second * 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        for (x in 0..1) {
            for (y in 0..1) {
                canvas.save()
                // For the mirrored column or row the origin moves to the far edge (2w or 2h), so
                // the negative scale draws back into the second cell.
                canvas.translate((size.first * x).toFloat() * 2f, (size.second * y).toFloat() * 2f)
                canvas.scale((if (x > 0) -1f else 1f), (if (y > 0) -1f else 1f))
                canvas.drawBitmap(image, 0f, 0f, paint)
                canvas.restore()
            }
        }
        return out
    }

    fun prepared(image: Bitmap, crop: List<Double> = listOf(0.0, 0.0, 1.0, 1.0), edge: Int = maxEdge): Bitmap? {
        // crop is x, y, width, height as source fractions; each must be in 0..1 and the rectangle
        // must stay inside the image.
        if (crop.size != 4 || crop.any { !it.isFinite() || it < 0 || it > 1 }) return null
        if (crop[2] <= 0 || crop[3] <= 0 || crop[0] + crop[2] > 1 || crop[1] + crop[3] > 1) return null
        if (image.width <= 0 || image.height <= 0) return null

        val sourceWidth = image.width.toDouble()
        val sourceHeight = image.height.toDouble()
        val cropWidth = sourceWidth * crop[2]
        val cropHeight = sourceHeight * crop[3]
        if (cropWidth < 16 || cropHeight < 16) return null
        // Only shrinks: a 4000x3000 source with crop size 0.5 gives 2000x1500, scale 0.8, output
        // 1600x1200.
        val scale = min(1.0, edge.toDouble() / max(cropWidth, cropHeight))
        val outWidth = (cropWidth * scale).roundToInt()
        val outHeight = (cropHeight * scale).roundToInt()
        if (outWidth < 16 || outHeight < 16) return null

        val out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // White shows through transparent pixels, since JPEG keeps no alpha.
        canvas.drawColor(0xFFFFFFFF.toInt())
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val matrix = Matrix()
        val xScale = (outWidth.toDouble() / crop[2]) / sourceWidth
        val yScale = (outHeight.toDouble() / crop[3]) / sourceHeight
        matrix.postScale(xScale.toFloat(), yScale.toFloat())
        // Moves the crop origin to 0,0: crop x 0.25 with width 0.5 shifts by -800, which equals
        // 0.25*4000*0.8.
        matrix.postTranslate(
            (-crop[0] / crop[2] * outWidth).toFloat(),
            (-crop[1] / crop[3] * outHeight).toFloat(),
        )
        canvas.drawBitmap(image, matrix, paint)
        return out
    }

    private fun encode(image: Bitmap, maxBytes: Int): ByteArray? {
        // Returns the first encoding within maxBytes, or null if quality 65 is still too big.
        for (quality in listOf(88, 78, 65)) {
            val output = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.JPEG, quality, output)
            val data = output.toByteArray()
            if (data.size <= maxBytes) return data
        }
        return null
    }
}
