/*
 * Backend stand-in (stubs/), not part of the app: official content. The catalog and the packages are built at start
 * from the stand-in's own data folder (data/official/<item>/content.json plus its files): each manifest lists its
 * files with real sha256 digests and sizes, and the catalog digest is the sha256 of the manifest bytes served.
 */
package stubs

import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class OfficialItem(val summary: JsonObject, val manifest: ByteArray, val files: Map<String, ByteArray>, val categoryTitle: String, val withdrawn: Boolean) {
    val contentId: String get() = summary["contentId"].s!!
    val version: String get() = summary["version"].s!!
}

/** Reads every data/official/<dir>/content.json; a folder that does not read is skipped with a log line. */
fun Backend.loadOfficialContent(): List<OfficialItem> =
    (File(dataDir, "official").listFiles()?.filter { File(it, "content.json").isFile }?.sortedBy { it.name } ?: emptyList()).mapNotNull { dir ->
        runCatching {
            val spec = JSON.parseToJsonElement(File(dir, "content.json").readText()) as JsonObject
            val files = LinkedHashMap<String, ByteArray>()
            val assets = spec["assets"].a.map { a ->
                val path = a["path"].s!!
                val data = File(dir, path).readBytes()
                files[sha256(data)] = data
                obj("path" to path, "sha256" to sha256(data), "sizeBytes" to data.size, "role" to a["role"].s)
            }
            val manifest = obj(
                "format" to spec["format"], "contentId" to spec["contentId"], "type" to spec["type"], "version" to spec["version"],
                "title" to spec["title"], "summary" to spec["summary"], "category" to spec["category"], "tags" to spec["tags"],
                "entitlement" to spec["entitlement"], "payload" to spec["payload"], "assets" to assets,
            )
            val bytes = JSON.encodeToString(JsonElement.serializer(), manifest).encodeToByteArray()
            val summary = obj(
                "contentId" to spec["contentId"], "type" to spec["type"], "title" to spec["title"], "summary" to spec["summary"],
                "category" to spec["category"], "tags" to spec["tags"], "entitlement" to spec["entitlement"],
                "recommendedRank" to spec["recommendedRank"], "version" to spec["version"], "format" to spec["format"],
                "digest" to sha256(bytes), "sizeBytes" to bytes.size + files.values.sumOf { it.size },
                "thumbnailSha256" to assets.firstOrNull { it["role"].s == "thumbnail" }?.get("sha256"), "publishedAt" to spec["publishedAt"],
            )
            OfficialItem(summary, bytes, files, spec["categoryTitle"].s ?: spec["category"].s!!, spec["withdrawn"].b == true)
        }.onFailure { log("official content in ${dir.name} skipped: $it") }.getOrNull()
    }

internal fun Backend.contentRoutes() = router.run {
    val items = loadOfficialContent()
    on("GET", "v1/content/catalog") { c ->
        install(c)
        val format = c.query["format"]?.toIntOrNull() ?: 1
        val q = c.query["q"].orEmpty().trim()
        val matching = items.filter { i ->
            val s = i.summary
            !i.withdrawn && (s["format"].d ?: 1.0) <= format && (c.query["type"].isNullOrEmpty() || s["type"].s == c.query["type"]) &&
                (q.isEmpty() || (listOf(s["title"].s, s["summary"].s, i.contentId) + s["tags"].a.map { it.s }).any { it?.contains(q, true) == true })
        }.groupBy { it.contentId }.values.map { versions -> versions.maxWith { x, y -> compareVersions(x.version, y.version) } }
        val categories = matching.groupBy { it.summary["category"].s!! }.map { (key, list) -> obj("key" to key, "title" to list[0].categoryTitle, "count" to list.size) }
        val shown = matching.filter { c.query["category"].isNullOrEmpty() || it.summary["category"].s == c.query["category"] }
            .sortedWith(compareBy({ it.summary["recommendedRank"].d ?: Double.MAX_VALUE }, { it.contentId }))
        ok(obj("format" to format, "categories" to categories, "items" to shown.map { it.summary }))
    }
    on("GET", "v1/content/items/{}/versions/{}/manifest") { c ->
        install(c)
        val item = items.firstOrNull { it.contentId == c.params[0] && it.version == c.params[1] } ?: throw ApiError(404, "CONTENT_NOT_FOUND", "内容已下线")
        if (item.withdrawn) throw ApiError(410, "CONTENT_WITHDRAWN", "这个版本已下架")
        bytes(item.manifest, "application/json; charset=utf-8")
    }
    on("GET", "v1/content/assets/{}") { c ->
        install(c)
        bytes(items.firstNotNullOfOrNull { it.files[c.params[0].lowercase()] } ?: throw ApiError(404, "ASSET_NOT_FOUND", "内容已下线"))
    }
}

/** Dotted numeric versions, "1.10.0" after "1.9.2". */
fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 }).takeIf { it != 0 }?.let { return it }
    return 0
}
