/*
 * Holds a serializable part-recognition result: a threshold, the parts that were matched, and the
 * parts that were not, each with a reason. A Match can be turned into a PartVariant through its
 * variant property.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.assembly.PartVariant
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

@Serializable
data class PartRecognition(
    val threshold: Double,
    val matches: List<Match>,
    val unrecognized: List<Unknown>,
) {
    @Serializable
    data class Match(
        val key: String,
        val title: String,
        val part: String,
        val source: String,
        val featureKey: String,
        val description: String,
        val parameters: Map<String, @Serializable(with = JSONValueSerializer::class) JSONValue>,
        val confidence: Double,
    ) {
        /**
         * Has no backing field, so it is not serialized. Each read builds a new PartVariant from
         * the match's fields and leaves out confidence.
         */
        val variant: PartVariant
            get() = PartVariant(
                key = key,
                title = title,
                part = part,
                featureKey = featureKey,
                description = description,
                parameters = parameters,
                source = source,
            )
    }

    /**
     * observed defaults to null, so input without that key still decodes.
     */
    @Serializable
    data class Unknown(
        val part: String,
        val title: String,
        val observed: String? = null,
        val confidence: Double,
        val reason: String,
    )
}
