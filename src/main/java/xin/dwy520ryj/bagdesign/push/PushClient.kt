package xin.dwy520ryj.bagdesign.push

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.account.AccountFailure
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiResponse
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment

/**
 * Registers/unregisters device tokens under `v1/push/devices` as bearer-authenticated calls. A 2xx is success;
 * anything else is a generic network failure.
 *
 * @param environment the app environment whose API base URL backs the default `ApiClient`.
 */
class PushClient(environment: AppEnvironment, private val api: ApiClient = ApiClient(environment.apiBaseURL)) : PushServicing {
    /** Registers [token], sending the given environment in the JSON body. */
    override suspend fun register(token: String, environment: String, accessToken: String) {
        // The body is a JSON object with one field, environment, holding the passed string. The
        // token travels only in the path.
        val response = api.sendRaw(
            method = "PUT", path = "v1/push/devices/$token",
            body = BridgeCoding.json.encodeToString(RegisterBody.serializer(), RegisterBody(environment)).encodeToByteArray(),
            contentType = "application/json", token = accessToken, timeoutSeconds = 15L,
        )
        // Returns normally only on a 2xx. Every other status reaches the caller as a thrown
        // failure.
        send(response)
    }

    override suspend fun unregister(token: String, accessToken: String) {
        val response = api.sendRaw(
            method = "DELETE", path = "v1/push/devices/$token", token = accessToken,
            body = null, contentType = null, extraHeaders = emptyMap(), timeoutSeconds = 15L,
        )
        send(response)
    }

    private fun send(response: ApiResponse) {
        // Any status outside 200..299 throws AccountFailure.Network, including 3xx and 404, and
        // the response body is never read.
        if (response.statusCode !in 200..299) throw AccountFailure.Network
    }

    @Serializable
    private data class RegisterBody(val environment: String)
}
