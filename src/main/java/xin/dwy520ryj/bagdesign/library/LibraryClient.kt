/*
 * Wraps the cloud library endpoints, turning list, put and delete into HTTP requests sent through
 * ApiClient with the caller's access token. list and put decode the response JSON through send,
 * while delete uses sendRaw alone and discards the body. Transport errors become CloudSyncFailure
 * values, and every response passes CloudSyncFailure.check before use.
 */
package xin.dwy520ryj.bagdesign.library

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure

/** Cloud-library client backed by [ApiClient] (`/v1/library`). */
class LibraryClient(
    environment: AppEnvironment,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) : LibraryServicing {

    override suspend fun list(accessToken: String): List<LibraryRecord> =
        send<LibraryPage>("v1/library", "GET", accessToken).items

    override suspend fun put(
        itemId: String, kind: String, name: String, payload: JSONValue, accessToken: String,
    ): LibraryRecord {
        // The item id travels in the path, so the JSON body carries only kind, name and payload.
        val body = JSONValue.Obj(
            mapOf("kind" to JSONValue.Str(kind), "name" to JSONValue.Str(name), "payload" to payload),
        ).encodeToString().encodeToByteArray()
        // Uses a 60-second timeout instead of the 20-second default.
        return send("v1/library/$itemId", "PUT", accessToken, body, timeoutSeconds = 60)
    }

    override suspend fun delete(itemId: String, accessToken: String) {
        sendRaw("v1/library/$itemId", "DELETE", accessToken)
    }

    private suspend inline fun <reified T> send(
        path: String, method: String, token: String, body: ByteArray? = null, timeoutSeconds: Long = 20,
    ): T {
        val data = sendRaw(path, method, token, body, timeoutSeconds)
        // Any decode failure is rethrown as CloudSyncFailure.Server, dropping the original error.
        return runCatching { BridgeCoding.json.decodeFromString<T>(data.decodeToString()) }
            .getOrElse { throw CloudSyncFailure.Server("") }
    }

    private suspend fun sendRaw(
        path: String, method: String, token: String, body: ByteArray? = null, timeoutSeconds: Long = 20,
    ): ByteArray {
        val response = try {
            // A JSON content type is sent only when a body exists, so GET and DELETE send none.
            api.sendRaw(
                path, method, token, body,
                if (body != null) "application/json" else null, emptyMap(), timeoutSeconds,
            )
        } catch (error: ApiTransport) {
            // Only transport timeouts map to Timeout; every other transport error maps to Network.
            throw if (error.timeout) CloudSyncFailure.Timeout else CloudSyncFailure.Network
        }
        CloudSyncFailure.check(response.statusCode, response.data)
        return response.data
    }

    /**
     * Matches a response shaped like {"items": [...]}, which list unwraps.
     */
    @Serializable private data class LibraryPage(val items: List<LibraryRecord>)
}
