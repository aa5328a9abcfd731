/*
 * Keeps the user's fabric library on disk as Compose state. Each pattern is stored as a JPEG named
 * by the SHA-256 of its bytes, and a JSON index lists the fabrics. The index is loaded once at
 * construction. add turns a photo into a square texture, hashes it and saves it; delete removes an
 * entry. persist writes the image, then the index, then removes orphaned JPEGs, and only then
 * updates fabrics. If a write throws, the observed list stays as it was. The shared instance is
 * created lazily with double-checked locking.
 */
package xin.dwy520ryj.bagdesign.materials

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.builtins.ListSerializer
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.designintent.PhotoPreparation

/**
 * 用户的布料库：每块布料的图案存成一个 jpg，列表记在 index.json。
 * 图案由 [PhotoPreparation.fabricTexture] 从照片里截出来。
 */
class FabricLibrary private constructor(private val root: File) {

    var fabrics by mutableStateOf(emptyList<Fabric>())
        private set

    /** 上一次读取或保存失败的原因，界面给人看一句 */
    var lastError: String? by mutableStateOf(null)
        private set

    private val indexFile: File get() = File(root, "index.json")

    /**
     * A missing index gives an empty library. An unreadable or malformed index also gives an empty
     * library, but sets lastError instead of throwing.
     */
    init {
        fabrics = try {
            if (indexFile.exists()) {
                BridgeCoding.json.decodeFromString(ListSerializer(Fabric.serializer()), indexFile.readText())
            } else {
                emptyList()
            }
        } catch (_: Exception) {
            lastError = "布料库无法读取"
            emptyList()
        }
    }

    fun add(image: Bitmap): Fabric {
        val (textureBytes, averageHex) = tile(image)
            ?: throw FabricLibraryFailure("照片无法做成布料，请换一张清晰的布料照片")
        val id = sha256(textureBytes)
        // The duplicate check runs before the limit check, so re-adding an existing pattern
        // returns it even when the library is full.
        fabrics.firstOrNull { it.id == id }?.let { return it }  // 同一个图案不收两次
        if (fabrics.size >= limit) throw FabricLibraryFailure("布料最多 $limit 块，请删除后再上传")

        // The name is numbered from the current size, so names can repeat after deletions: with
        // three fabrics, deleting one and adding one names the new fabric "布料 3" again.
        val fabric = Fabric(
            id = id,
            name = "布料 ${fabrics.size + 1}",
            averageHex = averageHex,
            repeatMm = repeatMm,
            createdAt = now(),
        )
        // New fabrics go to the front of the list.
        persist(listOf(fabric) + fabrics, write = id to textureBytes)
        return fabric
    }

    fun delete(id: String) {
        persist(fabrics.filterNot { it.id == id })
    }

    fun jpeg(fabric: Fabric): ByteArray? = runCatching { File(root, "${fabric.id}.jpg").readBytes() }.getOrNull()

    fun image(fabric: Fabric): Bitmap? = jpeg(fabric)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** 先写新图片，再写 index，最后删掉 index 里不再有的图片 */
    private fun persist(next: List<Fabric>, write: Pair<String, ByteArray>? = null) {
        try {
            root.mkdirs()
            write?.let { File(root, "${it.first}.jpg").writeBytes(it.second) }
            indexFile.writeText(BridgeCoding.json.encodeToString(ListSerializer(Fabric.serializer()), next))
            val keep = next.map { it.id }.toSet()
            // Old entries are compared with the already-written index, so JPEGs are deleted only
            // after the new index is on disk.
            fabrics.filterNot { it.id in keep }.forEach { File(root, "${it.id}.jpg").delete() }
            fabrics = next
            lastError = null
        } catch (e: Exception) {
            // Any I/O error is rethrown as FabricLibraryFailure carrying the cause's message, and
            // fabrics keeps its previous value.
            throw FabricLibraryFailure("布料保存失败：${e.localizedMessage ?: e.message.orEmpty()}")
        }
    }

    companion object {
        /** 布料库最多收多少块 */
        const val limit = 60

        /** 拼图图案边长（毫米） */
        const val repeatMm = 80.0

        @Volatile
        private var shared: FabricLibrary? = null

        fun shared(context: Context): FabricLibrary =
            shared ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // building an instance.
                shared ?: FabricLibrary(File(context.filesDir, "BagDesign/fabric-library")).also { shared = it }
            }

        /** 指到任意目录建一个布料库 */
        fun make(root: File) = FabricLibrary(root)

        fun sha256(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

        /**
         * 用户照片 → 一块布料的图案字节 + 平均色。
         */
        fun tile(image: Bitmap): Pair<ByteArray, String>? {
            val w = image.width.toDouble()
            val h = image.height.toDouble()
            if (w <= 0 || h <= 0) return null

            // 居中取 1:1 的 crop
            val short = minOf(w, h)
            // The crop is given as fractions of the image size (x, y, width, height). For a
            // 400×300 photo, short is 300, so the crop is (0.125, 0, 0.75, 1).
            val bytes = PhotoPreparation.fabricTexture(
                image, listOf((w - short) / 2 / w, (h - short) / 2 / h, short / w, short / h),
            ) ?: return null
            val texture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            return bytes to averageHex(texture)
        }

        private fun averageHex(image: Bitmap): String {
            val scaled = Bitmap.createScaledBitmap(image, 16, 16, true)
            var r = 0
            var g = 0
            var b = 0
            for (x in 0 until 16) {
                for (y in 0 until 16) {
                    val p = scaled.getPixel(x, y)
                    r += p shr 16 and 0xFF
                    g += p shr 8 and 0xFF
                    b += p and 0xFF
                }
            }
            // 16×16 is 256 pixels, so dividing each channel sum by 256 gives the mean. The largest
            // sum, 255×256, fits in an Int. Alpha is ignored.
            return "#%02X%02X%02X".format(r / 256, g / 256, b / 256)
        }

        private fun now(): String {
            // Gives a UTC timestamp in ISO-8601 form with second precision.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date())
        }
    }
}
