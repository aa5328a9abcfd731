/*
 * Wraps the share endpoints of the API. Each public method sends one request through send, which
 * turns transport errors into ShareFailure values and passes the status and body to
 * ShareFailure.check. The body is then parsed as a ProjectShare by decode. All calls carry the
 * caller's access token, and only addCover sends a body.
 */
package xin.dwy520ryj.bagdesign.share

import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment

/** 香包分享：发布 / 撤销 / 状态 / 上传与清除分享封面。封面以 image/png 原始字节上传。 */
class ShareClient(
    environment: AppEnvironment,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) : ShareServicing {
    /**
     * get, publish and revoke hit the same project path and differ only in HTTP method: GET, PUT
     * and DELETE.
     */
    override suspend fun get(projectId: String, accessToken: String): ProjectShare =
        decode(send("v1/share/projects/$projectId", "GET", accessToken))

    override suspend fun publish(projectId: String, accessToken: String): ProjectShare =
        decode(send("v1/share/projects/$projectId", "PUT", accessToken))

    override suspend fun revoke(projectId: String, accessToken: String): ProjectShare =
        decode(send("v1/share/projects/$projectId", "DELETE", accessToken))

    /**
     * The PNG bytes go up raw with a 60-second timeout instead of send's default of 20.
     */
    override suspend fun addCover(projectId: String, data: ByteArray, accessToken: String): ProjectShare =
        decode(
            send("v1/share/projects/$projectId/covers", "POST", accessToken, body = data,
                contentType = "image/png", timeoutSeconds = 60L),
        )

    override suspend fun clearCovers(projectId: String, accessToken: String): ProjectShare =
        decode(send("v1/share/projects/$projectId/covers", "DELETE", accessToken))

    private fun decode(data: ByteArray): ProjectShare =
        try {
            BridgeCoding.json.decodeFromString(
                ProjectShare.serializer(), data.decodeToString(),
            )
        } catch (e: Throwable) {
            // Any parse failure, whatever its type, becomes ShareFailure.Server with an empty
            // message, so the original cause is dropped.
            throw ShareFailure.Server("")
        }

    private suspend fun send(
        path: String,
        method: String,
        token: String,
        body: ByteArray? = null,
        contentType: String? = null,
        timeoutSeconds: Long = 20L,
    ): ByteArray {
        val response = try {
            api.sendRaw(path, method, token, body, contentType = contentType,
                timeoutSeconds = timeoutSeconds)
        } catch (transport: ApiTransport) {
            // Transport errors are sorted by their timeout flag, while other exception types pass
            // through unchanged.
            throw if (transport.timeout) ShareFailure.Timeout else ShareFailure.Network
        }
        ShareFailure.check(response.statusCode, response.data)
        return response.data
    }
}
