/*
 * Reads a key-to-title table from a bundled JSON asset once; shared returns an empty map until
 * install has run.
 */
package xin.dwy520ryj.bagdesign.shell

import android.content.Context
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * key → 中文名 表，读自 assets/bag-types.json。
 */
object BagTypeTitles {

    /**
     * Null means not loaded; any result, even empty after a failure, blocks reloading.
     */
    @Volatile private var cached: Map<String, String>? = null

    /**
     * 读入一次；失败时回退空 map。
     */
    fun install(context: Context) {
        if (cached != null) return
        runCatching {
            val text = context.assets.open("bag-types.json").use { it.readBytes().decodeToString() }
            val arr = JSONValue.parse(text).get("types") as? JSONValue.Arr ?: return@runCatching emptyMap()
            arr.value.mapNotNull { item ->
                val key = item.get("key")?.stringValue
                val title = item.get("title")?.stringValue
                // Items missing a key or a title are dropped; for duplicate keys, toMap keeps the
                // last one.
                if (key != null && title != null) key to title else null
            }.toMap()
        }.onSuccess { cached = it }.onFailure { cached = emptyMap() }
    }

    val shared: Map<String, String>
        get() = cached ?: emptyMap()
}
