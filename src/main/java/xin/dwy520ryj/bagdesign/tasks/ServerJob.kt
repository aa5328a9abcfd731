/*
 * Models a server-side job decoded by kotlinx.serialization, with custom serializers for the UUID
 * and JSON fields. Derived views come from the raw status string and the loosely typed input and
 * result JSON, are recomputed on each access, and yield null or empty values when the expected
 * shape is absent.
 */
package xin.dwy520ryj.bagdesign.tasks

import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/// 服务端任务；id 即 jobId。
@Serializable
data class ServerJob(
    @Serializable(with = UuidSerializer::class)
    val jobId: UUID,
    val status: String,
    val type: String? = null,
    val projectId: String? = null,
    val projectRevision: Long? = null,
    @Serializable(with = JSONValueSerializer::class)
    val input: JSONValue? = null,
    @Serializable(with = JSONValueSerializer::class)
    val result: JSONValue? = null,
    val failure: ServerJobFailure? = null,
    val attempts: Int = 0,
    val cancelRequested: Boolean? = null,
    val createdAt: String? = null,
    val startedAt: String? = null,
    val finishedAt: String? = null,
) {
    val id: UUID get() = jobId

    /**
     * Status matching is exact and case-sensitive, so QUEUED, RUNNING or any unknown status counts
     * as unfinished.
     */
    val isFinished: Boolean get() = status in listOf("SUCCEEDED", "FAILED", "CANCELLED")
    /**
     * A missing failure object makes this false even when status is FAILED.
     */
    val canRetry: Boolean get() = status == "FAILED" && failure?.retryable == true

    val kind: String? get() = input?.get("kind")?.stringValue
    val note: String? get() = input?.get("note")?.stringValue

    /// 审图结论（result.fidelity.verdict）
    val fidelityVerdict: String? get() =
        result?.get("fidelity")?.get("verdict")?.stringValue

    /// 状态为 mismatch / missing 的审图项，附带缺失标记或观察值
    val fidelityDifferences: List<String> get() {
        // A missing or non-array aspects value gives an empty list.
        val aspects = (result?.get("fidelity")?.get("aspects") as? JSONValue.Arr)?.value ?: return emptyList()
        return aspects.filter {
            // A null status fails both comparisons, so that aspect is dropped.
            it.get("status")?.stringValue.let { s -> s == "mismatch" || s == "missing" }
        }.map {
            val label = it.get("label")?.stringValue ?: it.get("aspect")?.stringValue ?: ""
            val observed = it.get("observed")?.stringValue
            when {
                // Missing takes precedence over observed: label Color, status missing, observed
                // red gives Color（缺失）.
                it.get("status")?.stringValue == "missing" -> "$label（缺失）"
                !observed.isNullOrBlank() -> "$label（$observed）"
                else -> label
            }
        }
    }

    /// 结果中的图片 id 列表（result.images[].imageId），无法解析的跳过
    val imageIds: List<UUID> get() {
        val images = (result?.get("images") as? JSONValue.Arr)?.value ?: return emptyList()
        // Entries without an imageId string or with an unparseable UUID are skipped, and the
        // original order is kept.
        return images.mapNotNull { it.get("imageId")?.stringValue }.mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
    }

    /**
     * Any unrecognised status falls through to the failure label.
     */
    val statusLabel: String get() = when (status) {
        "QUEUED" -> "排队中"
        "RUNNING" -> if (cancelRequested == true) "取消中" else "生成中"
        "SUCCEEDED" -> "已完成"
        "CANCELLED" -> "已取消"
        else -> "失败"
    }
}
