/*
 * Wraps the community endpoints of the API in suspend methods that build request paths and JSON
 * bodies, then return decoded objects, raw bytes or nothing. Every public method goes through
 * send, which calls ApiClient.sendRaw with the caller's token, turns transport errors into
 * CloudSyncFailure values and lets CloudSyncFailure.check judge the status before the bytes come
 * back. Methods that return objects pass those bytes to decode, which parses them with
 * BridgeCoding.json. No state is kept between calls besides the base URL and the client.
 */
package xin.dwy520ryj.bagdesign.community

import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

import kotlinx.serialization.KSerializer

import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.sync.CloudProjectSummary
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure

/**
 * When no ApiClient is given, one is built from the same baseURL, so both always point at one
 * server.
 */
class CommunityClient(
    private val baseURL: String,
    private val api: ApiClient = ApiClient(baseURL),
) {
    /**
     * Form-encodes a query value as UTF-8, so a space becomes "+" and "&" becomes "%26", keeping
     * user text from splitting into extra parameters; path segments elsewhere are inserted without
     * this.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
    /**
     * Locale.ROOT keeps the lowercasing independent of the device locale, so the same id always
     * yields the same path segment.
     */
    private fun UUID.canonical(): String = toString().lowercase(Locale.ROOT)

    /**
     * Only the text parameters pass through enc; offset is an Int and goes into the query as its
     * decimal digits.
     */
    suspend fun list(
        query: String,
        scope: String,
        feed: String,
        offset: Int,
        token: String,
    ): CommunityPage =
        decode(
            CommunityPage.serializer(),
            send(
                "v1/community?q=${enc(query)}&scope=${enc(scope)}&feed=${enc(feed)}&offset=$offset",
                "GET",
                token,
            ),
        )

    /**
     * Setting and clearing a reaction use the same URL and differ only in method, PUT when on is
     * true and DELETE otherwise; the response body is discarded and failures arrive as exceptions
     * from send.
     */
    suspend fun react(targetKind: String, targetId: UUID, reaction: String, on: Boolean, token: String) {
        send(
            "v1/community/reactions/$targetKind/${targetId.canonical()}/$reaction",
            if (on) "PUT" else "DELETE",
            token,
        )
    }

    suspend fun follow(authorId: UUID, on: Boolean, token: String) {
        send(
            "v1/community/authors/${authorId.canonical()}/follow",
            if (on) "PUT" else "DELETE",
            token,
        )
    }

    /**
     * The reason travels in a JSON body of the form {"reason": "..."} rather than in the path.
     */
    suspend fun report(targetKind: String, targetId: UUID, reason: String, token: String) {
        send(
            "v1/community/reports/$targetKind/${targetId.canonical()}",
            "POST",
            token,
            JSONValue.Obj(mapOf("reason" to JSONValue.Str(reason))).encodeToString().encodeToByteArray(),
        )
    }

    suspend fun publish(
        projectId: String,
        authorName: String,
        name: String,
        coverSha256: String?,
        token: String,
    ): CommunityItem {
        // The map is mutable so the optional cover hash can be added afterwards.
        val values =
            mutableMapOf<String, JSONValue>(
                "authorName" to JSONValue.Str(authorName),
                "name" to JSONValue.Str(name),
            )
        // A null coverSha256 leaves the key out entirely instead of sending JSON null.
        if (coverSha256 != null) values["coverSha256"] = JSONValue.Str(coverSha256)
        return decode(
            CommunityItem.serializer(),
            send(
                "v1/community/projects/$projectId",
                "PUT",
                token,
                JSONValue.Obj(values).encodeToString().encodeToByteArray(),
            ),
        )
    }

    /**
     * The target project id is sent in the body while the community item id goes in the path; the
     * server's reply decodes as a cloud project summary.
     */
    suspend fun copy(item: UUID, projectId: String, token: String): CloudProjectSummary =
        decode(
            CloudProjectSummary.serializer(),
            send(
                "v1/community/${item.canonical()}/copy",
                "POST",
                token,
                JSONValue.Obj(mapOf("projectId" to JSONValue.Str(projectId)))
                    .encodeToString()
                    .encodeToByteArray(),
            ),
        )

    suspend fun withdraw(item: UUID, token: String) {
        send("v1/community/${item.canonical()}", "DELETE", token)
    }

    /**
     * Cover bytes are returned as received, without decoding.
     */
    suspend fun cover(item: UUID, token: String): ByteArray =
        send("v1/community/${item.canonical()}/cover", "GET", token)

    suspend fun listLibrary(
        kind: String,
        query: String,
        scope: String,
        offset: Int,
        token: String,
    ): CommunityLibraryPage =
        decode(
            CommunityLibraryPage.serializer(),
            send(
                "v1/community/library?kind=${enc(kind)}&q=${enc(query)}&scope=${enc(scope)}&offset=$offset",
                "GET",
                token,
            ),
        )

    suspend fun libraryPreview(item: UUID, token: String): ByteArray =
        send("v1/community/library/${item.canonical()}/preview", "GET", token)

    suspend fun libraryAsset(item: UUID, sha256: String, token: String): ByteArray =
        send("v1/community/library/${item.canonical()}/assets/$sha256", "GET", token)

    /**
     * The payload JSONValue is embedded unchanged under "payload" beside the three string fields.
     */
    suspend fun publishLibrary(
        kind: String,
        itemId: String,
        authorName: String,
        name: String,
        payload: JSONValue,
        previewSha256: String,
        token: String,
    ): CommunityLibraryItem =
        decode(
            CommunityLibraryItem.serializer(),
            send(
                "v1/community/library/$kind/$itemId",
                "PUT",
                token,
                JSONValue.Obj(
                    mapOf(
                        "authorName" to JSONValue.Str(authorName),
                        "name" to JSONValue.Str(name),
                        "payload" to payload,
                        "previewSha256" to JSONValue.Str(previewSha256),
                    ),
                ).encodeToString().encodeToByteArray(),
            ),
        )

    suspend fun copyLibrary(item: UUID, token: String): CommunityLibraryItem =
        decode(
            CommunityLibraryItem.serializer(),
            send("v1/community/library/${item.canonical()}/copy", "POST", token),
        )

    suspend fun withdrawLibrary(item: UUID, token: String) {
        send("v1/community/library/${item.canonical()}", "DELETE", token)
    }

    /**
     * The bytes are read as UTF-8 text; any exception from decoding, whether malformed JSON or a
     * mismatched shape, is replaced by CloudSyncFailure.Server with an empty message.
     */
    private fun <T> decode(serializer: KSerializer<T>, data: ByteArray): T =
        runCatching { BridgeCoding.json.decodeFromString(serializer, data.decodeToString()) }
            .getOrElse { throw CloudSyncFailure.Server("") }

    private suspend fun send(
        path: String,
        method: String,
        token: String,
        body: ByteArray? = null,
    ): ByteArray {
        // A GET is given 20 seconds and every other method 120 seconds.
        val response = try {
            // Writes get a longer timeout than reads.
            api.sendRaw(
                path,
                method,
                token,
                body = body,
                contentType = "application/json",
                timeoutSeconds = if (method == "GET") 20L else 120L,
            )
        } catch (transport: ApiTransport) {
            // Only ApiTransport is caught; its timeout flag chooses between the Timeout and
            // Network failures.
            throw if (transport.timeout) CloudSyncFailure.Timeout else CloudSyncFailure.Network
        }
        // check runs before the data is returned, so callers only ever receive bytes from
        // responses it let through.
        CloudSyncFailure.check(response.statusCode, response.data)
        return response.data
    }
}
