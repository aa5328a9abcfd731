/*
 * Decodes project cover images from files on the IO dispatcher and keeps up to 64 decoded images
 * in memory, keyed by content hash.
 */
package xin.dwy520ryj.bagdesign.shell

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 项目封面解码缓存（按内容哈希）。
 */
internal object ProjectCoverCache {
    private val cache = LruCache<String, ImageBitmap>(64)

    suspend fun image(
        hash: String,
        path: String,
    ): ImageBitmap? {
        // On a hit the path is ignored, so each hash must identify one file content.
        cache.get(hash)?.let { return it }
        val decoded =
            withContext(Dispatchers.IO) {
                // A missing or undecodable file, or a thrown error, gives null, which is not
                // cached.
                runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()
            } ?: return null
        cache.put(hash, decoded)
        return decoded
    }
}
