/*
 * Wraps an HTTP API client to create AI image jobs, then list, fetch, cancel and retry them, and
 * download image bytes. Each public method builds a path and calls the private send, which calls
 * sendRaw, turns ApiTransport exceptions into AIImageFailure.Network and lets AIImageFailure.check
 * judge the status code and body. Job responses then pass through decode to become ServerJob
 * values.
 */
package xin.dwy520ryj.bagdesign.aiimage

import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.KSerializer
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiResponse
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.tasks.ServerJob
import xin.dwy520ryj.bagdesign.tasks.ServerJobList

class AIImageClient(
    environment: AppEnvironment,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) : AIImageServicing {

    override suspend fun create(
        projectId: String,
        kind: AIImageKind,
        note: String?,
        references: List<String>,
        idempotencyKey: String,
        accessToken: String,
    ): ServerJob {
        // A linked map keeps insertion order, so the JSON keys come out as projectId, kind,
        // references, and then note when it is present.
        val payload = linkedMapOf<String, JSONValue>(
            "projectId" to JSONValue.Str(projectId),
            "kind" to JSONValue.Str(kind.wire),
            "references" to JSONValue.Arr(references.map { JSONValue.Str(it) }),
        )
        // A null or empty note leaves the key out of the body entirely instead of sending an empty
        // string.
        if (!note.isNullOrEmpty()) payload["note"] = JSONValue.Str(note)
        val body = JSONValue.Obj(payload).encodeToString().encodeToByteArray()
        val response = send(
            path = "v1/ai-images",
            method = "POST",
            token = accessToken,
            body = body,
            extraHeaders = mapOf("Idempotency-Key" to idempotencyKey),
        )
        return decode(ServerJob.serializer(), response.data)
    }

    override suspend fun jobs(projectId: String, accessToken: String): List<ServerJob> {
        // The project ID is form-encoded as UTF-8, so a space becomes "+", and the type filter is
        // always ai.image.
        val response = send("v1/jobs?projectId=${URLEncoder.encode(projectId, "UTF-8")}&type=ai.image", "GET", accessToken)
        return decode(ServerJobList.serializer(), response.data).jobs
    }

    override suspend fun job(jobId: UUID, accessToken: String): ServerJob {
        val response = send("v1/jobs/${jobId.lowercaseText()}", "GET", accessToken)
        return decode(ServerJob.serializer(), response.data)
    }

    override suspend fun cancel(jobId: UUID, accessToken: String): ServerJob {
        val response = send("v1/jobs/${jobId.lowercaseText()}/cancel", "POST", accessToken)
        return decode(ServerJob.serializer(), response.data)
    }

    override suspend fun retry(jobId: UUID, accessToken: String): ServerJob {
        val response = send("v1/jobs/${jobId.lowercaseText()}/retry", "POST", accessToken)
        return decode(ServerJob.serializer(), response.data)
    }

    override suspend fun image(imageId: UUID, accessToken: String): ByteArray {
        // A 60-second timeout for the binary image download.
        val response = send(
            "v1/ai-images/${imageId.lowercaseText()}",
            "GET",
            accessToken,
            timeoutSeconds = 60,
        )
        // The body is returned as raw bytes with no JSON decoding; send has already checked the
        // status.
        return response.data
    }

    /**
     * Any exception thrown while parsing becomes AIImageFailure.Server with an empty message, and
     * the original exception is dropped.
     */
    private fun <T> decode(serializer: KSerializer<T>, data: ByteArray): T {
        return runCatching {
            BridgeCoding.json.decodeFromString(serializer, data.decodeToString())
        }.getOrElse { throw AIImageFailure.Server("") }
    }

    private suspend fun send(
        path: String,
        method: String,
        token: String,
        body: ByteArray? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        timeoutSeconds: Long = 20,
    ): ApiResponse {
        // The timeout is 20 seconds unless the caller passes another value, and the content type
        // is always application/json, even when the body is null.
        val response = try {
            api.sendRaw(
                path,
                method,
                token,
                body,
                "application/json",
                extraHeaders,
                timeoutSeconds,
            )
        } catch (_: ApiTransport) {
            throw AIImageFailure.Network
        }
        AIImageFailure.check(response.statusCode, response.data)
        return response
    }

    /**
     * Job and image IDs go into paths as lowercase text.
     */
    private fun UUID.lowercaseText(): String = toString().lowercase()
}
