/*
 * Turns membership status reads, purchase submissions and code redemptions into authenticated JSON
 * requests through the shared ApiClient. Each call goes through send or sendRedemption. These map
 * transport errors to AccountFailure, run check on the status code and only then decode the body.
 * Redemption is a two-request sequence: the code is posted first, then status is fetched.
 */
package xin.dwy520ryj.bagdesign.membership

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.account.AccountFailure
import xin.dwy520ryj.bagdesign.api.APIErrorBody
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment

// Membership calls against the `/v1` membership endpoints plus the CDK redemption,
// sent with the caller's access token through the shared [ApiClient].
class MembershipClient(
    environment: AppEnvironment,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) : MembershipServicing {

    override suspend fun status(accessToken: String): MembershipStatus = send("v1/membership", "GET", accessToken, null)

    override suspend fun submit(purchase: SignedPurchase, accessToken: String): MembershipStatus {
        // The renewal key is left out entirely when signedRenewalInfo is null, rather than sent
        // with a null value.
        val body = buildMap {
            put("signedTransaction", purchase.signedTransaction)
            purchase.signedRenewalInfo?.let { put("signedRenewalInfo", it) }
            put("store", "google-play")
        }
        return send("v1/membership/app-store/transactions", "POST", accessToken, body)
    }

    override suspend fun redeem(code: String, accessToken: String): MembershipStatus {
        // If the redemption throws, status is never fetched. On success, the returned status
        // reflects the post-redemption state.
        sendRedemption(code, accessToken)
        return status(accessToken)
    }

    private suspend fun sendRedemption(code: String, token: String) {
        val response = try {
            api.sendJson("v1/cdk/redemptions", "POST", token, mapOf("code" to code))
        } catch (transport: ApiTransport) {
            throw if (transport.timeout) AccountFailure.Timeout else AccountFailure.Network
        }
        check(response.statusCode, response.data)
        try {
            // The decoded ack is discarded. It only confirms the body has a string code field, and
            // any decode failure becomes a generic Server failure.
            BridgeCoding.json.decodeFromString(RedemptionAck.serializer(), response.data.decodeToString())
        } catch (_: Throwable) {
            throw AccountFailure.Server("服务出错，请稍后重试")
        }
    }

    private suspend fun send(path: String, method: String, token: String, body: Map<String, String>?): MembershipStatus {
        val response = try {
            api.sendJson(path, method, token, body)
        } catch (transport: ApiTransport) {
            throw if (transport.timeout) AccountFailure.Timeout else AccountFailure.Network
        }
        // Error statuses throw here, so decoding only ever sees responses that check let through.
        check(response.statusCode, response.data)
        return try {
            BridgeCoding.json.decodeFromString(MembershipStatus.serializer(), response.data.decodeToString())
        } catch (_: Throwable) {
            throw AccountFailure.Server("服务出错，请稍后重试")
        }
    }

    private fun check(status: Int, data: ByteArray) {
        // For these statuses, a decodable error body becomes a MembershipRejection carrying the
        // server's code and message. For example, a 409 with an unreadable body falls through to
        // AccountFailure.check, as does every other status.
        if (status in listOf(400, 404, 409, 410, 422)) {
            APIErrorBody.decode(data)?.let { throw MembershipRejection(it.code, it.message) }
        }
        AccountFailure.check(status, data)
    }

    @Serializable
    private data class RedemptionAck(val code: String)
}
