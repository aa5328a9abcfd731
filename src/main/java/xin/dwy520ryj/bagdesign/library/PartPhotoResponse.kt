/*
 * Serializable result holding a title, description, JSON-valued parameters and a numeric
 * confidence.
 */
package xin.dwy520ryj.bagdesign.library

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue

@Serializable
data class PartPhotoResponse(
    val title: String, val description: String,
    val parameters: Map<String, JSONValue>, val confidence: Double,
)
