/*
 * Uploads crash reports as one JSON batch with the install token and reduces the reply to an
 * outcome. The body is encoded once and the same bytes are reused for the single retry after a
 * 401.
 */
package xin.dwy520ryj.bagdesign.diagnostics

import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import kotlin.coroutines.cancellation.CancellationException

/** POST /v1/diagnostics/reports. Maps HTTP status to CrashUploadOutcome: 2xx -> success;
 *  400, 413, 422 -> rejected; 401 -> discard credential, re-obtain once, retry once; other ->
 *  retry later. */
class CrashReportAPIClient(
    environment: AppEnvironment,
    private val identity: InstallIdentityProvider,
    private val api: ApiClient = ApiClient(environment.apiBaseURL)
) : CrashReportSending {

    override suspend fun send(reports: List<CrashReport>): CrashUploadOutcome {
        val body = runCatching {
            BridgeCoding.json.encodeToString(CrashReportBatch.serializer(), CrashReportBatch(reports))
                .encodeToByteArray()
        }.getOrNull() ?: return CrashUploadOutcome.REJECTED
        // A credential that cannot be obtained, whether by a thrown error or a null result, yields
        // RETRY_LATER before any request is sent.
        val credential = runCatching { identity.credential() }.getOrNull()
            ?: return CrashUploadOutcome.RETRY_LATER
        val first = post(body, credential.installToken) ?: return CrashUploadOutcome.RETRY_LATER
        // Only a 401 reaches the renewal path. For example, 503 goes straight to outcome() as
        // RETRY_LATER and 413 as REJECTED.
        if (first != 401) return outcome(first)
        // The credential is discarded before credential() is called again. A second 401 is not
        // renewed again; outcome(401) maps it to RETRY_LATER.
        identity.discard(credential)
        val renewed = runCatching { identity.credential() }.getOrNull() ?: return CrashUploadOutcome.RETRY_LATER
        val retry = post(body, renewed.installToken) ?: return CrashUploadOutcome.RETRY_LATER
        return outcome(retry)
    }

    // Returns the HTTP status, or null when the request fails.
    private suspend fun post(body: ByteArray, token: String): Int? = try {
        api.sendRaw(
            "v1/diagnostics/reports",
            "POST",
            token,
            body,
            "application/json",
            emptyMap(),
            TIMEOUT_SECONDS
        ).statusCode
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine stops instead of the cancellation
        // being counted as a failed request.
        throw e
    } catch (e: Exception) {
        // Any other exception becomes null, which callers map to RETRY_LATER.
        null
    }

    companion object {
        const val TIMEOUT_SECONDS = 30L

        /**
         * For example, 204 gives DELIVERED, and 404 or 500 gives RETRY_LATER.
         */
        fun outcome(status: Int): CrashUploadOutcome = when (status) {
            in 200..299 -> CrashUploadOutcome.DELIVERED
            400, 413, 422 -> CrashUploadOutcome.REJECTED
            else -> CrashUploadOutcome.RETRY_LATER
        }
    }
}
