/*
 * Serves official content catalogs, manifests and assets by combining content bundled in the app's
 * assets with a remote API. A catalog request fetches the server listing and merges the bundled
 * matches into it. Manifests and assets are read from the bundle first and fetched from the
 * network only when the bundle has none. Every network read goes through one GET helper that
 * attaches an install token and maps transport errors.
 */
package xin.dwy520ryj.bagdesign.content

import android.content.Context
import java.net.URLEncoder
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiResponse
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider

class OfficialContentClient(
    environment: AppEnvironment,
    private val identity: InstallIdentityProvider,
    context: Context,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
    private val bundled: BundledOfficialContent = BundledOfficialContent(context.assets)
) : OfficialContentServicing {

    override val bundledItems: List<ContentSummary> get() = bundled.items

    override suspend fun catalog(query: ContentQuery): ContentCatalog {
        // Bundled matches are read before the network call so the catch below can decide whether a
        // failure can be recovered from.
        val bundledItems = bundled.matching(query)
        // Falls back to an empty remote catalog only when bundled items can fill it.
        val remote = try {
            val parameters = buildList {
                add("format" to query.format.toString())
                query.type?.let { add("type" to it) }
                query.category?.let { add("category" to it) }
                // A null or empty search text adds no q parameter, while format is always sent.
                query.text?.takeIf { it.isNotEmpty() }?.let { add("q" to it) }
            }
            // The timeout passed here is 20, against 30 for manifests and 120 for assets.
            val data = get("v1/content/catalog", parameters, 20)
            runCatching { BridgeCoding.json.decodeFromString(ContentCatalog.serializer(), data.decodeToString()) }
                .getOrElse { throw OfficialContentFailure.Server("") }
        } catch (error: Exception) {
            if (bundledItems.isEmpty()) throw error
            // Mutable lists are needed because the merge below replaces, inserts and appends in
            // place.
            ContentCatalog(query.format, ArrayList(), ArrayList())
        }
        // Bundled items the server does not list are put in front of the remote ones.
        val missing = bundledItems.filter { item -> remote.items.none { it.contentId == item.contentId } }
        for (index in remote.items.indices) {
            val item = remote.items[index]
            // When VersionOrder.less ranks the server version below the bundled one, the bundled
            // summary replaces the server's entry but keeps the server's recommendedRank.
            val newer = bundledItems.firstOrNull { it.contentId == item.contentId && VersionOrder.less(item.version, it.version) }
            if (newer != null) remote.items[index] = newer.copy(recommendedRank = item.recommendedRank)
        }
        remote.items.addAll(0, missing)
        // The counts of prepended items are added to matching categories, and unknown categories
        // are appended with a fixed label.
        missing.groupBy { it.category }.forEach { (key, values) ->
            val index = remote.categories.indexOfFirst { it.key == key }
            if (index >= 0) remote.categories[index].count += values.size
            else remote.categories.add(ContentCategory(key, "常见包型", values.size))
        }
        return remote
    }

    /**
     * Only a null result from the bundle triggers a network fetch.
     */
    override suspend fun manifest(contentId: String, version: String): ByteArray =
        bundled.manifest(contentId, version) ?: get("v1/content/items/$contentId/versions/$version/manifest", emptyList(), 30)

    override suspend fun asset(sha256: String): ByteArray =
        bundled.asset(sha256) ?: get("v1/content/assets/$sha256", emptyList(), 120)

    private suspend fun get(path: String, query: List<Pair<String, String>>, timeout: Long): ByteArray {
        suspend fun request(token: String): ApiResponse {
            // Values are URL-encoded as UTF-8, while keys are inserted unchanged.
            val suffix = if (query.isEmpty()) "" else query.joinToString("&", "?") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
            // Transport errors become Timeout or Network failures, and other exceptions pass
            // through.
            return try { api.sendRaw(path + suffix, "GET", token, null, null, emptyMap(), timeout) }
            catch (error: ApiTransport) { throw if (error.timeout) OfficialContentFailure.Timeout else OfficialContentFailure.Network }
        }
        val credential = identity.credential()
        val first = request(credential.installToken)
        // Any status other than 401 goes through OfficialContentFailure.check before its body is
        // returned.
        if (first.statusCode != 401) {
            OfficialContentFailure.check(first.statusCode, first.data)
            return first.data
        }
        // Rejected credential: drop it and retry once with a fresh one.
        identity.discard(credential)
        // A second 401 is not retried; it reaches check like any other status.
        val second = request(identity.credential().installToken)
        OfficialContentFailure.check(second.statusCode, second.data)
        return second.data
    }
}
