package xin.dwy520ryj.bagdesign.analytics

/** Transport that uploads a batch of analytics events. */
interface AnalyticsEventSending {
    /**
     * The two versions apply to the whole batch, not each event.
     */
    suspend fun send(events: List<AnalyticsEvent>, appVersion: String, osVersion: String): AnalyticsUploadOutcome
}
