/*
 * Holds one proposed edit as serializable data: a required kind and path, plus an optional label,
 * value, unit, bounds and options.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * Every nullable field defaults to null, so decoded input may leave it out.
 */
@Serializable
data class DesignProposalItemEdit(
    val kind: String,
    val path: String,
    val label: String? = null,
    @Serializable(JSONValueSerializer::class) val value: JSONValue? = null,
    val unit: String? = null,
    val minimum: Double? = null,
    val maximum: Double? = null,
    val options: List<DesignProposalOption>? = null,
)
