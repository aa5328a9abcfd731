/*
 * Serializable proposal item whose featureKey marks it as a part or exterior-color option.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable

@Serializable
data class DesignProposalItem(
    val itemId: String,
    val title: String,
    val commandId: String,
    val featureKey: String? = null,
    val selected: Boolean? = null,
    val edit: DesignProposalItemEdit? = null,
) {
    val isOption: Boolean
        get() = featureKey?.startsWith("part:") == true || featureKey == "color:exterior"

    val isPart: Boolean
        get() = featureKey?.startsWith("part:") == true

    /**
     * Strips the prefix only for part keys, so "part:strap" yields "strap" and other keys yield
     * null.
     */
    val part: String?
        get() = featureKey?.takeIf { isPart }?.drop("part:".length)

    /**
     * Null selected means not toggleable.
     */
    val canToggle: Boolean
        get() = selected != null
}
