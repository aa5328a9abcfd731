/*
 * Draws placeholder images with Android Bitmap and Canvas: write saves a numbered JPEG sequence,
 * cover returns PNG bytes, and still saves one PNG file. Each draws centred rectangles in the same
 * brown palette with a darker bottom strip. In write and still, the bag width shrinks with the
 * absolute cosine of the angle, floored at 0.08. Colour strings go through rgb, which falls back
 * to light grey, and each bitmap is recycled after compression.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlin.math.cos

/**
 * Draws simple placeholder turntable keyframes and a cover image: a schematic
 * bag (side face + bottom rail) whose visible width follows the rotation angle.
 */
internal object LoopbackTurntableFrames {

    /**
     * Renders `count` keyframes into `folder` as `%06d.jpg` JPEGs.
     * The parent of `folder` is cleared first.
     */
    fun write(
        folder: File,
        count: Int,
        width: Int,
        height: Int,
        background: String,
        degrees: Double
    ): Boolean {
        folder.parentFile?.deleteRecursively()
        // mkdirs returns false for an existing directory, so only a path that is neither created
        // nor already a directory fails.
        if (!folder.mkdirs() && !folder.isDirectory) return false
        val backgroundColor = rgb(background)
        // A full turn divides by count, so frames stop one step short of the start; otherwise the
        // last frame lands exactly on degrees. Example: 4 frames over 360 give 0, 90, 180, 270,
        // while 4 frames over 90 give 0, 30, 60, 90. A count of 0 writes nothing and returns true.
        val sweep = if (degrees >= 360.0) count.toDouble() else maxOf(1, count - 1).toDouble()
        val paint = Paint()
        for (index in 0 until count) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(backgroundColor)
            val bagHeight = minOf(width, height) * 0.5
            val angle = index * degrees / sweep
            // Example: a 500×400 frame gives bagHeight 200, so at 90° the width is 0.08 × 200 = 16
            // instead of vanishing.
            val foreshorten = maxOf(0.08, abs(cos(angle * Math.PI / 180)))
            val bagWidth = foreshorten * bagHeight
            val left = width / 2.0 - bagWidth / 2.0
            val top = height / 2.0 - bagHeight / 2.0
            paint.color = Color.rgb(0.55f, 0.38f, 0.24f)
            canvas.drawRect(left.toFloat(), top.toFloat(), (left + bagWidth).toFloat(), (top + bagHeight).toFloat(), paint)
            paint.color = Color.rgb(0.20f, 0.14f, 0.10f)
            // The bottom rail covers the lowest 8% of the body.
            canvas.drawRect(left.toFloat(), (top + bagHeight - bagHeight * 0.08).toFloat(), (left + bagWidth).toFloat(), (top + bagHeight).toFloat(), paint)
            val file = File(folder, frameName(index))
            // A false compress result or any exception counts as failure.
            val ok = runCatching { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }.getOrDefault(false)
            bitmap.recycle()
            // Stops at the first failed frame, leaving any frames already written.
            if (!ok) return false
        }
        return true
    }

    /** Renders one square PNG cover. */
    fun cover(size: Int, background: String): ByteArray? {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(rgb(background))
        // A front face 0.36·size wide sits beside a side strip 0.15·size wide, both 0.5·size tall
        // and centred. For size 200: front 72, side 30, left 49, top 50.
        val bagDepth = size * 0.5 * 0.72
        val bagHeight = size * 0.5 * 0.30
        val left = size / 2.0 - (bagDepth + bagHeight) / 2.0
        val top = size / 2.0 - size * 0.5 / 2.0
        val paint = Paint()
        paint.color = Color.rgb(0.45f, 0.31f, 0.20f)
        canvas.drawRect((left + bagDepth).toFloat(), top.toFloat(), (left + bagDepth + bagHeight).toFloat(), (top + size * 0.5).toFloat(), paint)
        paint.color = Color.rgb(0.55f, 0.38f, 0.24f)
        canvas.drawRect(left.toFloat(), top.toFloat(), (left + bagDepth).toFloat(), (top + size * 0.5).toFloat(), paint)
        paint.color = Color.rgb(0.20f, 0.14f, 0.10f)
        // The rail spans both faces and covers the bottom 8% of their height.
        canvas.drawRect(left.toFloat(), (top + size * 0.5 * 0.92).toFloat(), (left + bagDepth + bagHeight).toFloat(), (top + size * 0.5).toFloat(), paint)
        val stream = ByteArrayOutputStream()
        val ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        bitmap.recycle()
        return if (ok) stream.toByteArray() else null
    }

    /**
     * Renders one still of the schematic bag seen from `yaw` degrees into `file` as a PNG. A null
     * background leaves it transparent.
     */
    fun still(file: File, width: Int, height: Int, background: String?, yaw: Double): Boolean {
        // A missing parent is created. A file with no parent path skips the check, because null is
        // not equal to false.
        if (file.parentFile?.let { it.mkdirs() || it.isDirectory } == false) return false
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // rgb still turns an unparsable string into grey; only null gives transparency.
        canvas.drawColor(background?.let(::rgb) ?: Color.TRANSPARENT)
        val bagHeight = minOf(width, height) * 0.5
        val bagWidth = maxOf(0.08, abs(cos(yaw * Math.PI / 180))) * bagHeight
        val left = width / 2.0 - bagWidth / 2.0
        val top = height / 2.0 - bagHeight / 2.0
        val paint = Paint()
        paint.color = Color.rgb(0.55f, 0.38f, 0.24f)
        canvas.drawRect(left.toFloat(), top.toFloat(), (left + bagWidth).toFloat(), (top + bagHeight).toFloat(), paint)
        paint.color = Color.rgb(0.20f, 0.14f, 0.10f)
        canvas.drawRect(left.toFloat(), (top + bagHeight * 0.92).toFloat(), (left + bagWidth).toFloat(), (top + bagHeight).toFloat(), paint)
        val ok = runCatching { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.getOrDefault(false)
        bitmap.recycle()
        return ok
    }

    /**
     * Zero-pads to six digits, for example index 7 gives 000007.jpg.
     */
    fun frameName(index: Int): String = String.format("%06d.jpg", index)

    private fun rgb(hex: String): Int {
        // Trims '#' from both ends, then needs exactly six hex digits, otherwise light grey; for
        // example "#FF8000" gives 255, 128, 0, always fully opaque.
        val clean = hex.trim('#')
        if (clean.length != 6) return Color.rgb(0.93f, 0.93f, 0.92f)
        val value = clean.toLongOrNull(16) ?: return Color.rgb(0.93f, 0.93f, 0.92f)
        return Color.rgb(
            ((value shr 16) and 0xFF).toInt(),
            ((value shr 8) and 0xFF).toInt(),
            (value and 0xFF).toInt()
        )
    }
}
