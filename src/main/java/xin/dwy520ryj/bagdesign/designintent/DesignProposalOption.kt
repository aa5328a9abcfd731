/*
 * Serializable value and label pair, used as one entry in an edit's options list.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable

@Serializable
data class DesignProposalOption(
    val value: String,
    val label: String,
)
