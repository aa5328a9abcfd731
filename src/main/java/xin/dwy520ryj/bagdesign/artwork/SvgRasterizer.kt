/*
 * Renders SVG text to PNG bytes at exactly the requested pixel size: the document's own width and
 * height are overridden before drawing onto a new ARGB bitmap. A parse, allocation or encoding
 * failure inside runCatching returns null.
 */
package xin.dwy520ryj.bagdesign.artwork

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.caverock.androidsvg.SVG
import java.io.ByteArrayOutputStream

/** 把 SVG 文本按给定像素尺寸栅格化成 PNG（AndroidSVG）；读不出时返回 null。 */
object SvgRasterizer {
    fun png(context: Context, svg: String, width: Int, height: Int): ByteArray? = runCatching {
        val document = SVG.getFromString(svg)
        document.setDocumentWidth(width.toFloat())
        document.setDocumentHeight(height.toFloat())
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        document.renderToCanvas(Canvas(bitmap))
        // PNG is lossless, so the quality argument 100 has no effect on the result.
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }.getOrNull()
}
