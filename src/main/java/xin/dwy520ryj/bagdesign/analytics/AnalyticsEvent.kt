/*
 * One analytics event, encoded to JSON within the batch AnalyticsAPIClient posts.
 */
package xin.dwy520ryj.bagdesign.analytics

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsEvent(
    val eventId: String,
    val name: String,
    val occurredAtMs: Long,
    val props: Map<String, String>,
)
