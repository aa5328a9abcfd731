package xin.dwy520ryj.bagdesign.bridge.loopback

import kotlinx.serialization.json.Json
import xin.dwy520ryj.bagdesign.bridge.EditorStatePayload
import xin.dwy520ryj.bagdesign.bridge.JSONValue

/**
 * Unknown keys are ignored, null fields are omitted when encoding, and default values are always
 * written.
 */
internal val LoopbackJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

internal val EditorStatePayload.projectLifecycle: ProjectLifecycleParameters?
    get() {
        val value = parameters["project.lifecycle"] ?: return null
        // A malformed entry yields null, the same as a missing one, rather than throwing.
        return runCatching { value.decode(ProjectLifecycleParameters.serializer()) }.getOrNull()
    }

/**
 * Unrecognised statuses are shown as the raw string.
 */
internal fun lifecycleStatusLabel(status: String): String = when (status) {
    "dirty" -> "未保存"
    "saved" -> "已保存"
    "saving" -> "保存中"
    "failed" -> "保存失败"
    else -> status
}

internal fun lifecycleRecoveryLabel(source: String?): String = when (source) {
    "working-recovery" -> "已从上次编辑恢复"
    "saved-revision" -> "已从上次保存恢复"
    "previous-snapshot" -> "已从更早的版本恢复"
    else -> "已恢复"
}
