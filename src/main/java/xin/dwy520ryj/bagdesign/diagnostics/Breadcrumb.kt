package xin.dwy520ryj.bagdesign.diagnostics

import kotlinx.serialization.Serializable

/** 轻量动作记录 */
@Serializable
data class Breadcrumb(
    val ts: Long,
    val level: String,
    val category: String,
    val message: String
)
