package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

/** 自动保存状态 */
@Serializable
data class SaveState(
    val status: String,
    val revisionId: String? = null,
    val updatedAt: Long,
)
