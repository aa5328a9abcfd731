/*
 * Holds Compose-observable state for browsing, installing and removing official content. Catalogs
 * are fetched per tab through the client, and installed status comes from the engine. Each load is
 * stamped with a generation counter, so only the newest request writes catalog, failure and
 * loading. Install downloads a manifest and its assets and checks them against the summary's
 * SHA-256 digests. It writes the assets to a staging directory in the file store, hands that
 * directory to the engine, then rereads installed status. The supported format also comes from
 * engine status and is sent with every catalog query.
 */
package xin.dwy520ryj.bagdesign.content

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.designintent.DesignIntentFailure
import xin.dwy520ryj.bagdesign.sync.SyncFileStore

class OfficialContentModel(
    private val engine: OfficialContentEngine,
    private val client: OfficialContentServicing,
    private val files: SyncFileStore,
) {
    /**
     * type is both the catalog query key and the value installedOnly matches against
     * InstalledContent.type.
     */
    enum class Tab(val type: String, val title: String) {
        TEMPLATES("bag-template", "包型"),
        MATERIALS("material-pack", "配色"),
        COMPONENTS("component-pack", "部件"),
        PRESENTATION("presentation-preset", "展示"),
    }

    sealed class ItemState {
        data object Available : ItemState()
        data object Locked : ItemState()
        data object Installing : ItemState()
        data object Installed : ItemState()
        /**
         * 已安装但有可更新版本。
         */
        data class Updatable(val installed: String) : ItemState()
    }

    var tab: Tab by mutableStateOf(Tab.TEMPLATES)
    var category: String? by mutableStateOf(null)
    var searchText: String by mutableStateOf("")
    var catalog: ContentCatalog? by mutableStateOf(null)
        private set
    var installed: List<InstalledContent> by mutableStateOf(emptyList())
        private set
    var loading: Boolean by mutableStateOf(false)
        private set
    var failure: String? by mutableStateOf(null)
        private set
    /**
     * Error text keyed by contentId, added when install or remove fails and dropped when that
     * item's install is retried.
     */
    var itemFailures: Map<String, String> by mutableStateOf(emptyMap())
        private set
    /**
     * contentIds whose install is running; it blocks a second concurrent install of the same item
     * and makes stateFor report Installing.
     */
    var installing: Set<String> by mutableStateOf(emptySet())
        private set

    var onUseTemplate: (String, String) -> Unit = { _, _ -> }
    /**
     * Defaults to false, so member-entitled items stay Locked until a caller replaces it.
     */
    var memberUnlocked: () -> Boolean = { false }

    /**
     * Raised by every load; a load whose captured number no longer matches has been overtaken and
     * must not write state.
     */
    private var loadGeneration = 0
    /**
     * Asset bytes keyed by their SHA-256, filled by install and thumbnail; nothing here removes
     * entries.
     */
    private val thumbnails = mutableMapOf<String, ByteArray>()
    /**
     * Starts at 1 and is replaced by the engine's reported format, floored at 1.
     */
    private var supportedFormat = 1

    val items: List<ContentSummary>
        get() = catalog?.items ?: emptyList()

    /**
     * Latest installed items of the current tab that the catalog does not list, such as content
     * outside the current search.
     */
    val installedOnly: List<InstalledContent>
        get() {
            val catalogIds = items.map { it.contentId }.toSet()
            return installed.filter { it.latest && it.type == tab.type && it.contentId !in catalogIds }
        }

    suspend fun load() {
        // Example: two quick tab switches start loads 1 and 2. When load 1's fetch returns, 1 !=
        // 2, so it exits without touching state, and its finally leaves loading for load 2 to
        // clear.
        val generation = ++loadGeneration
        loading = true
        try {
            refreshInstalled()
            val fetched = client.catalog(
                ContentQuery(
                    tab.type,
                    category,
                    searchText.trim(),
                    supportedFormat,
                ),
            )
            if (generation != loadGeneration) return
            catalog = fetched
            failure = null
            val selected = category
            // A category the new catalog no longer offers is cleared, but no second load is
            // started.
            if (selected != null && fetched.categories.none { it.key == selected }) {
                category = null
            }
        } catch (exception: Exception) {
            if (generation != loadGeneration) return
            catalog = null
            // Only the two known failure types keep their own message; anything else is shown as a
            // network failure.
            failure = when (exception) {
                is OfficialContentFailure -> exception.displayMessage
                is DesignIntentFailure -> exception.displayMessage
                else -> OfficialContentFailure.Network.displayMessage
            }
        } finally {
            if (generation == loadGeneration) {
                loading = false
            }
        }
    }

    suspend fun select(tab: Tab) {
        // Reselecting the current tab neither resets the category nor reloads.
        if (tab == this.tab) return
        this.tab = tab
        category = null
        load()
    }

    suspend fun selectCategory(category: String?) {
        this.category = category
        load()
    }

    /**
     * Precedence is: installing, then not installed (Available or Locked), then Locked, then
     * version. Example: installed 1.0 and catalog 1.2, unlocked, gives Updatable("1.0").
     */
    fun stateFor(item: ContentSummary): ItemState {
        if (item.contentId in installing) return ItemState.Installing
        val unlocked = unlocked(item)
        val current = latestInstalled(item.contentId) ?: return if (unlocked) {
            ItemState.Available
        } else {
            ItemState.Locked
        }
        if (!unlocked) return ItemState.Locked
        if (VersionOrder.less(current.version, item.version)) {
            return ItemState.Updatable(current.version)
        }
        return ItemState.Installed
    }

    fun unlocked(item: ContentSummary): Boolean =
        item.isFree || (item.entitlement == "member" && memberUnlocked())

    fun latestInstalled(contentId: String): InstalledContent? =
        installed.firstOrNull { it.contentId == contentId && it.latest }

    suspend fun install(item: ContentSummary) {
        // A locked or already-installing item returns without recording any failure.
        if (!unlocked(item) || item.contentId in installing) return
        installing = installing + item.contentId
        itemFailures = itemFailures - item.contentId
        // Staging is per content id and version, so different versions never share a directory.
        val staging = "$stagingRoot/${item.contentId}-${item.version}"
        try {
            val manifest = client.manifest(item.contentId, item.version)
            // The raw manifest bytes must hash to the catalog digest before they are parsed.
            if (ContentDigest.sha256(manifest) != item.digest) {
                throw OfficialContentFailure.Integrity
            }
            val manifestText = manifest.decodeToString()
            val assets = BridgeCoding.json.decodeFromString(
                ContentManifestAssets.serializer(),
                manifestText,
            )
            // A manifest describing a different id or version is rejected even if its digest
            // matched.
            if (assets.contentId != item.contentId || assets.version != item.version) {
                throw OfficialContentFailure.Integrity
            }
            for (asset in assets.assets) {
                val bytes = client.asset(asset.sha256)
                // Each asset is fetched by its hash, and both its length and its hash must match
                // the manifest entry.
                if (bytes.size.toLong() != asset.sizeBytes || ContentDigest.sha256(bytes) != asset.sha256) {
                    throw OfficialContentFailure.Integrity
                }
                files.write("$staging/${asset.sha256}", bytes)
                thumbnails[asset.sha256] = bytes
            }
            engine.install(manifestText, item.digest, staging)
            refreshInstalled()
        } catch (exception: Exception) {
            // Failures are stored per item and not rethrown, so callers see them only through
            // itemFailures.
            itemFailures = itemFailures + (item.contentId to message(exception))
        } finally {
            // Runs on success and failure alike, so the item never stays stuck in Installing.
            installing = installing - item.contentId
        }
    }

    /**
     * Only updates content that is already installed, unlocked, in a supported format and strictly
     * older; bundled items not yet installed are skipped.
     */
    suspend fun applyBundledUpdates() {
        refreshInstalled()
        for (item in client.bundledItems) {
            if (item.format > supportedFormat || !unlocked(item)) continue
            val current = latestInstalled(item.contentId) ?: continue
            if (!VersionOrder.less(current.version, item.version)) continue
            install(item)
        }
    }

    suspend fun remove(contentId: String) {
        try {
            engine.remove(contentId)
            refreshInstalled()
        } catch (exception: Exception) {
            itemFailures = itemFailures + (contentId to message(exception))
        }
    }

    fun use(contentId: String, title: String) {
        onUseTemplate("content:$contentId", title)
    }

    /**
     * Lookup order is the installed thumbnail file, then the digest cache, then a download that is
     * cached only if its hash matches.
     */
    suspend fun thumbnail(sha256: String?, contentId: String): ByteArray? {
        latestInstalled(contentId)?.assets?.get("thumbnail")?.let { path ->
            runCatching { files.read(path) }.getOrNull()?.let { return it }
        }
        val digest = sha256 ?: return null
        thumbnails[digest]?.let { return it }
        val bytes = runCatching { client.asset(digest) }.getOrNull() ?: return null
        if (ContentDigest.sha256(bytes) != digest) return null
        thumbnails[digest] = bytes
        return bytes
    }

    private suspend fun refreshInstalled() {
        // If the status call fails, the previous installed list and format are kept.
        val state = runCatching { engine.status() }.getOrNull() ?: return
        installed = state.installed
        supportedFormat = maxOf(1, state.format)
    }

    companion object {
        const val stagingRoot = "bagdesign/content/staging"

        /**
         * A BridgeError whose message starts with "content.incompatible" gets the app-version
         * message; every other unknown error gets the generic install-failed text.
         */
        fun message(error: Throwable): String = when (error) {
            is OfficialContentFailure -> error.displayMessage
            is DesignIntentFailure -> error.displayMessage
            is BridgeError -> if (error.message.startsWith("content.incompatible")) {
                "当前版本的应用无法使用这项内容"
            } else {
                "安装失败"
            }
            else -> "安装失败"
        }
    }
}
