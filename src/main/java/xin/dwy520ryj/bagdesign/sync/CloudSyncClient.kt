/*
 * Implements CloudSyncServicing over HTTP for cloud projects and assets addressed by SHA-256,
 * using ApiClient. Every public method builds a path under v1/sync and calls send. send turns
 * transport exceptions into CloudSyncFailure timeout or network errors and passes the status to
 * CloudSyncFailure.check before returning the raw bytes. JSON replies then go through decode, and
 * JSON request bodies are encoded with BridgeCoding.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment

/**
 * By default the api client is built from the environment's apiBaseURL, but a caller can pass its
 * own.
 */
class CloudSyncClient(
    environment: AppEnvironment,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) : CloudSyncServicing {

    override suspend fun list(accessToken: String): CloudProjectList =
        decode(CloudProjectList.serializer(), send("v1/sync/projects", "GET", accessToken))

    override suspend fun project(projectId: String, accessToken: String): CloudProjectDocument =
        decode(
            CloudProjectDocument.serializer(),
            send("v1/sync/projects/$projectId", "GET", accessToken),
        )

    /**
     * The body is the JSON of CloudPush sent as bytes, with a 60-second timeout instead of send's
     * default 20.
     */
    override suspend fun push(projectId: String, body: CloudPush, accessToken: String): CloudProjectSummary =
        decode(
            CloudProjectSummary.serializer(),
            send(
                "v1/sync/projects/$projectId",
                "PUT",
                accessToken,
                BridgeCoding.encodeToString(CloudPush.serializer(), body).encodeToByteArray(),
                "application/json",
                timeoutSeconds = 60,
            ),
        )

    /**
     * The response body is discarded, so only exceptions from send reach the caller.
     */
    override suspend fun delete(projectId: String, accessToken: String) {
        send("v1/sync/projects/$projectId", "DELETE", accessToken)
    }

    override suspend fun missingAssets(hashes: List<String>, accessToken: String): List<String> {
        // An empty list returns at once without sending a request.
        if (hashes.isEmpty()) return emptyList()
        val body = BridgeCoding.encodeToString(
            Hashes.serializer(),
            Hashes(hashes),
        ).encodeToByteArray()
        return decode(
            MissingAssets.serializer(),
            send("v1/sync/assets/missing", "POST", accessToken, body, "application/json"),
        ).missing
    }

    override suspend fun uploadAsset(sha256: String, data: ByteArray, accessToken: String) {
        // The raw bytes are sent as application/octet-stream, with a 120-second timeout.
        send("v1/sync/assets/$sha256", "PUT", accessToken, data, "application/octet-stream", timeoutSeconds = 120)
    }

    /**
     * The bytes are returned as received and not passed through decode.
     */
    override suspend fun downloadAsset(sha256: String, accessToken: String): ByteArray =
        send("v1/sync/assets/$sha256", "GET", accessToken, timeoutSeconds = 120)

    @Serializable
    private data class Hashes(val hashes: List<String>)

    @Serializable
    private data class MissingAssets(val missing: List<String>)

    // Any parse failure is reported as a server error.
    private fun <T> decode(strategy: DeserializationStrategy<T>, data: ByteArray): T =
        runCatching { BridgeCoding.json.decodeFromString(strategy, data.decodeToString()) }
            .getOrElse { throw CloudSyncFailure.Server("") }

    private suspend fun send(
        path: String,
        method: String,
        accessToken: String,
        body: ByteArray? = null,
        contentType: String? = null,
        timeoutSeconds: Long = 20,
    ): ByteArray {
        val response = try {
            api.sendRaw(path, method, accessToken, body, contentType, timeoutSeconds = timeoutSeconds)
        } catch (transport: ApiTransport) {
            // The transport's timeout flag decides between Timeout and Network.
            throw if (transport.timeout) CloudSyncFailure.Timeout else CloudSyncFailure.Network
        }
        // check runs before the data is returned, so any response it rejects never reaches decode.
        CloudSyncFailure.check(response.statusCode, response.data)
        return response.data
    }
}
