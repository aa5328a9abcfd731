/*
 * Holds a MakeForm with its filled strings and conflict list, serializable through
 * kotlinx.serialization.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable

@Serializable
data class MakeFormFill(
    val form: MakeForm,
    val filled: List<String>,
    val conflicts: List<MakeFormConflict>,
)
