package xin.dwy520ryj.bagdesign.content

/**
 * Catalog, manifests and assets of official content; bundledItems are the ones shipped under
 * assets/official.
 */
interface OfficialContentServicing {
    val bundledItems: List<ContentSummary>

    suspend fun catalog(query: ContentQuery): ContentCatalog

    suspend fun manifest(contentId: String, version: String): ByteArray

    suspend fun asset(sha256: String): ByteArray
}
