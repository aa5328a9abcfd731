package xin.dwy520ryj.bagdesign.analytics

import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider

/**
 * `POST /v1/analytics/events`, authenticated by the app-install credential. A 2xx is reported as
 * delivered, a well-formed rejection (400/413/422) or an unencodable batch as rejected, and
 * transport errors and every other status as retry-later. A 401 first triggers one
 * discard-and-re-enroll retry.
 */
class AnalyticsAPIClient(
    environment: AppEnvironment,
    private val identity: InstallIdentityProvider,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) : AnalyticsEventSending {
    override suspend fun send(
        events: List<AnalyticsEvent>,
        appVersion: String,
        osVersion: String,
    ): AnalyticsUploadOutcome {
        // An encoding failure will recur for the same batch, so it is rejected rather than
        // retried.
        val body = runCatching {
            BridgeCoding.json.encodeToString(
                AnalyticsEventBatch.serializer(),
                AnalyticsEventBatch(
                    appVersion = appVersion,
                    osVersion = osVersion,
                    events = events,
                ),
            ).encodeToByteArray()
        }.getOrElse { return AnalyticsUploadOutcome.REJECTED }
        // A missing credential says nothing about the batch itself, so the batch stays eligible
        // for retry.
        val credential = runCatching { identity.credential() }.getOrNull()
            ?: return AnalyticsUploadOutcome.RETRY_LATER
        val first = post(body, credential.installToken)
            ?: return AnalyticsUploadOutcome.RETRY_LATER
        if (first != 401) {
            return outcome(first)
        }
        // The server rejected the token: discard the credential, fetch a fresh one and retry once.
        identity.discard(credential)
        val refreshed = runCatching { identity.credential() }.getOrNull()
            ?: return AnalyticsUploadOutcome.RETRY_LATER
        // A second 401 falls through to RETRY_LATER in outcome, so there is only one re-enroll per
        // send.
        val second = post(body, refreshed.installToken)
            ?: return AnalyticsUploadOutcome.RETRY_LATER
        return outcome(second)
    }

    /**
     * Null means no status was received: any exception from sendRaw counts as a transport failure.
     */
    private suspend fun post(body: ByteArray, token: String): Int? = try {
        api.sendRaw(
            path = BASE_PATH,
            method = "POST",
            token = token,
            body = body,
            contentType = "application/json",
            extraHeaders = emptyMap(),
            timeoutSeconds = TIMEOUT_SECONDS,
        ).statusCode
    } catch (e: Exception) {
        null
    }

    companion object {
        const val TIMEOUT_SECONDS = 30L

        private const val BASE_PATH = "v1/analytics/events"

        fun outcome(statusCode: Int): AnalyticsUploadOutcome = when (statusCode) {
            in 200..299 -> AnalyticsUploadOutcome.DELIVERED
            // Resending the same body would fail the same way, so these statuses drop the batch.
            400, 413, 422 -> AnalyticsUploadOutcome.REJECTED
            else -> AnalyticsUploadOutcome.RETRY_LATER
        }
    }
}
