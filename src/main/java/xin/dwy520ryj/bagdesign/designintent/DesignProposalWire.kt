/*
 * Serializable wire form of a design proposal, pairing an id, a summary and its items with
 * commands kept as untyped JSON values.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * Missing partRecognition or photoTextureSample fields decode as null, since both have defaults.
 */
@Serializable
data class DesignProposalWire(
    val proposalId: String,
    val summary: String,
    val items: List<DesignProposalItem>,
    val commands: List<@Serializable(with = JSONValueSerializer::class) JSONValue>,
    val partRecognition: PartRecognition? = null,
    val photoTextureSample: PhotoTextureSample? = null
)
