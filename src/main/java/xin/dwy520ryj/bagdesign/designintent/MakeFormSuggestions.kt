/*
 * Carries serializable suggestions for one form field, each candidate pairing a JSON value with a
 * display label and an optional reason.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

@Serializable
data class MakeFormSuggestions(
    val field: String,
    val candidates: List<Candidate>,
) {
    @Serializable
    data class Candidate(
        @Serializable(with = JSONValueSerializer::class)
        val value: JSONValue,
        val label: String,
        val reason: String? = null,
    ) {
        /**
         * Derived from label, so two candidates with the same label share an id.
         */
        val id: String
            get() = label
    }
}
