/*
 * Turns a user photo into a logo overlay. It first caps the longest side at 1024 px. If asked, it
 * then makes pixels close to the average border colour transparent and crops to the pixels that
 * remain. The cutout works on one IntArray copy of the pixels and averages the border first,
 * because every later distance test compares against that average. If no pixel survives the test,
 * process falls back to the resized image.
 */
package xin.dwy520ryj.bagdesign.library

import android.graphics.Bitmap

/** 把用户照片后处理为 Logo 叠加素材：
 *  缩放至最长边 1024 → 四边平均色彩抠像（颜色距离 ≤90 视为背景置透明）并裁到前景包围盒。
 *  抠像失败时返回缩放后的图。 */
object LogoPhotoProcessor {

    fun process(image: Bitmap, removeBackground: Boolean): Bitmap {
        val resized = resize(image, 1024)
        // colorCutout returns null when every pixel matches the background, so the elvis keeps the
        // resized bitmap instead of failing.
        return if (removeBackground) colorCutout(resized) ?: resized else resized
    }

    /** 最长边 > cap 才等比缩放。 */
    private fun resize(image: Bitmap, cap: Int): Bitmap {
        val longest = maxOf(image.width, image.height).toFloat()
        // Example: a 4000×3000 photo gives factor 0.256 and becomes 1024×768, while an 800×600
        // photo gives factor 1 and is returned as the same object.
        val factor = minOf(1f, cap / longest)
        if (factor >= 1f) return image
        // maxOf(1, ...) keeps a very thin image from scaling to a zero width or height, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(
            image,
            maxOf(1, (image.width * factor).toInt()),
            maxOf(1, (image.height * factor).toInt()),
            true
        )
    }

    /** 单底色抠像 + 裁掉透明边。没有前景像素时返回 null。 */
    private fun colorCutout(image: Bitmap): Bitmap? {
        val w = image.width
        val h = image.height
        val pixels = IntArray(w * h)
        image.getPixels(pixels, 0, w, 0, 0, w, h)
        fun offset(x: Int, y: Int) = y * w + x
        var br = 0.0
        var bg = 0.0
        var bb = 0.0
        var n = 0
        for (x in 0 until w) {
            // Top and bottom rows of the border; when h is 1 both entries are row 0, so that row
            // is counted twice.
            for (y in intArrayOf(0, h - 1)) {
                val c = pixels[offset(x, y)]
                br += (c shr 16 and 0xFF); bg += (c shr 8 and 0xFF); bb += (c and 0xFF); n++
            }
        }
        // Side columns skip the top and bottom rows already counted above, so each border pixel is
        // averaged once when w and h are at least 2.
        for (y in 1 until h - 1) {
            for (x in intArrayOf(0, w - 1)) {
                val c = pixels[offset(x, y)]
                br += (c shr 16 and 0xFF); bg += (c shr 8 and 0xFF); bb += (c and 0xFF); n++
            }
        }
        br /= maxOf(1, n); bg /= maxOf(1, n); bb /= maxOf(1, n)
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = offset(x, y)
                val c = pixels[i]
                val dr = (c shr 16 and 0xFF) - br
                val dg = (c shr 8 and 0xFF) - bg
                val db = (c and 0xFF) - bb
                // Sum of absolute channel differences: background (240,240,240) against pixel
                // (200,210,220) gives 40+30+20 = 90, which is not above 90, so the pixel becomes
                // transparent.
                if (kotlin.math.abs(dr) + kotlin.math.abs(dg) + kotlin.math.abs(db) > 90) {
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                    if (y < minY) minY = y; if (y > maxY) maxY = y
                } else {
                    // Clears only the alpha byte and leaves RGB unchanged.
                    pixels[i] = c and 0x00FFFFFF // 透明
                }
            }
        }
        // The bounds are still at their starting values of w/h and -1, meaning no foreground pixel
        // was found.
        if (maxX < minX) return null
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        // The bounds are inclusive, hence the +1 on width and height.
        return Bitmap.createBitmap(out, minX, minY, maxX - minX + 1, maxY - minY + 1)
    }
}
