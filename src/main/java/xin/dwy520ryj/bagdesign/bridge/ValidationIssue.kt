package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.Serializable

/** 校验问题 */
@Serializable
data class ValidationIssue(
    val severity: String,
    val code: String,
    val message: String,
    val target: String? = null,
)
