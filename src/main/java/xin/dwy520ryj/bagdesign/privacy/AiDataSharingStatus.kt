/*
 * Holds one AI data-sharing consent state as a serializable record, and its text fills the consent
 * dialog.
 */
package xin.dwy520ryj.bagdesign.privacy

import kotlinx.serialization.Serializable

@Serializable
data class AiDataSharingStatus(
    val policyVersion: String,
    val decision: String,
    val granted: Boolean,
    val providers: String,
    val models: String,
    val dataCategories: String,
    val retention: String,
    val withdrawal: String
) {
    /**
     * Joins four fields with blank lines; `policyVersion`, `decision` and `models` are not shown.
     */
    val disclosure: String
        get() = listOf(providers, dataCategories, retention, withdrawal).joinToString("\n\n")
}
