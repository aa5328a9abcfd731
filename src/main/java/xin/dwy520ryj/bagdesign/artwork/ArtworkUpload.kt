/*
 * Turns imported file bytes into a checked ArtworkUpload. make first identifies the format from
 * the leading bytes and hashes the whole content. SVG text is then parsed with AndroidSVG; raster
 * files have their bounds, alpha and colour space read through BitmapFactory. Any unknown format
 * or failed parse is thrown as a Failure from make, so a constructed upload has already passed
 * these checks. originalUri later joins an engine artwork key with the detected mime type to form
 * the stored file's path.
 */
package xin.dwy520ryj.bagdesign.artwork

import android.graphics.BitmapFactory
import com.caverock.androidsvg.SVG
import java.security.MessageDigest

/**
 * 一份待导入的作品文件：按文件头认出格式，读出像素尺寸、透明通道与色彩配置，
 * 内容哈希（sha256）决定 engine 里的作品键 `asset.artwork.<前 16 位>`。
 */
class ArtworkUpload private constructor(
    val data: ByteArray,
    val mimeType: String,
    val contentHash: String,
    val pixelSize: IntArray?,
    val svgText: String?,
    val hasAlpha: Boolean?,
    val colorProfile: String?,
    val fileName: String,
) {
    /**
     * Thrown only from make; callers tell the cases apart by subclass, and Unsupported carries the
     * extension text taken from the file name.
     */
    sealed class Failure : Exception() {
        class Unsupported(val what: String) : Failure()
        object UnreadableImage : Failure()
        object UnreadableSvg : Failure()
    }

    /** The original's path relative to the storage root: `artwork/<hex16>/original.<ext>`. */
    fun originalUri(artworkKey: String): String =
        "artwork/${artworkKey.removePrefix("asset.artwork.")}/original.${EXTENSIONS.getValue(mimeType)}"

    /**
     * EXTENSIONS holds a key for every mime type sniff can return, so getValue in originalUri
     * finds a match for any upload make produced.
     */
    companion object {
        private val EXTENSIONS = mapOf(
            "image/png" to "png", "image/jpeg" to "jpg", "image/webp" to "webp",
            "image/heic" to "heic", "image/svg+xml" to "svg",
        )

        /** [origin] is where the file came from; the import request carries it, the upload itself does not. */
        fun make(data: ByteArray, fileName: String, origin: String): ArtworkUpload {
            // substringAfterLast falls back to the whole name, so "logo" with no dot reports
            // "logo" and "a.tiff" reports "tiff".
            val mime = sniff(data) ?: throw Failure.Unsupported(fileName.substringAfterLast('.', fileName))
            // Each digest byte becomes two lowercase hex digits, so the hash is "sha256:" followed
            // by 64 hex characters.
            val hash = "sha256:" + MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
            if (mime == "image/svg+xml") {
                val text = data.decodeToString()
                // The parse only validates the text and its result is dropped; the SVG is stored
                // as svgText, with no pixel size and hasAlpha set to true.
                runCatching { SVG.getFromString(text) }.getOrNull() ?: throw Failure.UnreadableSvg
                return ArtworkUpload(data, mime, hash, null, text, true, null, fileName)
            }
            // With inJustDecodeBounds set, decodeByteArray fills only outWidth, outHeight and the
            // colour space without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            // A header BitmapFactory cannot read leaves the size non-positive, which is reported
            // as UnreadableImage.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw Failure.UnreadableImage
            // JPEG has no alpha channel; the others tell by decoding.
            val alpha = if (mime == "image/jpeg") false
                else BitmapFactory.decodeByteArray(data, 0, data.size)?.hasAlpha()
            // For non-JPEG formats hasAlpha stays null when the full decode returns no bitmap;
            // colorProfile is null when no colour space was reported.
            return ArtworkUpload(data, mime, hash, intArrayOf(bounds.outWidth, bounds.outHeight), null, alpha,
                bounds.outColorSpace?.name, fileName)
        }

        /**
         * The checks run in order and the first match wins, so a binary signature is recognised
         * before the text scan for SVG.
         */
        private fun sniff(data: ByteArray): String? {
            // Compares raw bytes as ISO-8859-1 characters and returns false when the data is too
            // short for the text at that offset.
            fun at(offset: Int, text: String) =
                data.size >= offset + text.length && String(data, offset, text.length, Charsets.ISO_8859_1) == text
            return when {
                // The PNG signature is byte 0x89 followed by the letters PNG.
                data.size >= 8 && at(1, "PNG") && data[0] == 0x89.toByte() -> "image/png"
                data.size >= 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() && data[2] == 0xFF.toByte() -> "image/jpeg"
                at(0, "RIFF") && at(8, "WEBP") -> "image/webp"
                // ISO base media files put "ftyp" and a brand name right after the four-byte box
                // size, so these three brands are read as HEIC.
                at(4, "ftypheic") || at(4, "ftypheix") || at(4, "ftypmif1") -> "image/heic"
                // Only the first 1024 bytes are searched, so an SVG whose "<svg" tag appears later
                // falls through to null.
                data.copyOf(minOf(1024, data.size)).decodeToString().contains("<svg") -> "image/svg+xml"
                else -> null
            }
        }
    }
}
