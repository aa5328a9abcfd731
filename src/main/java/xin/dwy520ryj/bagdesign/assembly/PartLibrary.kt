/*
 * Holds the official part catalogue, loaded from a bundled JSON asset, and a file-backed list of
 * up to MAX_PARTS personal parts, which it validates, stores and syncs with a cloud copy. If
 * loading fails in init, the library is marked unreadable and every later write or upload throws,
 * so the file on disk is never overwritten. Each change builds a new list, checks the count cap,
 * then goes through persist, which writes the file before replacing the observable personal state.
 * Local saves mark parts dirty, markSynced records the cloud revision, and uploadFields packages
 * the variants and their images.
 */
package xin.dwy520ryj.bagdesign.assembly

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/** Shared runtime part library: official variants plus at most 100 personal DIY parts. */
class PartLibrary private constructor(private val file: File, private val resourceLoader: (String) -> JSONValue) {

    /**
     * Called after save and delete only; upsertFromCloud, markSynced, resetCloudState and
     * removeLocal do not call it.
     */
    var onChange: (() -> Unit)? = null
    /**
     * Receives the key only when the deleted part had a cloudRevision, so parts that were never
     * synced raise no cloud deletion.
     */
    var onDeleted: ((String) -> Unit)? = null

    var official: List<PartVariant> = emptyList()
        private set
    /**
     * Compose state that is always replaced as a whole list in persist, so the reassignment is
     * what observers see.
     */
    var personal by mutableStateOf<List<PersonalPart>>(emptyList())
        private set
    /**
     * Set only in init and never cleared, so a broken file or catalogue blocks all writes for this
     * instance's lifetime.
     */
    private var unreadable = false
    var lastError: String? = null
        private set

    init {
        try {
            // When "types" is not an array, official stays empty and the check below throws.
            val types = resourceLoader("part-types")["types"]
            if (types is JSONValue.Arr) {
                official = types.value.map { it.decode(PartVariant.serializer()) }
            }
            if (official.isEmpty()) throw PartLibraryFailure("官方部件目录无法读取")
            if (file.exists()) {
                val loaded = BridgeCoding.json.decodeFromString<List<PersonalPart>>(file.readText())
                // The whole file is rejected if it has more than MAX_PARTS entries, duplicate
                // keys, or any entry failing the checks below; no partial load is kept.
                if (loaded.size > MAX_PARTS || loaded.map { it.variant.key }.toSet().size != loaded.size ||
                        loaded.any { part ->
                            part.variant.validate()
                            // The validate() result is not part of the condition; any exception it
                            // throws is caught below like the rest. Keys must match the pattern:
                            // "diy.bag-1" passes, while "diy.Bag" and "diy." fail.
                            !part.variant.key.matches(Regex("^diy\\.[a-z0-9][a-z0-9.-]{0,110}\$")) ||
                                official.none { it.part == part.variant.part && it.featureKey == part.variant.featureKey } ||
                                (part.referenceBytes()?.size ?: 0) > MAX_REFERENCE }) throw PartLibraryFailure("个人部件资料无效")
                personal = loaded
            }
        } catch (exception: Exception) {
            // Every failure ends here, including a missing official catalogue, so personal stays
            // empty.
            unreadable = true
            lastError = "部件库无法读取：${exception.message ?: exception}"
        }
    }

    /**
     * Official variants come first, then personal ones; uploadFields walks them in this order.
     */
    val candidates: List<PartVariant> get() = official + personal.map { it.variant }
    /**
     * Returns an empty array if encoding fails.
     */
    val signature: ByteArray get() = runCatching {
        BridgeCoding.encodeToString(ListSerializer(PersonalPart.serializer()), personal).encodeToByteArray()
    }.getOrDefault(ByteArray(0))

    fun save(variant: PartVariant, referenceJPEG: ByteArray?): PartVariant =
        save(variant, referenceJPEG, origin = "diy", publicationId = null)

    fun saveCommunityCopy(variant: PartVariant, referenceJPEG: ByteArray?, publicationId: UUID?): PartVariant =
        save(variant, referenceJPEG, origin = "community", publicationId = publicationId)

    private fun save(variant: PartVariant, referenceJPEG: ByteArray?, origin: String, publicationId: UUID?): PartVariant {
        if (unreadable) throw PartLibraryFailure(lastError ?: "部件库无法读取")
        // The title is trimmed before validation, so whitespace-only differences never reach the
        // stored variant.
        var normalized = variant.copy(title = variant.title.trim())
        normalized.validate()
        if (official.none { it.part == normalized.part && it.featureKey == normalized.featureKey }) {
            throw PartLibraryFailure("部件类型与结构不匹配")
        }
        // A JPEG starts with the 0xFF 0xD8 start-of-image marker.
        if (referenceJPEG != null && (referenceJPEG.size > MAX_REFERENCE || referenceJPEG.size < 2 ||
                referenceJPEG[0] != 0xFF.toByte() || referenceJPEG[1] != 0xD8.toByte())) {
            throw PartLibraryFailure("参考照片需为 JPEG，且不超过 256 KB")
        }
        // A key without the "diy." prefix, such as an official one, is replaced with a new random
        // one, so saving an edited official variant always adds a personal part instead of
        // overwriting.
        if (!normalized.key.startsWith("diy.")) {
            normalized = normalized.copy(key = "diy.${UUID.randomUUID().toString().lowercase()}")
        }
        normalized = normalized.copy(source = "diy")
        val parts = personal.toMutableList()
        // A matching entry keeps its cloudRevision, origin and publicationId; only new parts take
        // the origin and publicationId passed in. dirty = true queues the part for upload.
        val index = parts.indexOfFirst { it.variant.key == normalized.key }
        val part = PersonalPart(
            normalized,
            referenceJPEG?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
            updatedAt = now(),
            cloudRevision = if (index >= 0) parts[index].cloudRevision else null,
            dirty = true,
            origin = if (index >= 0) parts[index].origin else origin,
            publicationId = if (index >= 0) parts[index].publicationId else publicationId)
        if (index >= 0) parts[index] = part else parts.add(part)
        // The cap is checked after insertion, so replacing a part at 100 entries succeeds, while
        // adding a 101st throws before anything is written.
        if (parts.size > MAX_PARTS) throw PartLibraryFailure("个人部件最多 $MAX_PARTS 个，请删除后再保存")
        persist(parts)
        onChange?.invoke()
        // The returned variant may carry a generated key, which callers need in order to find the
        // part again.
        return normalized
    }

    fun delete(key: String) {
        // Looked up before removal so the cloud revision is still known; an unknown key still
        // persists the same list and fires onChange.
        val old = personal.firstOrNull { it.variant.key == key }
        persist(personal.filterNot { it.variant.key == key })
        if (old?.cloudRevision != null) onDeleted?.invoke(key)
        onChange?.invoke()
    }

    fun resetCloudState() {
        // Clearing the revisions and setting dirty makes every previously synced part upload
        // again; a persist failure is ignored.
        val marked = personal.map { if (it.cloudRevision != null) it.copy(cloudRevision = null, dirty = true) else it }
        if (marked != personal) runCatching { persist(marked) }
    }

    fun upsertFromCloud(record: PersonalPart) {
        if (unreadable) throw PartLibraryFailure(lastError ?: "部件库无法读取")
        // Cloud records are stored clean and pass the same checks as the file load, but a
        // duplicate key replaces the existing entry.
        val record = record.copy(dirty = false)
        record.variant.validate()
        if (!record.variant.key.matches(Regex("^diy\\.[a-z0-9][a-z0-9.-]{0,110}\$")) ||
                official.none { it.part == record.variant.part && it.featureKey == record.variant.featureKey } ||
                (record.referenceBytes()?.size ?: 0) > MAX_REFERENCE) {
            throw PartLibraryFailure("云端部件数据无效")
        }
        val updated = personal.toMutableList()
        val index = updated.indexOfFirst { it.variant.key == record.variant.key }
        if (index >= 0) updated[index] = record else updated.add(record)
        if (updated.size > MAX_PARTS) throw PartLibraryFailure("个人部件最多 $MAX_PARTS 个")
        persist(updated)
    }

    /**
     * The key must already exist; otherwise indexOfFirst gives -1 and the indexing below throws. A
     * null updatedAt keeps the local timestamp.
     */
    fun markSynced(key: String, revision: Long, updatedAt: String?) {
        val updated = personal.toMutableList()
        val index = updated.indexOfFirst { it.variant.key == key }
        updated[index] = updated[index].copy(updatedAt = updatedAt ?: updated[index].updatedAt, cloudRevision = revision, dirty = false)
        persist(updated)
    }

    /**
     * Failures, including an unreadable library, are silently ignored.
     */
    fun removeLocal(key: String) { runCatching { persist(personal.filterNot { it.variant.key == key }) } }

    private fun persist(next: List<PersonalPart>) {
        if (unreadable) throw PartLibraryFailure(lastError ?: "部件库无法读取")
        try {
            file.parentFile?.mkdirs()
            // Writes to a sibling .tmp file and then renames it over the target; personal and
            // lastError change only after the write succeeds.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(BridgeCoding.encodeToString(ListSerializer(PersonalPart.serializer()), next))
            tmp.renameTo(file)
            personal = next; lastError = null
        } catch (exception: Exception) {
            throw PartLibraryFailure("部件保存失败：${exception.message ?: exception}")
        }
    }

    /**
     * A personal reference photo takes precedence; if it fails to decode, the variant's own image
     * is used.
     */
    fun image(variant: PartVariant): Bitmap {
        personal.firstOrNull { it.variant.key == variant.key }?.referenceBytes()?.let { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { return it }
        }
        return variant.image()
    }

    /** Builds the cloud upload fields from the local library. */
    fun uploadFields(): Map<String, JSONValue> {
        if (unreadable) throw PartLibraryFailure(lastError ?: "部件库无法读取")
        // Each candidate's JPEG (quality 75) goes under its key, and a personal reference under
        // key + ".reference"; both count toward the total. For example, 20 images of 200 KB each
        // (4,096,000 bytes) pass, while 21 images (4,300,800 bytes) exceed MAX_TOTAL_BYTES.
        val images = LinkedHashMap<String, JSONValue>()
        var imageBytes = 0
        candidates.forEach { variant ->
            val bytes = variant.jpeg(75)
            if (bytes.size > MAX_REFERENCE) throw PartLibraryFailure("部件参考图过大：${variant.title}")
            images[variant.key] = JSONValue.Str(Base64.encodeToString(bytes, Base64.NO_WRAP))
            imageBytes += bytes.size
            personal.firstOrNull { it.variant.key == variant.key }?.referenceJPEG?.let {
                images[variant.key + ".reference"] = JSONValue.Str(it)
                // Counts decoded bytes rather than the Base64 length.
                imageBytes += Base64.decode(it, Base64.DEFAULT).size
            }
        }
        if (imageBytes > MAX_TOTAL_BYTES) throw PartLibraryFailure("部件参考图总计超过 4 MB，请缩小参考照片")
        // partLibrary lists only personal variants, while the images cover official ones too.
        return mapOf(
            "partLibrary" to JSONValue.Arr(personal.map { JSONValue.from(it.variant, PartVariant.serializer()) }),
            "partReferenceImages" to JSONValue.Obj(images))
    }

    companion object {
        private const val MAX_PARTS = 100
        private const val MAX_REFERENCE = 262_144
        private const val MAX_TOTAL_BYTES = 4_194_304

        /**
         * Set once by install; later calls return early, even with another context.
         */
        @Volatile
        lateinit var shared: PartLibrary
            private set
        var recipeSchema: JSONValue = JSONValue.Null
            private set

        fun install(context: Context) {
            if (::shared.isInitialized) return
            recipeSchema = resource(context, "bag-recipe.schema")
            shared = PartLibrary(File(context.filesDir, "BagDesign/part-library.json")) { name -> resource(context, name) }
        }

        /**
         * Builds an independent instance without touching shared or recipeSchema.
         */
        fun makeForTest(file: File, loader: (String) -> JSONValue) = PartLibrary(file, loader)

        /**
         * A missing or unparsable asset yields JSONValue.Null, which init then reports as an
         * unreadable catalogue.
         */
        fun resource(context: Context, name: String): JSONValue =
            runCatching { context.assets.open("$name.json").use { JSONValue.parse(it.readBytes().decodeToString()) } }.getOrDefault(JSONValue.Null)

        /**
         * UTC timestamp with second precision and a literal Z suffix.
         */
        private fun now(): String {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC"); return format.format(Date())
        }
    }
}
