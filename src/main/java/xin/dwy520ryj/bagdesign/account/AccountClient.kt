/*
 * Runs the account actions over HTTP: email-code sign-in, token refresh, profile and avatar,
 * logout, account deletion and its cancellation, and data export. JSON calls go through send,
 * which has sendRaw encode a string map as a JSON object, make the request and check the status,
 * and then decodes the reply with the given serializer. The avatar calls use raw, which sends the
 * bytes and content type unchanged. Both paths turn transport errors into AccountFailure.Timeout
 * or Network, return 204 replies unchecked, and pass other statuses to AccountFailure.check.
 */
package xin.dwy520ryj.bagdesign.account

import java.util.UUID

import kotlinx.serialization.DeserializationStrategy

import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiResponse
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment

class AccountClient(
    environment: AppEnvironment,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) : AccountServicing {
    private val baseURL = environment.apiBaseURL

    /**
     * Calls under v1/auth send the install token as the bearer. Calls under v1/account and
     * v1/accounts send the access token.
     */
    override suspend fun requestEmailCode(email: String, purpose: String, installToken: String): EmailCodeAccepted =
        send(EmailCodeAccepted.serializer(), "v1/auth/email-verifications", "POST", installToken, mapOf("email" to email, "purpose" to purpose))

    override suspend fun completeEmailSignIn(email: String, emailCode: String, installToken: String): AccountSession =
        send(AccountSession.serializer(), "v1/auth/email-sessions", "POST", installToken, mapOf("email" to email, "emailCode" to emailCode))

    override suspend fun refresh(refreshToken: String, installToken: String): AccountSession =
        send(AccountSession.serializer(), "v1/auth/refresh", "POST", installToken, mapOf("refreshToken" to refreshToken))

    override suspend fun profile(accessToken: String): AccountProfile = send(AccountProfile.serializer(), "v1/account", "GET", accessToken)

    /**
     * A null displayName is still sent, as a JSON null, not left out.
     */
    override suspend fun updateProfile(displayName: String?, accessToken: String): AccountProfile =
        send(AccountProfile.serializer(), "v1/account/profile", "PATCH", accessToken, mapOf("displayName" to displayName))

    override suspend fun uploadAvatar(data: ByteArray, contentType: String, accessToken: String): AccountProfile {
        val response = raw("v1/account/avatar", "PUT", accessToken, contentType, data)
        // Any decoding failure becomes the same Server failure, and the cause is dropped.
        return runCatching { BridgeCoding.json.decodeFromString<AccountProfile>(response.data.decodeToString()) }
            .getOrElse { throw AccountFailure.Server("头像保存失败，请稍后重试") }
    }

    override suspend fun deleteAvatar(accessToken: String): AccountProfile {
        // A 204 reply comes back from raw with empty data, so it takes the isEmpty branch below.
        val response = raw("v1/account/avatar", "DELETE", accessToken)
        // Without a usable profile in the reply, fetch it separately.
        if (response.data.isEmpty()) return profile(accessToken)
        // A body that does not decode into a profile leads to a second request through profile.
        return runCatching { BridgeCoding.json.decodeFromString<AccountProfile>(response.data.decodeToString()) }
            .getOrElse { profile(accessToken) }
    }

    override suspend fun avatar(accountId: UUID, accessToken: String): ByteArray =
        raw("v1/accounts/${accountId.toString().lowercase()}/avatar", "GET", accessToken).data

    override suspend fun logout(accessToken: String) {
        // The reply body is never read, so only a transport error or AccountFailure.check can make
        // this fail.
        sendRaw("v1/account/logout", "POST", accessToken)
    }

    override suspend fun requestDeletionEmailCode(accessToken: String): EmailCodeAccepted =
        send(EmailCodeAccepted.serializer(), "v1/account/deletion/email-codes", "POST", accessToken)

    override suspend fun requestDeletion(
        method: String,
        emailCode: String?,
        accessToken: String,
    ): AccountDeletionSchedule {
        // A null emailCode leaves the key out entirely, unlike updateProfile, which sends null.
        val body = buildMap {
            put("method", method)
            emailCode?.let { put("emailCode", it) }
        }
        return send(AccountDeletionSchedule.serializer(), "v1/account/deletion", "POST", accessToken, body)
    }

    override suspend fun cancelDeletion(
        method: String,
        email: String?,
        emailCode: String?,
        installToken: String,
    ): AccountSession {
        // Each null argument leaves its key out, so the body may hold only method.
        val body = buildMap {
            put("method", method)
            email?.let { put("email", it) }
            emailCode?.let { put("emailCode", it) }
        }
        return send(AccountSession.serializer(), "v1/auth/account-deletion-cancellations", "POST", installToken, body)
    }

    override suspend fun requestExport(accessToken: String): DataExportJob =
        send(DataExportJob.serializer(), "v1/account/data-exports", "POST", accessToken)

    override suspend fun downloadExport(exportId: UUID, accessToken: String): ByteArray =
        sendRaw("v1/account/data-exports/${exportId.toString().lowercase()}/file", "GET", accessToken).data

    private suspend fun <T> send(
        strategy: DeserializationStrategy<T>,
        path: String,
        method: String,
        bearerToken: String?,
        body: Map<String, String?>? = null,
    ): T {
        val response = sendRaw(path, method, bearerToken, body)
        // A 204 reply reaches this point with empty data, so decoding the empty string throws and
        // the caller gets a Server failure.
        return runCatching {
            BridgeCoding.json.decodeFromString(strategy, response.data.decodeToString())
        }.getOrElse { throw AccountFailure.Server("服务出错，请稍后重试") }
    }

    private suspend fun sendRaw(
        path: String,
        method: String,
        bearerToken: String?,
        body: Map<String, String?>? = null,
    ): ApiResponse {
        // For example, mapOf("displayName" to null) becomes an Obj whose displayName is
        // JSONValue.Null. A null map sends no body at all.
        val encodedBody = body?.mapValues { it.value?.let(JSONValue::Str) ?: JSONValue.Null }
            ?.let(JSONValue::Obj)
            ?.encodeToString()
            ?.encodeToByteArray()
        val response = try {
            api.sendRaw(path, method, bearerToken, encodedBody)
        } catch (error: ApiTransport) {
            // The timeout flag picks Timeout over Network. Exceptions other than ApiTransport pass
            // through unchanged.
            throw if (error.timeout) AccountFailure.Timeout else AccountFailure.Network
        }
        // A 204 skips AccountFailure.check, so its empty data is never inspected.
        if (response.statusCode == 204) return response
        AccountFailure.check(response.statusCode, response.data)
        return response
    }

    private suspend fun raw(
        path: String,
        method: String,
        bearerToken: String?,
        contentType: String? = null,
        body: ByteArray? = null,
    ): ApiResponse {
        val response = try {
            // Unlike sendRaw, this passes the body bytes and contentType straight through, with no
            // JSON encoding.
            api.sendRaw(path, method, bearerToken, body, contentType)
        } catch (error: ApiTransport) {
            throw if (error.timeout) AccountFailure.Timeout else AccountFailure.Network
        }
        if (response.statusCode == 204) return response
        AccountFailure.check(response.statusCode, response.data)
        return response
    }
}
