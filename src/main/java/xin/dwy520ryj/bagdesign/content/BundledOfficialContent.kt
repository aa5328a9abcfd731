/*
 * Scans bundled asset folders two levels below "official", parses each manifest.json and keeps
 * only manifests whose content id starts with "template.scene-". All scanning happens once, in
 * init. After that, summaries and manifest bytes are served from memory, while asset bytes are
 * read from storage on each request. The listing and opening functions are injected, and the
 * AssetManager constructor only adapts them.
 */
package xin.dwy520ryj.bagdesign.content

import android.content.res.AssetManager
import java.io.InputStream
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding

/** Official scene templates bundled under assets/official; only the newest version of each content id is listed. */
class BundledOfficialContent(private val listing: (String) -> Array<String>?,
    private val open: (String) -> InputStream) {
    /**
     * Keyed by "id@version", so every scanned version stays fetchable even though items keeps only
     * the newest.
     */
    val items: List<ContentSummary>; private val manifests = LinkedHashMap<String, ByteArray>()
    /**
     * Keyed by sha256; if two manifests declare the same hash, the later-scanned path wins.
     */
    private val assetPaths = LinkedHashMap<String, String>()
    constructor(assets: AssetManager) : this({ assets.list(it) }, { assets.open(it) })
    private fun list(path: String) = listing(path)?.toList().orEmpty()
    private fun read(path: String) = open(path).use { it.readBytes() }
    init { val summaries = ArrayList<ContentSummary>(); list("official").forEach { type ->
        list("official/$type").forEach { item -> val base = "official/$type/$item"
            // Unreadable or undecodable manifests are skipped silently, as are ids outside the
            // scene-template prefix.
            val bytes = runCatching { read("$base/manifest.json") }.getOrNull() ?: return@forEach
            val manifest = runCatching { BridgeCoding.json.decodeFromString(Manifest.serializer(), bytes.decodeToString()) }.getOrElse { return@forEach }
            if (!manifest.contentId.startsWith("template.scene-")) return@forEach
            manifests["${manifest.contentId}@${manifest.version}"] = bytes
            manifest.assets.forEach { assetPaths[it.sha256] = "$base/${it.path}" }
            val cover = manifest.assets.firstOrNull { it.role == "thumbnail" }
            // Size adds the raw manifest byte length to the declared asset sizes, e.g. 300 + 1000
            // = 1300; the digest covers the raw manifest bytes.
            summaries += ContentSummary(manifest.contentId, manifest.type, manifest.title, manifest.summary,
                manifest.category, manifest.tags, manifest.entitlement, 0, manifest.version, manifest.format,
                ContentDigest.sha256(bytes), bytes.size.toLong() + manifest.assets.sumOf { it.sizeBytes },
                cover?.sha256) } }
        // reduce replaces best only when VersionOrder.less says it is older, so among equal
        // versions the first scanned stays.
        items = summaries.groupBy { it.contentId }.values
            .map { versions -> versions.reduce { best, item -> if (VersionOrder.less(best.version, item.version)) item else best } }
            .sortedBy { it.contentId } }
    /**
     * Blank or null text matches everything; otherwise the trimmed text is a case-insensitive
     * substring test, so "cafe" matches tag "Cafe-Night".
     */
    fun matching(query: ContentQuery): List<ContentSummary> = items.filter { item ->
        item.format <= query.format && (query.type == null || query.type == item.type) &&
            (query.category == null || query.category == item.category) &&
            (query.text?.trim().orEmpty().isEmpty() ||
                (listOf(item.title, item.contentId) + item.tags).any { it.contains(query.text!!.trim(), true) }) }
    /**
     * Returns null when the hash is unknown or the read fails.
     */
    fun asset(sha256: String) = assetPaths[sha256]?.let { path -> runCatching { read(path) }.getOrNull() }
    fun manifest(id: String, version: String) = manifests["$id@$version"]
    @Serializable private data class Manifest(val format: Int, val contentId: String, val type: String,
        val version: String, val title: String, val summary: String, val category: String, val tags: List<String> = emptyList(),
        val entitlement: String, val assets: List<Asset> = emptyList()) {
        @Serializable data class Asset(val path: String, val sha256: String, val sizeBytes: Long, val role: String = "")
    }
}
