package xin.dwy520ryj.bagdesign.diagnostics

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * 崩溃报告。
 *
 * **字段顺序固定**：reportId/kind/occurredAtMs/signature/summary/platform/environment/appVersion/build/gitCommit/osVersion/deviceModel/unityEmbedded/payload/breadcrumbs；
 * 可空字段 nil 时 **key 不出现**（不输出 null）。
 * 时间戳为 epoch ms。
 */
@Serializable
data class CrashReport(
    val reportId: String,
    val kind: String,
    val occurredAtMs: Long,
    val signature: String,
    val summary: String,
    val platform: String,
    val environment: String,
    val appVersion: String,
    val build: String,
    val gitCommit: String,
    val osVersion: String,
    val deviceModel: String,
    val unityEmbedded: Boolean,
    /**
     * 结构化上下文。
     * 可选：为 null 时本字段不输出。
     */
    @Serializable(with = JSONValueSerializer::class)
    val payload: JSONValue? = null,
    val breadcrumbs: List<Breadcrumb>,
)
