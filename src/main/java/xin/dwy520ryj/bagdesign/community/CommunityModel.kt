/*
 * Holds the Compose-observable state behind the community screens: search filters, paged lists of
 * published bag works and of library items (parts and logos), and the loading, busy, message and
 * notice flags. `load` sends work to `loadBags` or `loadLibrary`, which share a generation counter
 * so only the newest request writes results, and both retry once with a fresh install credential
 * on `Unauthorized`. Each user action checks `busy` and sign-in, fetches an access token, calls
 * `client`, then patches the local lists in place; publishing instead reloads the list. Publishing
 * a project depends on `sync` finishing first, copies are restored through `sync` or saved into
 * `parts`/`logos`, and `accountChanged` drops all per-user state.
 */
package xin.dwy520ryj.bagdesign.community

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import xin.dwy520ryj.bagdesign.account.AccountModel
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.assembly.PartVariant
import xin.dwy520ryj.bagdesign.assembly.PersonalPart
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectCover
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.library.AssetKind
import xin.dwy520ryj.bagdesign.library.LogoAsset
import xin.dwy520ryj.bagdesign.library.LogoComposition
import xin.dwy520ryj.bagdesign.library.LogoLibrary
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel
import xin.dwy520ryj.bagdesign.sync.CloudSyncServicing

/** 社区搜索、互动、复制、发布和删除的共享状态。 */
class CommunityModel(
    private val client: CommunityClient,
    private val account: AccountModel,
    private val identity: InstallIdentityProvider,
    private val sync: CloudSyncModel,
    private val cloud: CloudSyncServicing,
    private val parts: PartLibrary,
    private val logos: LogoLibrary,
) {
    /**
     * Trimmed on every request; changing it clears nothing and starts no request, so the caller
     * must call `load()` afterwards.
     */
    var searchText by mutableStateOf("")
    /**
     * Sent unchanged to both the work list and the library list requests.
     */
    var scope by mutableStateOf("all")
    /**
     * Used only by the bag work list; changed through `selectFeed`, which also empties the current
     * page.
     */
    var feed by mutableStateOf("latest")
        private set
    /** 当前社区资源类型；作品使用 items，部件和 Logo 使用 libraryItems。 */
    var kind by mutableStateOf(AssetKind.BAG)
        private set
    /**
     * Bag works accumulated across pages, with duplicates by id filtered out when pages are
     * appended.
     */
    var items by mutableStateOf<List<CommunityItem>>(emptyList())
        private set
    /**
     * Offset of the next page; null means there is nothing more to fetch, and `load(more = true)`
     * then returns without a request.
     */
    var nextOffset by mutableStateOf<Int?>(null)
        private set
    var libraryItems by mutableStateOf<List<CommunityLibraryItem>>(emptyList())
        private set
    var libraryNextOffset by mutableStateOf<Int?>(null)
        private set
    /**
     * Shared by both loaders, and cleared only by the request whose generation is still current.
     */
    var loading by mutableStateOf(false)
        private set
    /**
     * Serialises user actions: each action returns at once while this is true, so a second tap
     * during a request is ignored rather than queued.
     */
    var busy by mutableStateOf(false)
        private set
    /**
     * Error text for the UI. `notice` holds success text such as report and copy confirmations.
     */
    var message by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    /**
     * Maps a community item id to the project id chosen for its copy. The entry is reused on
     * retries, removed on success and cleared when the account changes.
     */
    private val copyIds = mutableMapOf<UUID, String>()
    /**
     * Bumped by every list request of either kind; a response is applied only if this still equals
     * the value captured when that request started.
     */
    private var generation = 0

    /**
     * Resets paging so works from the old feed are not shown; it starts no load itself.
     */
    fun selectFeed(value: String) {
        if (feed == value) return
        feed = value
        items = emptyList()
        nextOffset = null
        message = null
        notice = null
    }

    /**
     * Resets only the library list; bag works in `items` are left as they are.
     */
    fun selectKind(value: AssetKind) {
        if (kind == value) return
        kind = value
        libraryItems = emptyList()
        libraryNextOffset = null
        message = null
        notice = null
    }

    suspend fun load(more: Boolean = false) {
        if (kind == AssetKind.BAG) loadBags(more) else loadLibrary(more)
    }

    private suspend fun loadBags(more: Boolean) {
        // A first-page load goes ahead even while another load runs and replaces it. A next-page
        // load waits until nothing is loading and a next offset exists.
        if (more && (loading || nextOffset == null)) return
        // Example: request 3 is in flight when a new search starts request 4; when 3 returns, 3 ≠
        // 4, so its page and its error are both dropped.
        generation += 1
        val requestGeneration = generation
        val offset = if (more) nextOffset ?: 0 else 0
        loading = true
        try {
            var credential = identity.credential()
            // On `Unauthorized` the cached install credential is discarded and the request is sent
            // once more with a new one. A second failure goes to the outer catch.
            val page = try {
                client.list(searchText.trim(), scope, feed, offset, credential.installToken)
            } catch (_: CloudSyncFailure.Unauthorized) {
                identity.discard(credential)
                credential = identity.credential()
                client.list(searchText.trim(), scope, feed, offset, credential.installToken)
            }
            // `finally` also skips clearing `loading`, because the newer request now owns it.
            if (generation != requestGeneration) return
            // Appending keeps only unseen ids, e.g. loaded [a, b, c] plus page [c, d] gives [a, b,
            // c, d].
            items = if (more) items + page.items.filter { item -> items.none { it.id == item.id } }
                else page.items
            nextOffset = page.nextOffset
            message = null
        } catch (failure: Exception) {
            if (generation == requestGeneration) {
                // A failed first page empties the list. A failed next page keeps the pages already
                // shown and the old offset, so the same page can be retried.
                if (!more) {
                    items = emptyList()
                    nextOffset = null
                }
                message = CloudSyncModel.message(failure)
            }
        } finally {
            if (generation == requestGeneration) loading = false
        }
    }

    /**
     * Same generation, retry and append rules as `loadBags`, but it sends `kind.apiValue` and no
     * feed.
     */
    private suspend fun loadLibrary(more: Boolean) {
        // Logo/部件发现需要隐式安装身份；登录用户和匿名游客都可浏览只读列表。
        if (more && (loading || libraryNextOffset == null)) return
        generation += 1
        val requestGeneration = generation
        val offset = if (more) libraryNextOffset ?: 0 else 0
        loading = true
        try {
            var credential = identity.credential()
            val loaded = try {
                client.listLibrary(kind.apiValue, searchText.trim(), scope, offset,
                    credential.installToken)
            } catch (_: CloudSyncFailure.Unauthorized) {
                identity.discard(credential)
                credential = identity.credential()
                client.listLibrary(kind.apiValue, searchText.trim(), scope, offset,
                    credential.installToken)
            }
            if (generation != requestGeneration) return
            // Same id de-duplication as the work list when a further page is appended.
            libraryItems = if (more) libraryItems + loaded.items
                .filter { item -> libraryItems.none { it.id == item.id } } else loaded.items
            libraryNextOffset = loaded.nextOffset
            message = null
        } catch (failure: Exception) {
            if (generation == requestGeneration) {
                if (!more) {
                    libraryItems = emptyList()
                    libraryNextOffset = null
                }
                message = CloudSyncModel.message(failure)
            }
        } finally {
            if (generation == requestGeneration) loading = false
        }
    }

    /**
     * Returns the sign-in state and, as a side effect, opens the account sheet when the user is
     * not signed in.
     */
    fun requireLogin(): Boolean = account.isSignedIn.also { signedIn ->
        if (!signedIn) account.showAccount = true
    }

    /**
     * Reacts to a work with target kind "bag"; the local entry changes only after the server call
     * succeeds.
     */
    suspend fun toggleLike(item: CommunityItem) = react(
        targetKind = "bag",
        id = item.id,
        reaction = "like",
        current = item.reactions.liked,
    ) { active ->
        val index = items.indexOfFirst { current -> current.id == item.id }
        // The entry may have left the list while the request ran, for example after a reload;
        // index -1 then leaves the list untouched.
        if (index >= 0) {
            items = items.toMutableList().also { list ->
                list[index] = list[index].copy(social = updated(
                    list[index].reactions, like = active))
            }
        }
    }

    suspend fun toggleFavorite(item: CommunityItem) = react(
        targetKind = "bag",
        id = item.id,
        reaction = "favorite",
        current = item.reactions.favorited,
    ) { active ->
        val index = items.indexOfFirst { current -> current.id == item.id }
        if (index >= 0) {
            items = items.toMutableList().also { list ->
                list[index] = list[index].copy(social = updated(
                    list[index].reactions, favorite = active))
            }
        }
    }

    /**
     * Library reactions use the item's own kind string as the target kind.
     */
    suspend fun toggleLike(item: CommunityLibraryItem) = react(
        targetKind = item.kind,
        id = item.id,
        reaction = "like",
        current = item.reactions.liked,
    ) { active ->
        val index = libraryItems.indexOfFirst { current -> current.id == item.id }
        if (index >= 0) {
            libraryItems = libraryItems.toMutableList().also { list ->
                list[index] = list[index].copy(social = updated(
                    list[index].reactions, like = active))
            }
        }
    }

    suspend fun toggleFavorite(item: CommunityLibraryItem) = react(
        targetKind = item.kind,
        id = item.id,
        reaction = "favorite",
        current = item.reactions.favorited,
    ) { active ->
        val index = libraryItems.indexOfFirst { current -> current.id == item.id }
        if (index >= 0) {
            libraryItems = libraryItems.toMutableList().also { list ->
                list[index] = list[index].copy(social = updated(
                    list[index].reactions, favorite = active))
            }
        }
    }

    /**
     * Sends the opposite of `current`, then flips the follow flag on every entry by that author.
     */
    suspend fun toggleFollow(authorId: UUID, current: Boolean) {
        if (busy || !requireLogin()) return
        busy = true
        try {
            val accessToken = account.accessToken()
            client.follow(authorId, !current, accessToken)
            items = items.map { item ->
                if (item.authorId == authorId) item.copy(following = !current) else item
            }
            // 同一作者可能同时出现在作品和资源列表中，两处都要更新关注状态。
            libraryItems = libraryItems.map { item ->
                if (item.authorId == authorId) item.copy(following = !current) else item
            }
            message = null
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
        } finally {
            busy = false
        }
    }

    /**
     * Returns true only after the server accepts the report; refusal because of `busy` or sign-in
     * also returns false.
     */
    suspend fun report(targetKind: String, id: UUID, reason: String): Boolean {
        if (busy || !requireLogin()) return false
        busy = true
        return try {
            val accessToken = account.accessToken()
            client.report(targetKind, id, reason, accessToken)
            notice = "已收到举报，我们会尽快处理"
            message = null
            true
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
            false
        } finally {
            busy = false
        }
    }

    /**
     * The new state is always `!current`. `apply` runs only after `client.react` succeeds, so a
     * failure leaves the lists unchanged and only sets `message`.
     */
    private suspend fun react(
        targetKind: String,
        id: UUID,
        reaction: String,
        current: Boolean,
        apply: (Boolean) -> Unit,
    ) {
        // 作品、部件和 Logo 的点赞/收藏共用这一处登录检查。
        if (busy || !requireLogin()) return
        busy = true
        try {
            val accessToken = account.accessToken()
            client.react(targetKind, id, reaction, !current, accessToken)
            apply(!current)
            message = null
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
        } finally {
            busy = false
        }
    }

    /** 在本机更新点赞/收藏状态与计数；计数不低于 0。 */
    private fun updated(social: CommunitySocial, like: Boolean? = null, favorite: Boolean? = null): CommunitySocial {
        var result = social
        // Each requested flag moves its count by one, floored at zero, e.g. likeCount 0 with
        // `liked` still true, toggled off, gives max(0, -1) = 0.
        like?.let { active ->
            result = result.copy(
                likeCount = maxOf(0, result.likeCount + if (active) 1 else -1),
                liked = active,
            )
        }
        favorite?.let { active ->
            result = result.copy(
                favoriteCount = maxOf(0, result.favoriteCount + if (active) 1 else -1),
                favorited = active,
            )
        }
        return result
    }

    /**
     * Returns true once the server has accepted the publication.
     */
    suspend fun publish(
        projectId: String,
        authorName: String,
        name: String,
        cover: ProjectCover? = null,
    ): Boolean {
        if (busy || !requireLogin()) return false
        busy = true
        message = null
        try {
            // 发布前先同步项目，确保服务端已有当前版本。
            sync.syncNow()
            // The project's state after `syncNow` decides the path. If it is `Synced`, a present,
            // non-stale cover is uploaded under its content hash; a stale or absent cover
            // publishes with no cover hash. A conflict or any other state returns false, and
            // `finally` still clears `busy`.
            val coverHashForPublish = when (sync.stateFor(projectId)) {
                is CloudSyncModel.ProjectStateMark.Synced -> if (cover != null && !cover.stale) {
                    // Reads the whole cover file into memory; a read error falls into the catch
                    // below and becomes `message`.
                    val bytes = File(cover.path).readBytes()
                    cloud.uploadAsset(cover.contentHash, bytes, account.accessToken())
                    cover.contentHash
                } else null
                is CloudSyncModel.ProjectStateMark.Conflict -> {
                    message = "请先处理项目同步冲突"
                    return false
                }
                else -> {
                    message = sync.lastError ?: "项目尚未同步，请重试"
                    return false
                }
            }
            val accessToken = account.accessToken()
            client.publish(projectId, authorName.trim(), name.trim(), coverHashForPublish,
                accessToken)
            // Reloads the first page of whichever list `kind` currently selects.
            load()
            return true
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
            return false
        } finally {
            busy = false
        }
    }

    /**
     * Returns the new local project id, or null on refusal or failure.
     */
    suspend fun copy(item: CommunityItem): String? {
        if (busy || !requireLogin()) return null
        busy = true
        message = null
        try {
            // 同一条目的复制重试沿用同一目标项目 ID，直到复制成功。
            val target = copyIds[item.id] ?: newCopyProjectId().also {
                copyIds[item.id] = it
            }
            // The server copies into `target` before the copy is downloaded locally by
            // `sync.restore`.
            val accessToken = account.accessToken()
            client.copy(item.id, target, accessToken)
            sync.restore(target)
            // If the download did not reach `Synced`, the `copyIds` entry stays, so a retry asks
            // for a copy into the same project id again.
            if (sync.stateFor(target) !is CloudSyncModel.ProjectStateMark.Synced) {
                message = sync.lastError ?: "副本下载失败，请重试"
                return null
            }
            copyIds.remove(item.id)
            return target
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
            return null
        } finally {
            busy = false
        }
    }

    /**
     * Removes the work from the local list only after the server confirms the withdrawal.
     */
    suspend fun withdraw(item: CommunityItem) {
        if (busy || !requireLogin()) return
        busy = true
        try {
            val accessToken = account.accessToken()
            client.withdraw(item.id, accessToken)
            items = items.filterNot { it.id == item.id }
            message = null
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
        } finally {
            busy = false
        }
    }

    /** 发布前先上传参考图和预览图，再调用发布。 */
    suspend fun publishPart(part: PersonalPart, authorName: String, name: String): Boolean {
        if (busy || !requireLogin()) return false
        busy = true
        message = null
        notice = null
        try {
            val accessToken = account.accessToken()
            // The payload always carries the serialised variant; `referenceSha256` is added only
            // when the part has reference bytes.
            val payload = mutableMapOf<String, JSONValue>(
                "variant" to JSONValue.from(part.variant, PartVariant.serializer()),
            )
            // The reference image is uploaded under its SHA-256 before publishing, so the payload
            // names an asset that already exists on the server.
            part.referenceBytes()?.let { bytes ->
                val digest = LogoLibrary.sha256(bytes)
                cloud.uploadAsset(digest, bytes, accessToken)
                payload["referenceSha256"] = JSONValue.Str(digest)
            }
            // May throw `TooLarge`; the catch turns that into `message`, and nothing has been
            // published at that point.
            val preview = previewJPEG(part)
            val previewHash = LogoLibrary.sha256(preview)
            cloud.uploadAsset(previewHash, preview, accessToken)
            // The variant key serves as the published item's source id, with kind "part".
            client.publishLibrary("part", part.variant.key, authorName.trim(),
                name.trim(), JSONValue.Obj(payload), previewHash, accessToken)
            load()
            return true
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
            return false
        } finally {
            busy = false
        }
    }

    /**
     * Order is fixed: upload the PNG, build and upload the thumbnail, then publish. A missing PNG
     * or an undecodable thumbnail stops with `AssetsMissing` before publishing.
     */
    suspend fun publishLogo(logo: LogoAsset, authorName: String, name: String): Boolean {
        if (busy || !requireLogin()) return false
        busy = true
        message = null
        notice = null
        try {
            val png = logos.png(logo) ?: throw CloudSyncFailure.AssetsMissing
            val accessToken = account.accessToken()
            cloud.uploadAsset(logo.pngSha256, png, accessToken)
            // JPEG 不能保留透明通道，预览改用 PNG 缩略图。
            val preview = logoThumbnail(png) ?: throw CloudSyncFailure.AssetsMissing
            val previewHash = LogoLibrary.sha256(preview)
            cloud.uploadAsset(previewHash, preview, accessToken)
            val payload = mutableMapOf<String, JSONValue>(
                "pngSha256" to JSONValue.Str(logo.pngSha256),
                "origin" to JSONValue.Str(logo.origin),
            )
            // Composition is optional and is sent only when the logo has one.
            logo.composition?.let {
                payload["composition"] = JSONValue.from(it, LogoComposition.serializer())
            }
            client.publishLibrary("logo", logo.id, authorName.trim(), name.trim(),
                JSONValue.Obj(payload), previewHash, accessToken)
            load()
            return true
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
            return false
        } finally {
            busy = false
        }
    }

    /**
     * Returns true once the item is saved locally. The server copy call supplies the name; asset
     * bytes are fetched with the install token, not the access token.
     */
    suspend fun copyLibrary(item: CommunityLibraryItem): Boolean {
        if (busy || !requireLogin()) return false
        busy = true
        message = null
        notice = null
        try {
            val accessToken = account.accessToken()
            val copyDetail = client.copyLibrary(item.id, accessToken)
            val assetToken = identity.credential().installToken
            val immutableKind = item.kind
            // Only "part" and "logo" save anything locally.
            when (immutableKind) {
                "part" -> {
                    // A missing or undecodable variant becomes a `Server` error, so no part is
                    // saved.
                    val variant = runCatching {
                        item.payload["variant"]?.decode(PartVariant.serializer())
                    }.getOrNull() ?: throw CloudSyncFailure.Server("部件数据无效")
                    // Null when the payload has no reference hash; the part is then saved without
                    // a reference image.
                    val original = item.payload["referenceSha256"]?.stringValue
                        ?.let { sha ->
                            client.libraryAsset(item.id, sha, assetToken)
                        }
                    // A fresh lowercase key with the "diy." prefix keeps the copy apart from the
                    // published variant's key.
                    val key = "diy." + UUID.randomUUID().toString().lowercase()
                    parts.saveCommunityCopy(
                        variant.copy(key = key, title = copyDetail.name),
                        original,
                        item.id,
                    )
                    notice = "已添加到我的部件"
                }
                "logo" -> {
                    val sha = item.payload["pngSha256"]?.stringValue
                        ?: throw CloudSyncFailure.Server("Logo 数据无效")
                    val png = client.libraryAsset(item.id, sha, assetToken)
                    // A bad composition is tolerated and saved as null, unlike a bad variant.
                    val composition = runCatching {
                        item.payload["composition"]?.decode(LogoComposition.serializer())
                    }.getOrNull()
                    logos.save(copyDetail.name, png, composition,
                        "community", publicationId = item.id)
                    notice = "已添加到我的 Logo"
                }
            }
            // Raises the shown copy count by one locally instead of reloading.
            val index = libraryItems.indexOfFirst { current -> current.id == item.id }
            if (index >= 0) {
                libraryItems = libraryItems.toMutableList().also { list ->
                    list[index] = list[index].copy(copyCount = list[index].copyCount + 1)
                }
            }
            return true
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
            return false
        } finally {
            busy = false
        }
    }

    /**
     * Removes the library item from the local list only after the server confirms the withdrawal.
     */
    suspend fun withdrawLibrary(item: CommunityLibraryItem) {
        if (busy || !requireLogin()) return
        busy = true
        try {
            val accessToken = account.accessToken()
            client.withdrawLibrary(item.id, accessToken)
            libraryItems = libraryItems.filterNot { it.id == item.id }
            message = null
        } catch (failure: Exception) {
            message = CloudSyncModel.message(failure)
        } finally {
            busy = false
        }
    }

    /**
     * Needs neither sign-in nor `busy`, and any failure yields null without touching `message`, so
     * many previews can load side by side.
     */
    suspend fun libraryPreview(item: CommunityLibraryItem): ByteArray? {
        val credential = runCatching { identity.credential() }.getOrNull() ?: return null
        return runCatching { client.libraryPreview(item.id, credential.installToken) }.getOrNull()
    }

    /** 预览优先直接使用不超过 512 KB 的参考图，否则按递减质量压缩为 JPEG。 */
    @Throws(CloudSyncFailure.TooLarge::class)
    fun previewJPEG(part: PersonalPart): ByteArray {
        // A reference image of at most 512 KB is returned as it is, in whatever format it is
        // stored.
        part.referenceBytes()?.takeIf { it.size <= 512 * 1024 }?.let { return it }
        val image = part.variant.image()
        // Tries lower qualities until the result fits, e.g. 85 gives 700 KB and 70 gives 450 KB,
        // so the 70 result is returned. If 50 still does not fit, it throws.
        for (quality in listOf(85, 70, 50)) {
            val output = ByteArrayOutputStream()
            if (image.compress(Bitmap.CompressFormat.JPEG, quality, output) &&
                output.size() <= 512 * 1024
            ) return output.toByteArray()
        }
        throw CloudSyncFailure.TooLarge
    }

    /** 透明 Logo 的缩略图使用 PNG，最长边不超过 256 像素。 */
    fun logoThumbnail(png: ByteArray): ByteArray? {
        // Returns null when the bytes cannot be decoded as an image.
        val source = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return null
        // Example: 1024×512 gives scale 256/1024 = 0.25, so 256×128; 200×100 gives min(1, 1.28) =
        // 1, so no scaling. Each side is at least 1 pixel.
        val scale = minOf(1f, 256f / maxOf(source.width, source.height))
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true,
        ) else source
        val output = ByteArrayOutputStream()
        // PNG is lossless and keeps transparency; Android ignores the quality argument for PNG.
        return if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) output.toByteArray() else null
    }

    /**
     * Copy targets, works and library lists belong to the previous account and are dropped. Reaction and
     * follow states in them were per user.
     */
    fun accountChanged() {
        // Only clears state; the caller must call `load()` again for the new account.
        copyIds.clear()
        message = null
        notice = null
        items = emptyList()
        nextOffset = null
        libraryItems = emptyList()
        libraryNextOffset = null
    }

    /**
     * Skips the network when the work has no cover. Like `libraryPreview`, any failure yields
     * null.
     */
    suspend fun cover(item: CommunityItem): ByteArray? {
        if (!item.hasCover) return null
        val credential = runCatching { identity.credential() }.getOrNull() ?: return null
        return runCatching { client.cover(item.id, credential.installToken) }.getOrNull()
    }

    companion object {
        /**
         * The id is "prj_" plus the first 26 of the UUID's 32 hex digits, 30 characters in all.
         */
        fun newCopyProjectId(): String =
            "prj_" + UUID.randomUUID().toString().replace("-", "").take(26)
    }
}
