/*
 * Pairs a list of project summaries with one usage value for kotlinx.serialization.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.Serializable

@Serializable
data class CloudProjectList(
    val projects: List<CloudProjectSummary>,
    val usage: CloudUsage,
)
