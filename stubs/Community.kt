/*
 * Backend stand-in (stubs/), not part of the app: the community. Lists are built from what accounts published
 * (bags snapshotted from their cloud projects, parts and logos from their library), with reactions and follows kept
 * per account, reports stored, copies made into the caller's cloud projects, and the published blobs served.
 */
package stubs

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class CommunityItem(val id: String, val authorId: String, val projectId: String) {
    var authorName = ""
    var name = ""
    var revision = 0L
    var copyCount = 0L
    var publishedAt = ""
    var document: JsonElement = JsonNull
    var assets: List<Triple<String, String, Long>> = emptyList()
    var coverSha: String? = null
}

class CommunityLibraryItem(val id: String, val authorId: String, val kind: String, val key: String) {
    var authorName = ""
    var name = ""
    var payload: JsonObject = JsonObject(emptyMap())
    var previewSha = ""
    var copyCount = 0L
    var publishedAt = ""
    val blobs: Set<String> get() = setOfNotNull(previewSha, payload["referenceSha256"].s, payload["pngSha256"].s)
}

private const val PAGE = 20

private fun Backend.social(kind: String, id: String, viewer: String?): JsonObject {
    fun count(r: String) = reactions.count { it.endsWith("|$kind|$id|$r") }
    fun mine(r: String) = viewer != null && "$viewer|$kind|$id|$r" in reactions
    return obj("likeCount" to count("like"), "liked" to mine("like"), "favoriteCount" to count("favorite"), "favorited" to mine("favorite"))
}

private fun Backend.author(authorId: String, viewer: String?) = accounts[authorId].let { a ->
    listOf("authorDisplayName" to a?.displayName, "authorHasAvatar" to (a?.avatar != null),
        "following" to viewer?.let { (it to authorId) in follows })
}

fun Backend.itemJson(i: CommunityItem, viewer: String?) = obj(
    "id" to i.id, "authorId" to i.authorId, "authorName" to i.authorName, "name" to i.name, "revision" to i.revision,
    "copyCount" to i.copyCount, "publishedAt" to i.publishedAt, "sizes" to sizesIn(i.document), "hasCover" to (i.coverSha != null),
    *author(i.authorId, viewer).toTypedArray(), "social" to social("bag", i.id, viewer),
)

fun Backend.libraryJson(i: CommunityLibraryItem, viewer: String?) = obj(
    "id" to i.id, "kind" to i.kind, "authorId" to i.authorId, "authorName" to i.authorName, "name" to i.name,
    "partType" to i.payload["variant"]["part"].s, "payload" to i.payload, "copyCount" to i.copyCount, "publishedAt" to i.publishedAt,
    *author(i.authorId, viewer).toTypedArray(), "social" to social(i.kind, i.id, viewer),
)

/** One page of a list, filtered by text and scope and ordered by feed; `nextOffset` is null at the end. */
private fun <T> Backend.listPage(c: Call, all: Collection<T>, kind: (T) -> String, id: (T) -> String, authorId: (T) -> String,
                            text: (T) -> String, at: (T) -> String, copies: (T) -> Long, json: (T, String?) -> JsonObject): Reply {
    val viewer = install(c).accountId
    val q = c.query["q"].orEmpty().trim()
    fun reacted(t: T, r: String) = viewer != null && "$viewer|${kind(t)}|${id(t)}|$r" in reactions
    val scoped = all.filter { t ->
        (q.isEmpty() || text(t).contains(q, ignoreCase = true)) && when (c.query["scope"] ?: "all") {
            "mine" -> authorId(t) == viewer
            "following" -> viewer != null && (viewer to authorId(t)) in follows
            "favorites", "favorited", "favorite" -> reacted(t, "favorite")
            "liked", "likes" -> reacted(t, "like")
            else -> true
        } && (c.query["feed"] != "following" || (viewer != null && (viewer to authorId(t)) in follows))
    }
    val ordered = when (c.query["feed"]) {
        "popular", "hot" -> scoped.sortedWith(compareByDescending<T> { copies(it) + reactions.count { r -> r.contains("|${kind(it)}|${id(it)}|") } }.thenByDescending(at))
        else -> scoped.sortedByDescending(at)
    }
    val offset = c.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val items = ordered.drop(offset).take(PAGE)
    return ok(obj("items" to items.map { json(it, viewer) }, "nextOffset" to (offset + PAGE).takeIf { it < ordered.size }))
}

private fun Backend.bag(id: String) = communityItems[id.lowercase()] ?: throw ApiError(404, "NOT_FOUND", "作品不存在或已撤回")
private fun Backend.libraryItem(id: String) = communityLibrary[id.lowercase()] ?: throw ApiError(404, "NOT_FOUND", "内容不存在或已撤回")

/** Copies blobs from the publisher's asset store into the community store. */
private fun Backend.publishBlobs(accountId: String, shas: Collection<String>) {
    val store = assets(accountId)
    if (shas.any { it !in store }) throw ApiError(422, "ASSETS_MISSING", "素材还没有上传")
    shas.forEach { blobs[it] = store[it]!! }
}

private fun names(c: Call): Pair<String, String> {
    val author = c.need("authorName").trim()
    val name = c.need("name").trim()
    if (author.length > 40 || name.length > 60) throw ApiError(422, "NAME_TOO_LONG", "名字太长")
    return author to name
}

internal fun Backend.communityRoutes() = router.run {
    on("GET", "v1/community") { c ->
        listPage(c, communityItems.values, { "bag" }, { it.id }, { it.authorId }, { it.name + " " + it.authorName + " " + accounts[it.authorId]?.displayName.orEmpty() },
            { it.publishedAt }, { it.copyCount }, { i, v -> itemJson(i, v) })
    }
    on("GET", "v1/community/library") { c ->
        val kind = c.query["kind"]
        listPage(c, communityLibrary.values.filter { kind.isNullOrEmpty() || it.kind == kind }, { it.kind }, { it.id }, { it.authorId },
            { it.name + " " + it.authorName + " " + it.payload["variant"]["part"].s.orEmpty() }, { it.publishedAt }, { it.copyCount },
            { i, v -> libraryJson(i, v) })
    }
    on("GET", "v1/community/library/{}/preview") { c ->
        install(c)
        val i = libraryItem(c.params[0])
        val data = blobs[i.previewSha] ?: throw ApiError(404, "ASSET_NOT_FOUND", "预览图不存在")
        bytes(data, imageType(data) ?: "application/octet-stream")
    }
    on("GET", "v1/community/library/{}/assets/{}") { c ->
        install(c)
        val i = libraryItem(c.params[0])
        val sha = c.params[1].lowercase()
        bytes(blobs[sha]?.takeIf { sha in i.blobs } ?: throw ApiError(404, "ASSET_NOT_FOUND", "素材不存在"))
    }
    on("PUT", "v1/community/library/{}/{}") { c ->
        val a = account(c)
        val kind = c.params[0]
        if (kind !in listOf("part", "logo")) throw ApiError(422, "BAD_REQUEST", "只能发布部件或 Logo")
        val (author, name) = names(c)
        val payload = c.json["payload"].o ?: throw ApiError(400, "BAD_REQUEST", "缺少 payload")
        if (kind == "part" && payload["variant"]["part"].s == null) throw ApiError(422, "BAD_REQUEST", "部件数据缺少 variant")
        if (kind == "logo" && payload["pngSha256"].s == null) throw ApiError(422, "BAD_REQUEST", "Logo 数据缺少 pngSha256")
        val item = communityLibrary.values.firstOrNull { it.authorId == a.id && it.kind == kind && it.key == c.params[1] }
            ?: CommunityLibraryItem(uuid(), a.id, kind, c.params[1])
        item.authorName = author; item.name = name; item.payload = payload; item.previewSha = c.need("previewSha256")
        publishBlobs(a.id, item.blobs)
        item.publishedAt = iso()
        communityLibrary[item.id] = item
        ok(libraryJson(item, a.id))
    }
    on("POST", "v1/community/library/{}/copy") { c ->
        val a = account(c)
        val i = libraryItem(c.params[0])
        i.copyCount += 1
        ok(libraryJson(i, a.id))
    }
    on("DELETE", "v1/community/library/{}") { c ->
        val a = account(c)
        val i = libraryItem(c.params[0])
        if (i.authorId != a.id) throw ApiError(404, "NOT_FOUND", "只能撤回自己发布的内容")
        communityLibrary.remove(i.id)
        noContent()
    }
    on("PUT", "v1/community/projects/{}") { c ->
        val a = account(c)
        val p = liveProject(a.id, c.params[0])
        val (author, name) = names(c)
        val cover = c.str("coverSha256")?.lowercase()
        if (cover != null) {
            val data = assets(a.id)[cover] ?: throw ApiError(422, "ASSETS_MISSING", "封面还没有上传")
            if (imageType(data) == null) throw ApiError(415, "UNSUPPORTED_COVER", "请使用 PNG、JPEG 或 WebP 图片")
        }
        publishBlobs(a.id, p.assets.map { it.second } + listOfNotNull(cover))
        val item = communityItems.values.firstOrNull { it.authorId == a.id && it.projectId == p.id } ?: CommunityItem(uuid(), a.id, p.id)
        item.authorName = author; item.name = name; item.revision = p.revision; item.document = p.document
        item.assets = p.assets; item.coverSha = cover ?: item.coverSha; item.publishedAt = iso()
        communityItems[item.id] = item
        ok(itemJson(item, a.id))
    }
    on("POST", "v1/community/{}/copy") { c ->
        val a = account(c)
        val i = bag(c.params[0])
        val projectId = c.need("projectId")
        val existing = projects(a.id)[projectId]
        if (existing != null) {
            if (existing.copiedFrom == i.id && existing.deletedAt == null) return@on ok(existing.summary())
            throw ApiError(409, "PROJECT_EXISTS", "这个项目编号已被占用")
        }
        val store = assets(a.id)
        checkRoom(a.id, i.assets.filter { it.second !in store }.distinctBy { it.second }.sumOf { it.third } +
            JSON.encodeToString(JsonElement.serializer(), i.document).length)
        i.assets.forEach { (_, sha, _) -> store[sha] = blobs[sha]!! }
        val p = CloudProject(projectId).apply {
            name = i.name; revision = 1; document = i.document; assets = i.assets; copiedFrom = i.id; updatedAt = now()
        }
        projects(a.id)[projectId] = p
        i.copyCount += 1
        ok(p.summary())
    }
    on("DELETE", "v1/community/{}") { c ->
        val a = account(c)
        val i = bag(c.params[0])
        if (i.authorId != a.id) throw ApiError(404, "NOT_FOUND", "只能撤回自己发布的作品")
        communityItems.remove(i.id)
        noContent()
    }
    on("GET", "v1/community/{}/cover") { c ->
        install(c)
        val data = bag(c.params[0]).coverSha?.let { blobs[it] } ?: throw ApiError(404, "ASSET_NOT_FOUND", "没有封面")
        bytes(data, imageType(data) ?: "application/octet-stream")
    }
    for (method in listOf("PUT", "DELETE")) {
        on(method, "v1/community/reactions/{}/{}/{}") { c ->
            val a = account(c)
            val (kind, id, reaction) = c.params
            val known = if (kind == "bag") communityItems[id.lowercase()] != null else communityLibrary[id.lowercase()]?.kind == kind
            if (!known || reaction !in listOf("like", "favorite")) throw ApiError(404, "NOT_FOUND", "内容不存在或已撤回")
            val key = "${a.id}|$kind|${id.lowercase()}|$reaction"
            if (method == "PUT") reactions += key else reactions -= key
            noContent()
        }
        on(method, "v1/community/authors/{}/follow") { c ->
            val a = account(c)
            val authorId = c.params[0].lowercase()
            if (authorId !in accounts) throw ApiError(404, "NOT_FOUND", "作者不存在")
            if (method == "PUT") follows += a.id to authorId else follows -= a.id to authorId
            noContent()
        }
    }
    on("POST", "v1/community/reports/{}/{}") { c ->
        val a = account(c)
        val (kind, id) = c.params
        val reason = c.need("reason").trim().take(500)
        if (kind !in listOf("bag", "part", "logo")) throw ApiError(422, "BAD_REQUEST", "举报对象无效")
        val reportId = uuid()
        communityReports += obj("reportId" to reportId, "kind" to kind, "targetId" to id.lowercase(), "reason" to reason, "accountId" to a.id, "at" to iso())
        ok(obj("reportId" to reportId, "status" to "RECEIVED"), 202)
    }
}
