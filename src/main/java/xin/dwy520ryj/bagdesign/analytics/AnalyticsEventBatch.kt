package xin.dwy520ryj.bagdesign.analytics

import kotlinx.serialization.Serializable

/** Batch of analytics events sent together with the app and OS versions. */
@Serializable
internal data class AnalyticsEventBatch(
    val appVersion: String,
    val osVersion: String,
    val events: List<AnalyticsEvent>,
)
