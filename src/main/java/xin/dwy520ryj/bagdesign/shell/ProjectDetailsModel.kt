/*
 * Drives the read-only project details screen. load() asks the engine bridge for the project's
 * revisions and restore points and publishes loading, loaded or failed through a Compose-observed
 * phase. restore() sends a restoreRevision lifecycle request, marks the revision in progress while
 * it runs, and switches the session route to AUTO only when no lifecycle error follows. The
 * companion turns revisions and digests into display text.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.BridgeError
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.designintent.MakeForm
import kotlin.coroutines.cancellation.CancellationException

/**
 * 只读项目详情页模型：读版本/恢复点资料；恢复所选版本后由 AUTO 重新进入。
 */
internal class ProjectDetailsModel(
    private val session: EngineSession,
    val projectId: String,
) {
    sealed class Phase {
        object Loading : Phase()

        data class Loaded(val details: ProjectDetails) : Phase()

        data class Failed(val message: String) : Phase()
    }

    var phase: Phase by mutableStateOf(Phase.Loading)
        private set

    /** 正在恢复的 revisionId；恢复结束后清空。 */
    var restoring: String? by mutableStateOf(null)
        private set

    suspend fun load() {
        phase = Phase.Loading
        try {
            val bridge = session.bridge
            val payload = JSONValue.Obj(mapOf("projectId" to JSONValue.Str(projectId)))
            // Waits up to 30 seconds for a reply decoded as ProjectDetails; bridge errors show
            // their message through DisplayName, other exceptions a generic text.
            val details =
                bridge.requestDecoded(
                    ProjectDetailsRequest.type,
                    payload,
                    ProjectDetails.serializer(),
                    30_000L,
                )
            phase = Phase.Loaded(details)
        } catch (error: BridgeError) {
            phase = Phase.Failed(DisplayName.error(error.message))
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            phase = Phase.Failed("没能读取项目")
        }
    }

    /** 恢复所选版本；成功后切换到 AUTO 路由并返回 true。 */
    suspend fun restore(version: ProjectDetails.Revision): Boolean {
        // A revision without an id cannot be restored: returns false and leaves restoring
        // untouched.
        val target = version.revisionId ?: return false
        restoring = target
        try {
            session.sendLifecycle(
                "restoreRevision",
                mapOf("projectId" to projectId, "revisionId" to target),
            )
            // Failure is read from the session's lifecycleError after the call, not from an
            // exception; the route then stays unchanged.
            if (session.lifecycleError != null) return false
            session.route = AppRoute.AUTO
            return true
        } finally {
            // Runs on every exit, including exceptions from sendLifecycle, so the in-progress
            // marker is always cleared.
            restoring = null
        }
    }

    companion object {
        /** 版本改动摘要；无可列出的改动时为“保存”。 */
        fun summary(version: ProjectDetails.Revision): String {
            // The creation check wins over any listed changes or milestone.
            if (version.created == true || version.milestone == "project-created") return "创建项目"
            val parts = mutableListOf<String>()
            version.changes?.let { changes ->
                if (changes.shape) parts += "尺寸与形状"
                if (changes.materials) parts += "材质与颜色"
                if (changes.logo) parts += "Logo"
                changes.added.forEach { parts += "新增 ${partTitle(it)}" }
                changes.removed.forEach { parts += "去掉 ${partTitle(it)}" }
                if (changes.renamed) parts += "重命名"
            }
            // The milestone title goes first: milestone "user" with shape changed gives "手动保存的版本 ·
            // 尺寸与形状".
            version.milestone?.let { key -> milestoneTitle(key)?.let { parts.add(0, it) } }
            return if (parts.isEmpty()) "保存" else parts.joinToString(" · ")
        }

        /**
         * Uses the label from MakeForm.partOptions whose key matches, otherwise DisplayName.zh of
         * the raw key.
         */
        fun partTitle(part: String): String =
            MakeForm.partOptions.firstOrNull { it.first == part }?.second
                ?: DisplayName.zh(part)

        /**
         * Unknown milestones give null and are left out of the summary.
         */
        fun milestoneTitle(milestone: String): String? =
            when (milestone) {
                "first-presentation" -> "第一次展示"
                "before-makesession" -> "开始制作前"
                "before-major-export" -> "导出前"
                "user" -> "手动保存的版本"
                else -> null
            }

        /**
         * 详述 digest 的围包类型（BagTypeTitles 映射）；缺失降级“自定义”。
         */
        fun bagTypeTitle(digest: JSONValue?): String =
            digest?.get("bagType")?.get("templateKey")?.stringValue
                ?.let { BagTypeTitles.shared[it] ?: "自定义" } ?: "自定义"
    }
}
