/*
 * Wraps one proposal item with its mutable tick, applied value and optional recipe tweak.
 */
package xin.dwy520ryj.bagdesign.designintent

import xin.dwy520ryj.bagdesign.bridge.JSONValue

/** 草稿里一个提案项的可变状态：勾选 + 应用值。 */
data class ProposalItemDraft(
    val item: DesignProposalItem,
    var selected: Boolean,
    var value: JSONValue,
    /** 配方微调值；null = 未填。 */
    var recipe: JSONValue? = null,
) {
    /**
     * Delegates to the wrapped item, so the id stays fixed while selection and value change.
     */
    val id: String get() = item.itemId
}
