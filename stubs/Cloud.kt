/*
 * Backend stand-in (stubs/), not part of the app: cloud sync, share links and the personal library, per account.
 * Projects keep revisions and tombstones; assets are stored by sha256 and count, with documents and library
 * payloads, against the account's storage quota. Share links are served as a read-only page at s/<token>.
 */
package stubs

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class CloudProject(val id: String) {
    var name = ""
    var revision = 0L
    var updatedAt: Instant = now()
    var deletedAt: Instant? = null
    var document: JsonElement = JsonNull
    var assets: List<Triple<String, String, Long>> = emptyList()   // path, sha256, size
    var copiedFrom: String? = null
    val documentBytes: Long get() = if (deletedAt != null) 0 else JSON.encodeToString(JsonElement.serializer(), document).length.toLong()
    fun summary() = obj("projectId" to id, "name" to name, "revision" to revision, "updatedAt" to iso(updatedAt),
        "deletedAt" to deletedAt?.let(::iso), "sizeBytes" to documentBytes + assets.sumOf { it.third })
    fun assetList() = assets.map { (path, sha, size) -> obj("path" to path, "sha256" to sha, "sizeBytes" to size) }
}

class Share(val id: String, val accountId: String, val projectId: String, val token: String) {
    var name = ""
    var revision = 0L
    var revoked = false
    var updatedAt: Instant = now()
    var document: JsonElement = JsonNull
    val covers = mutableListOf<Pair<ByteArray, String>>()
    fun json(base: String) = obj("shareId" to id, "projectId" to projectId, "name" to name, "revision" to revision, "token" to token,
        "url" to "$base/s/$token", "revoked" to revoked, "coverCount" to covers.size, "updatedAt" to iso(updatedAt))
}

fun Backend.projects(accountId: String) = cloudProjects.getOrPut(accountId) { LinkedHashMap() }
fun Backend.assets(accountId: String) = cloudAssets.getOrPut(accountId) { HashMap() }

/** All stored bytes of the account: its asset blobs, live project documents and library payloads. */
fun Backend.storedBytes(accountId: String): Long =
    assets(accountId).values.sumOf { it.size.toLong() } + projects(accountId).values.sumOf { it.documentBytes } +
        (library[accountId]?.values?.sumOf { JSON.encodeToString(JsonElement.serializer(), it["payload"] ?: JsonNull).length.toLong() } ?: 0L)

/** Refuses when [extra] more bytes would pass the account's storage quota. */
fun Backend.checkRoom(accountId: String, extra: Long) {
    val limit = quotasFor(accountId)["cloud-storage-bytes"] ?: return
    if (extra > 0 && storedBytes(accountId) + extra > limit) throw ApiError(413, "QUOTA_EXCEEDED", "云空间已满")
}

fun Backend.liveProject(accountId: String, projectId: String): CloudProject {
    val p = projects(accountId)[projectId] ?: throw ApiError(404, "PROJECT_NOT_FOUND", "云端没有这个项目")
    if (p.deletedAt != null) throw ApiError(410, "PROJECT_DELETED", "项目已在其他设备删除")
    return p
}

/** Numbers named like bag sizes found in an opaque document (first of each name, depth first). */
fun sizesIn(document: JsonElement): Map<String, Double> {
    val names = mapOf("width" to "width", "widthMm" to "width", "height" to "height", "heightMm" to "height",
        "depth" to "depth", "depthMm" to "depth", "topWidth" to "topWidth", "bottomWidth" to "bottomWidth")
    val found = LinkedHashMap<String, Double>()
    fun walk(e: JsonElement?, depth: Int) {
        if (depth > 12) return
        when (e) {
            is JsonObject -> {
                e.forEach { (k, v) -> val n = names[k]; val x = v.d; if (n != null && x != null && x > 0 && n !in found) found[n] = x }
                e.values.forEach { walk(it, depth + 1) }
            }
            is kotlinx.serialization.json.JsonArray -> e.forEach { walk(it, depth + 1) }
            else -> Unit
        }
    }
    walk(document, 0)
    return found
}

private val SHA = Regex("[0-9a-f]{64}")

internal fun Backend.cloudRoutes() = router.run {
    on("GET", "v1/sync/projects") { c ->
        val a = account(c)
        ok(obj("projects" to projects(a.id).values.sortedByDescending { it.updatedAt }.map { it.summary() },
            "usage" to obj("usedBytes" to storedBytes(a.id), "quotaBytes" to quotasFor(a.id)["cloud-storage-bytes"])))
    }
    on("GET", "v1/sync/projects/{}") { c ->
        val p = liveProject(account(c).id, c.params[0])
        ok(obj("projectId" to p.id, "name" to p.name, "revision" to p.revision, "updatedAt" to iso(p.updatedAt),
            "document" to p.document, "assets" to p.assetList()))
    }
    on("PUT", "v1/sync/projects/{}") { c ->
        val a = account(c)
        val base = c.json["baseRevision"].d?.toLong() ?: throw ApiError(400, "BAD_REQUEST", "缺少 baseRevision")
        val document = c.json["document"] ?: throw ApiError(400, "BAD_REQUEST", "缺少 document")
        val p = projects(a.id)[c.params[0]]
        if (p?.deletedAt != null) throw ApiError(410, "PROJECT_DELETED", "项目已在其他设备删除")
        if (base != (p?.revision ?: 0L)) throw ApiError(409, "REVISION_CONFLICT", "云端有更新的版本（第 ${p?.revision ?: 0} 版）")
        val store = assets(a.id)
        val files = c.json["assets"].a.map { Triple(it["path"].s ?: "", it["sha256"].s ?: "", 0L) }
        val missing = files.filter { it.second !in store }
        if (missing.isNotEmpty()) throw ApiError(422, "ASSETS_MISSING", "还有 ${missing.size} 个素材没有上传")
        val docBytes = JSON.encodeToString(JsonElement.serializer(), document).length.toLong()
        if (docBytes > 8 * 1024 * 1024) throw ApiError(413, "DOCUMENT_TOO_LARGE", "项目文档超过 8 MB")
        checkRoom(a.id, docBytes - (p?.documentBytes ?: 0L))
        val project = p ?: CloudProject(c.params[0]).also { projects(a.id)[it.id] = it }
        project.name = c.str("name") ?: project.name
        project.document = document
        project.assets = files.map { Triple(it.first, it.second, store[it.second]!!.size.toLong()) }
        project.revision += 1
        project.updatedAt = now()
        ok(project.summary())
    }
    on("DELETE", "v1/sync/projects/{}") { c ->
        // Idempotent: a project never pushed, or already deleted, is simply gone.
        projects(account(c).id)[c.params[0]]?.takeIf { it.deletedAt == null }?.apply { deletedAt = now(); updatedAt = now(); document = JsonNull }
        noContent()
    }
    on("POST", "v1/sync/assets/missing") { c ->
        val store = assets(account(c).id)
        ok(obj("missing" to c.json["hashes"].a.mapNotNull { it.s?.lowercase() }.filter { it !in store }.distinct()))
    }
    on("PUT", "v1/sync/assets/{}") { c ->
        val a = account(c)
        val sha = c.params[0]
        if (!sha.matches(SHA)) throw ApiError(400, "BAD_REQUEST", "素材名应是 sha256")
        if (sha256(c.body) != sha) throw ApiError(422, "ASSET_HASH_MISMATCH", "素材内容与 sha256 不符")
        if (c.body.size > 50 * 1024 * 1024) throw ApiError(413, "ASSET_TOO_LARGE", "单个素材不能超过 50 MB")
        val store = assets(a.id)
        if (sha !in store) { checkRoom(a.id, c.body.size.toLong()); store[sha] = c.body }
        noContent()
    }
    on("GET", "v1/sync/assets/{}") { c ->
        bytes(assets(account(c).id)[c.params[0]] ?: throw ApiError(404, "ASSET_NOT_FOUND", "云端没有这个素材"))
    }

    fun share(c: Call): Pair<Account, Share?> = account(c).let { it to shares["${it.id}|${c.params[0]}"] }
    on("GET", "v1/share/projects/{}") { c ->
        ok((share(c).second ?: throw ApiError(404, "SHARE_NOT_FOUND", "还没有分享链接")).json(c.baseURL))
    }
    on("PUT", "v1/share/projects/{}") { c ->
        val (a, existing) = share(c)
        val p = liveProject(a.id, c.params[0])
        val s = existing ?: Share(uuid(), a.id, p.id, token("s").take(24)).also { shares["${a.id}|${p.id}"] = it }
        s.name = p.name; s.revision = p.revision; s.document = p.document; s.revoked = false; s.updatedAt = now()
        ok(s.json(c.baseURL))
    }
    on("DELETE", "v1/share/projects/{}") { c ->
        val s = share(c).second ?: throw ApiError(404, "SHARE_NOT_FOUND", "还没有分享链接")
        s.revoked = true; s.updatedAt = now()
        ok(s.json(c.baseURL))
    }
    on("POST", "v1/share/projects/{}/covers") { c ->
        val s = share(c).second ?: throw ApiError(404, "SHARE_NOT_FOUND", "还没有分享链接")
        if (s.revoked) throw ApiError(409, "SHARE_REVOKED", "链接已撤销")
        val type = imageType(c.body) ?: throw ApiError(415, "UNSUPPORTED_COVER", "请使用 PNG、JPEG 或 WebP 图片")
        if (c.body.size > 10 * 1024 * 1024) throw ApiError(413, "ASSET_TOO_LARGE", "封面不能超过 10 MB")
        if (s.covers.size >= 9) throw ApiError(413, "TOO_MANY_COVERS", "最多 9 张封面")
        s.covers += c.body to type; s.updatedAt = now()
        ok(s.json(c.baseURL))
    }
    on("DELETE", "v1/share/projects/{}/covers") { c ->
        val s = share(c).second ?: throw ApiError(404, "SHARE_NOT_FOUND", "还没有分享链接")
        s.covers.clear(); s.updatedAt = now()
        ok(s.json(c.baseURL))
    }
    on("GET", "s/{}") { c ->
        val s = shares.values.firstOrNull { it.token == c.params[0] }
            ?: return@on html(page("链接不存在", "<p>这个分享链接不存在。</p>"), 404)
        if (s.revoked) return@on html(page("链接已撤销", "<p>作者已撤销这个分享链接。</p>"), 410)
        val author = accounts[s.accountId]?.displayName ?: "BagDesign 用户"
        val sizes = sizesIn(s.document)
        val size = listOf("width" to "宽", "height" to "高", "depth" to "厚").mapNotNull { (k, t) -> sizes[k]?.let { "$t ${it.toInt()} mm" } }
        html(page(s.name, buildString {
            append("<p>${esc(author)} 分享 · 第 ${s.revision} 版 · 更新于 ${esc(iso(s.updatedAt))}</p>")
            if (size.isNotEmpty()) append("<p>尺寸：${size.joinToString("，")}</p>")
            s.covers.indices.forEach { append("<img src=\"/s/${s.token}/covers/$it\" alt=\"封面 ${it + 1}\" style=\"max-width:100%\">") }
            if (s.covers.isEmpty()) append("<p>作者还没有添加封面。</p>")
        }))
    }
    on("GET", "s/{}/covers/{}") { c ->
        val s = shares.values.firstOrNull { it.token == c.params[0] && !it.revoked } ?: throw ApiError(404, "SHARE_NOT_FOUND", "链接不存在")
        val cover = s.covers.getOrNull(c.params[1].toIntOrNull() ?: -1) ?: throw ApiError(404, "NOT_FOUND", "没有这张封面")
        bytes(cover.first, cover.second)
    }

    on("GET", "v1/library") { c -> ok(obj("items" to (library[account(c).id]?.values?.toList() ?: emptyList()))) }
    on("PUT", "v1/library/{}") { c ->
        val a = account(c)
        val kind = c.need("kind")
        if (kind !in listOf("part", "logo")) throw ApiError(422, "BAD_REQUEST", "kind 只能是 part 或 logo")
        val payload = c.json["payload"].o ?: throw ApiError(400, "BAD_REQUEST", "缺少 payload")
        val blobs = listOfNotNull(payload["referenceSha256"].s, payload["pngSha256"].s)
        if (blobs.any { it !in assets(a.id) }) throw ApiError(422, "ASSETS_MISSING", "素材还没有上传")
        val items = library.getOrPut(a.id) { LinkedHashMap() }
        val old = items[c.params[0]]
        checkRoom(a.id, JSON.encodeToString(JsonElement.serializer(), payload).length.toLong() -
            (old?.get("payload")?.let { JSON.encodeToString(JsonElement.serializer(), it).length.toLong() } ?: 0L))
        val record = obj("itemId" to c.params[0], "kind" to kind, "name" to c.need("name"), "payload" to payload,
            "revision" to (old?.get("revision").d?.toLong() ?: 0L) + 1, "updatedAt" to iso())
        items[c.params[0]] = record
        ok(record)
    }
    on("DELETE", "v1/library/{}") { c -> library[account(c).id]?.remove(c.params[0]); noContent() }
}

fun page(title: String, body: String) = """<!doctype html><html lang="zh"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1"><title>${esc(title)}</title>
<style>body{font-family:sans-serif;max-width:640px;margin:2em auto;padding:0 1em;color:#222}img{display:block;margin:1em 0;border-radius:8px}</style>
</head><body><h1>${esc(title)}</h1>$body</body></html>"""
