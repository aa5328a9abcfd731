/*
 * Keeps a local collection of logo images, capped at 100, with each PNG stored under the hex
 * SHA-256 of its bytes and an index.json listing each asset's metadata, and exposes that list as
 * Compose state. Construction loads and checks the index and removes PNGs it doesn't name; if
 * loading fails, `unreadable` makes every later `persist` refuse. Each change copies the list,
 * edits the copy and hands it to `persist`, which writes files before it swaps `logos`. User edits
 * call `onChange`, while the cloud methods `upsertFromCloud` and `markSynced` do not.
 */
package xin.dwy520ryj.bagdesign.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding

/** Local Logo library: PNG files named by their SHA-256 plus a JSON index. */
class LogoLibrary private constructor(private val root: File) {
    companion object {
        const val maxLogos = 100
        /**
         * 2 × 1024 × 1024 bytes, the "2 MB" in the PNG error message.
         */
        const val maxPngBytes = 2_097_152

        @Volatile private var shared: LogoLibrary? = null

        /** "<name> 副本", the name cut (never inside a surrogate pair) so the copy stays within 40 characters. */
        fun copyName(name: String): String =
            name.take(37).let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it } + " 副本"

        /**
         * The context is used only on the call that creates the instance.
         */
        fun shared(context: Context): LogoLibrary =
            shared ?: synchronized(this) {
                shared ?: LogoLibrary(File(context.filesDir, "BagDesign/logo-library")).also { shared = it }
            }

        /**
         * Not cached, so two instances on one root don't see each other's list.
         */
        fun make(root: File): LogoLibrary = LogoLibrary(root)

        /**
         * Lowercase hex, two digits per byte, so always 64 characters.
         */
        fun sha256(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(data)
                .joinToString("") { "%02x".format(it) }

        fun now(): String {
            // A new formatter on each call, because SimpleDateFormat isn't thread-safe.
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f.format(Date())
        }

        fun checkName(name: String) {
            // `length` counts UTF-16 units, so an emoji outside the BMP uses two of the 40.
            if (name.isEmpty() || name.length > 40 || name.contains("\n")) {
                throw LogoLibraryFailure("名称需为 1–40 个字，且不能换行")
            }
        }

        fun checkId(id: String) {
            // "logo." then 1–111 characters from lowercase letters, digits, '.' and '-', the first
            // being a letter or digit. A generated "logo." plus a lowercase UUID fits.
            if (!Regex("^logo\\.[a-z0-9][a-z0-9.-]{0,110}$").matches(id)) {
                throw LogoLibraryFailure("Logo 编号无效")
            }
        }

        fun checkPng(data: ByteArray) {
            val magic = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(),
                'G'.code.toByte(), 0x0d, 0x0a, 0x1a, 0x0a)
            // Only the size and the 8-byte PNG signature are checked. The image is not decoded
            // here.
            if (data.size < 8 || data.size > maxPngBytes || !data.copyOfRange(0, 8).contentEquals(magic)) {
                throw LogoLibraryFailure("图片需为 PNG，且不超过 2 MB")
            }
        }
    }

    var onChange: (() -> Unit)? = null
    /**
     * Receives an id only when the deleted logo had a cloud revision.
     */
    var onDeleted: ((String) -> Unit)? = null

    var logos by mutableStateOf<List<LogoAsset>>(emptyList())
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    /**
     * Set only by `init` and never cleared, so a library that failed to load stays empty and
     * refuses every write.
     */
    private var unreadable = false

    private val indexFile = File(root, "index.json")

    init { try { loadIndex() } catch (e: Exception) {
        unreadable = true
        lastError = "Logo 库无法读取：${e.localizedMessage ?: e.message ?: ""}"
    } }

    private fun loadIndex() {
        // No index means an empty library, and no files are cleaned up.
        if (!indexFile.exists()) return
        val list = BridgeCoding.json.decodeFromString(
            ListSerializer(LogoAsset.serializer()), indexFile.readText())
        // The whole file is rejected if it holds over 100 entries, or if two entries share an id.
        if (list.size > maxLogos || list.map { it.id }.toSet().size != list.size) {
            throw LogoLibraryFailure("Logo 资料无效")
        }
        list.forEach {
            checkName(it.name)
            checkId(it.id)
            if (it.origin !in listOf("compose", "photo", "community")) throw LogoLibraryFailure("Logo 资料无效")
        }
        logos = list
        val used = list.map { it.pngSha256 }.toSet()
        // Removes every .png that no entry references. `listFiles` returns null if `root` is
        // missing.
        root.listFiles()?.forEach {
            if (it.name.endsWith(".png") && it.name.removeSuffix(".png") !in used) it.delete()
        }
    }

    fun save(
        name: String,
        png: ByteArray,
        composition: LogoComposition?,
        origin: String,
        id: String? = null,
        publicationId: UUID? = null
    ): LogoAsset {
        if (unreadable) throw LogoLibraryFailure(lastError ?: "Logo 库无法读取")
        // Trimmed before the check, so a name of only spaces fails as empty.
        val cleanName = name.trim()
        checkName(cleanName)
        checkPng(png)
        if (origin !in listOf("compose", "photo", "community")) throw LogoLibraryFailure("Logo 来源无效")
        composition?.validate()
        // When an id matches an existing entry, that entry is replaced in place and keeps its
        // position.
        val assetId = id?.also(::checkId) ?: ("logo.${UUID.randomUUID().toString().lowercase()}")
        val index = logos.indexOfFirst { it.id == assetId }
        val next = logos.toMutableList()
        // The cap blocks only new entries. Replacing an entry while at 100 is allowed.
        if (index < 0 && next.size >= maxLogos) throw LogoLibraryFailure("Logo 最多 100 个，请删除后再保存")
        val sha = sha256(png)
        // When an entry is replaced, its `cloudRevision` is kept, and its stored `publicationId`
        // wins over the argument.
        val asset = LogoAsset(assetId, cleanName, origin, composition, sha, now(),
            if (index >= 0) next[index].cloudRevision else null, true,
            (if (index >= 0) next[index].publicationId else null) ?: publicationId?.toString())
        if (index >= 0) next[index] = asset else next.add(asset)
        persist(next, sha to png)
        onChange?.invoke()
        return asset
    }

    fun rename(id: String, name: String) {
        val cleanName = name.trim()
        checkName(cleanName)
        val next = logos.toMutableList()
        val index = next.indexOfFirst { it.id == id }
        if (index < 0) throw LogoLibraryFailure("找不到这个 Logo")
        next[index] = next[index].copy(name = cleanName, updatedAt = now(), dirty = true)
        persist(next)
        onChange?.invoke()
    }

    fun duplicate(id: String): LogoAsset {
        val source = logos.firstOrNull { it.id == id }
            ?: throw LogoLibraryFailure("找不到这个 Logo")
        // Fails fast before the PNG is read. `save` checks the cap again.
        if (logos.size >= maxLogos) throw LogoLibraryFailure("Logo 最多 100 个，请删除后再保存")
        val png = png(source) ?: throw LogoLibraryFailure("Logo 图片缺失")
        // No id is passed, so the copy gets a fresh one and no `publicationId`.
        return save(copyName(source.name), png, source.composition, source.origin)
    }

    fun delete(id: String) {
        val removed = logos.firstOrNull { it.id == id }
        // An unknown id still rewrites the unchanged list and calls `onChange`.
        persist(logos.filterNot { it.id == id })
        if (removed?.cloudRevision != null) onDeleted?.invoke(id)
        onChange?.invoke()
    }

    /** Clears the cloud revision of every synced logo and marks it dirty so it uploads again. */
    fun resetCloudState() {
        val next = logos.toMutableList()
        var changed = false
        for (index in next.indices) {
            if (next[index].cloudRevision != null) {
                changed = true
                next[index] = next[index].copy(cloudRevision = null, dirty = true)
            }
        }
        // Write errors are swallowed, and `onChange` isn't called.
        if (changed) runCatching { persist(next) }
    }

    /**
     * Returns null if the file is missing or can't be read.
     */
    fun png(logo: LogoAsset): ByteArray? = runCatching { File(root, "${logo.pngSha256}.png").readBytes() }.getOrNull()

    fun image(logo: LogoAsset): Bitmap? = png(logo)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    fun upsertFromCloud(asset: LogoAsset, png: ByteArray) {
        if (unreadable) throw LogoLibraryFailure(lastError ?: "Logo 库无法读取")
        checkId(asset.id)
        checkName(asset.name)
        if (asset.origin !in listOf("compose", "photo", "community")) throw LogoLibraryFailure("云端 Logo 数据无效")
        checkPng(png)
        // Ensures the bytes match the hash name they are stored under.
        if (sha256(png) != asset.pngSha256) throw LogoLibraryFailure("云端 Logo 图片不一致")
        asset.composition?.validate()
        // The cloud copy replaces any local edits to the same id.
        val clean = asset.copy(dirty = false)
        val next = logos.toMutableList()
        val index = next.indexOfFirst { it.id == clean.id }
        if (index < 0 && next.size >= maxLogos) throw LogoLibraryFailure("Logo 最多 100 个，请删除后再保存")
        if (index >= 0) next[index] = clean else next.add(clean)
        persist(next, asset.pngSha256 to png)
    }

    fun markSynced(id: String, revision: Long, updatedAt: String?) {
        val next = logos.toMutableList()
        val index = next.indexOfFirst { it.id == id }
        // An unknown id is ignored. A null `updatedAt` keeps the local timestamp.
        if (index < 0) return
        next[index] = next[index].copy(updatedAt = updatedAt ?: next[index].updatedAt,
            cloudRevision = revision, dirty = false)
        persist(next)
    }

    /**
     * Unlike `delete`, this fires no callbacks and swallows errors.
     */
    fun removeLocal(id: String) { runCatching { persist(logos.filterNot { it.id == id }) } }

    fun logo(id: String): LogoAsset? = logos.firstOrNull { it.id == id }

    private fun persist(next: List<LogoAsset>, extraPng: Pair<String, ByteArray>? = null) {
        // This check runs outside the `try`, so its message isn't prefixed with the save-failure
        // text.
        if (unreadable) throw LogoLibraryFailure(lastError ?: "Logo 库无法读取")
        try {
            root.mkdirs()
            // The PNG is written before the index, so the index never names a missing file. If the
            // index write fails, the new PNG stays until the next load cleans it up.
            extraPng?.let { (sha, data) -> File(root, "$sha.png").writeBytes(data) }
            indexFile.writeText(BridgeCoding.json.encodeToString(
                ListSerializer(LogoAsset.serializer()), next))
            val used = next.map { it.pngSha256 }.toSet()
            // Deletes only files the old list used and the new one doesn't. Identical images share
            // one file, so that file survives while any entry uses it.
            logos.forEach { if (it.pngSha256 !in used) File(root, "${it.pngSha256}.png").delete() }
            // State changes only after every write has succeeded.
            logos = next
            lastError = null
        } catch (e: Exception) {
            throw LogoLibraryFailure("Logo 保存失败：${e.localizedMessage ?: e.message ?: ""}")
        }
    }
}
