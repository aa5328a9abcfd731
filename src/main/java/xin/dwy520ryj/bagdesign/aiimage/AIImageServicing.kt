package xin.dwy520ryj.bagdesign.aiimage

import java.util.UUID

import xin.dwy520ryj.bagdesign.tasks.ServerJob

/**
 * AI 出图作业的 HTTP 面；抽成接口以便替换实现。
 */
interface AIImageServicing {
    /** 启动一个 AI 出图作业。 */
    suspend fun create(
        projectId: String,
        kind: AIImageKind,
        note: String?,
        references: List<String>,
        idempotencyKey: String,
        accessToken: String
    ): ServerJob

    /** 某项目的全部作业。 */
    suspend fun jobs(projectId: String, accessToken: String): List<ServerJob>

    /** 单个作业的状态。 */
    suspend fun job(jobId: UUID, accessToken: String): ServerJob

    /** 重试作业。 */
    suspend fun retry(jobId: UUID, accessToken: String): ServerJob

    /** 取消作业。 */
    suspend fun cancel(jobId: UUID, accessToken: String): ServerJob

    /** 按 ID 获取图片字节。 */
    suspend fun image(imageId: UUID, accessToken: String): ByteArray
}
