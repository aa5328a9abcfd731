/*
 * Fetches account avatars from the API on an IO thread, decodes them into Compose bitmaps and
 * keeps them in a process-wide thread-safe cache keyed by account and image hash. A new hash
 * misses the cache and triggers a fresh download, while evict drops every cached hash for one
 * account.
 */
package xin.dwy520ryj.bagdesign.account

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.config.AppEnvironment

object AvatarStore {
    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    suspend fun image(environment: AppEnvironment, accountId: UUID, sha: String): ImageBitmap? {
        val key = "$accountId-$sha"
        // A cache hit returns without any network call.
        if (cache.containsKey(key)) return cache[key]
        val image = withContext(Dispatchers.IO) {
            runCatching {
                val response = ApiClient(environment.apiBaseURL).sendRaw("v1/accounts/${accountId.toString().lowercase()}/avatar", "GET", null, null)
                // Non-200 responses, undecodable bytes and any thrown exception all end as null.
                if (response.statusCode == 200) BitmapFactory.decodeByteArray(response.data, 0, response.data.size)?.asImageBitmap() else null
            }.getOrNull()
        }
        // ConcurrentHashMap rejects null values, so failed fetches are not cached
        if (image != null) cache[key] = image
        return image
    }

    fun evict(accountId: UUID) {
        cache.keys.removeAll { it.startsWith(accountId.toString()) }
    }
}
