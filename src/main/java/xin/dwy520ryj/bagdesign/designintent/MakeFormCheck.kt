package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable

/**
 * 一次矛盾检测的结果。
 */
@Serializable
data class MakeFormCheck(
    val form: MakeForm,
    val conflicts: List<MakeFormConflict>,
)
