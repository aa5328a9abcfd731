/*
 * Keeps an in-memory list of installed content entries and answers install, status and remove
 * requests with JSON replies, or throws BridgeError. Install checks the manifest text against its
 * digest and parses it. An identical version is reported as unchanged; otherwise the entry is
 * added and the latest flags are recomputed. Bag-template content also registers a shape template
 * in the lifecycle library, with sizes and an optional thumbnail cover. Remove drops matching
 * entries, recomputes the latest flags, and deletes the template only once no version of that
 * contentId remains.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer
import xin.dwy520ryj.bagdesign.content.ContentDigest
import xin.dwy520ryj.bagdesign.content.InstalledContent
import xin.dwy520ryj.bagdesign.content.OfficialContentRequest
import xin.dwy520ryj.bagdesign.content.OfficialContentResultReply
import xin.dwy520ryj.bagdesign.content.OfficialContentStatusReply
import xin.dwy520ryj.bagdesign.content.VersionOrder

/// 本地验证用的内容安装状态，只模拟「安装后能在内置库出现」这一最小闭环。
class LoopbackOfficialContent(
    private val lifecycle: LoopbackLifecycleLibrary,
    private val filesRoot: File? = null,
) {
    /**
     * Entries in install order, holding at most one entry per contentId and version pair, because
     * install either skips or rejects a repeat.
     */
    private val installed = mutableListOf<InstalledContent>()

    fun handle(request: OfficialContentRequest): JSONValue = when (request.verb) {
        "install" -> {
            val manifest = request.manifest
            val digestText = request.digest
            if (manifest == null || digestText == null) {
                throw BridgeError("invalid_payload", "manifest and digest are required")
            }
            // The digest covers the UTF-8 bytes of the raw manifest string, so even a whitespace
            // change in the text fails here. The comparison is an exact string match against the
            // ContentDigest output.
            if (ContentDigest.sha256(manifest.toByteArray(Charsets.UTF_8)) != digestText) {
                throw BridgeError("handler_failed", "content.digest-mismatch: manifest does not match the catalog digest")
            }
            // Any parse failure, including a missing required field, is reported as
            // content.invalid instead of letting the serializer exception escape.
            val parsed = runCatching { LoopbackJson.decodeFromString(Manifest.serializer(), manifest) }.getOrNull()
                ?: throw BridgeError("handler_failed", "content.invalid: manifest is not valid")
            val existing = installed.firstOrNull { it.contentId == parsed.contentId && it.version == parsed.version }
            // An installed version is never replaced in place. The same digest gives an
            // "unchanged" reply, and a different digest is refused.
            if (existing != null) {
                if (existing.digest != digestText) {
                    throw BridgeError("handler_failed", "content.version-conflict: installed with other contents")
                }
                JSONValue.from(
                    OfficialContentResultReply(parsed.contentId, parsed.version, "unchanged"),
                    OfficialContentResultReply.serializer(),
                )
            } else {
                installed.add(
                    InstalledContent(
                        parsed.contentId,
                        parsed.type,
                        parsed.version,
                        parsed.title,
                        parsed.category,
                        digestText,
                        isoNow(),
                        emptyMap(),
                        true,
                    ),
                )
                // Runs after the add so the new entry is compared with older versions and takes
                // the latest flag from them.
                settle()
                if (parsed.type == "bag-template") {
                    val base = LinkedHashMap<String, Double>()
                    for ((key, number) in parsed.payload?.parameters ?: emptyMap()) {
                        // Parameters that are not numbers become 0.0. LinkedHashMap keeps the
                        // order the manifest gives.
                        base[key] = number.value.doubleValue ?: 0.0
                    }
                    // Missing edge widths fall back to width. For example, parameters {width: 30}
                    // give topWidth 30 and bottomWidth 30. With no width either, both become 0.0.
                    if (base["topWidth"] == null) base["topWidth"] = base["width"] ?: 0.0
                    if (base["bottomWidth"] == null) base["bottomWidth"] = base["width"] ?: 0.0
                    // Drops the template of any other version first, so each contentId has at most
                    // one template. That template reflects the version installed most recently,
                    // which need not be the latest.
                    lifecycle.contentTemplates.removeAll { it.contentId == parsed.contentId }
                    lifecycle.contentTemplates.add(
                        ShapeTemplateSummary(
                            templateId = "content:${parsed.contentId}",
                            name = parsed.title,
                            kind = "official",
                            updatedAt = isoNow(),
                            sizes = base,
                            contentId = parsed.contentId,
                            version = parsed.version,
                            cover = thumbnailCover(parsed, request.stagingPath),
                        ),
                    )
                }
                JSONValue.from(
                    OfficialContentResultReply(parsed.contentId, parsed.version, "installed"),
                    OfficialContentResultReply.serializer(),
                )
            }
        }
        "status" -> JSONValue.from(
            OfficialContentStatusReply(format = 2, installed = installed.toList()),
            OfficialContentStatusReply.serializer(),
        )
        "remove" -> {
            val contentId = request.contentId
                ?: throw BridgeError("invalid_payload", "contentId is required")
            // The existence check ignores version. A request naming a version that is not
            // installed, for an installed contentId, still replies "removed" while deleting
            // nothing.
            if (installed.any { it.contentId == contentId }) {
                // A null version removes every version of the contentId.
                installed.removeAll { it.contentId == contentId && (request.version == null || it.version == request.version) }
                settle()
                // The template survives while any version of the content remains installed.
                lifecycle.contentTemplates.removeAll { it.contentId == contentId && installed.none { i -> i.contentId == contentId } }
                JSONValue.from(
                    OfficialContentResultReply(contentId, request.version, "removed"),
                    OfficialContentResultReply.serializer(),
                )
            } else {
                throw BridgeError("handler_failed", "content.not-installed: $contentId is not installed")
            }
        }
        else -> throw BridgeError("invalid_payload", "unknown content.library verb '${request.verb}'")
    }

    /// 重算每个 contentId 的 latest：最大版本号为 latest。
    private fun settle() {
        // The comparator never returns 0; any pair that is not "less" counts as greater. Each
        // group is non-empty, so a maximum version always exists.
        val latestByContent: Map<String, String?> = installed.groupBy { it.contentId }
            .mapValues { (_, list) -> list.maxWithOrNull { a, b -> if (VersionOrder.less(a.version, b.version)) -1 else 1 }?.version }
        for (entry in installed) {
            // Every entry is reassigned, so stale flags are cleared and only entries whose version
            // equals the group maximum stay latest.
            entry.latest = latestByContent[entry.contentId] == entry.version
        }
    }

    @Serializable private data class Manifest(
        val contentId: String,
        val type: String,
        val version: String,
        val title: String,
        val category: String,
        val payload: Payload? = null,
        val assets: List<Asset> = emptyList(),
    ) {
        @Serializable data class Payload(val parameters: Map<String, Number>? = null)

        @Serializable data class Number(
            @Serializable(with = JSONValueSerializer::class) val value: JSONValue,
        )

        @Serializable data class Asset(
            val path: String = "",
            val sha256: String = "",
            val sizeBytes: Long = 0,
            val role: String = "",
        )
    }

    /// 读取模板内容包的缩略图（manifest assets 用 role "thumbnail" 标记）并写入
    /// ProjectCover。只在内容包暂存目录还在时尽力加载，不影响参数模板继续安装。
    private fun thumbnailCover(parsed: Manifest, stagingPath: String?): ProjectCover? {
        // Only the first thumbnail asset is used. Its sha256 serves as the file name inside the
        // staging directory.
        val thumbnail = parsed.assets.firstOrNull { it.role == "thumbnail" } ?: return null
        val root = filesRoot ?: return null
        if (stagingPath.isNullOrEmpty()) return null
        // Any failure here returns null, so the template is still installed, just without a cover.
        val file = runCatching { resolveInside(root, stagingPath, thumbnail.sha256) }.getOrNull() ?: return null
        val bytes = runCatching { file.readBytes() }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        return lifecycle.writeThumbnail(bytes, 640, 640)
    }

    /// 解析暂存目录下的资源文件；路径跳出 filesRoot 或暂存目录时返回 null。
    private fun resolveInside(root: File, stagingPath: String, name: String): File? {
        // Canonical paths resolve ".." and symlinks before the prefix checks. For example,
        // stagingPath "../x" resolves outside base and yields null.
        val base = root.canonicalFile
        val dir = File(base, stagingPath).canonicalFile
        if (!dir.toPath().startsWith(base.toPath())) return null
        val file = File(dir, name).canonicalFile
        // Also rejects a name that resolves to the directory itself, such as an empty sha256 or
        // ".".
        if (file == dir || !file.toPath().startsWith(dir.toPath())) return null
        return file
    }

    private fun isoNow(): String {
        // Builds a new formatter on each call. Output is UTC at second precision, with a literal Z
        // suffix.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
