/*
 * Gates AI-bound requests on a data-sharing consent stored on the server. requiresConsent picks
 * out POST calls to the AI endpoints. authorize reads the consent status and prompts through the
 * caller's ask callback only when consent is not yet granted. It saves the answer with decide,
 * then returns either null to let the request proceed or a substitute error response. All reads go
 * through decode, which turns non-2xx or unparsable replies into null.
 */
package xin.dwy520ryj.bagdesign.privacy

import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiResponse
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding

object AiDataSharing {
    // Endpoints whose POST requests forward user content to the third-party AI.
    private val paths = Regex(
        "^v1/(design-intent/(interpret(-photo|-part-photo)?|jobs/(text|photo|part-photo))|" +
            "assistant/(reviews(/jobs)?|form/(fill|suggest|jobs/(fill|suggest))|sessions/[^/]+/turns|turns/[^/]+/tool-results)|" +
            "ai-images|jobs/[^/]+/retry|ai/smoke)/?$",
    )

    /**
     * The method match is case-sensitive. Leading slashes are stripped and the pattern allows one
     * trailing slash, so "/v1/ai-images/" matches.
     */
    fun requiresConsent(method: String, path: String): Boolean =
        method == "POST" && paths.matches(path.trimStart('/'))

    suspend fun status(api: ApiClient, token: String?): AiDataSharingStatus? {
        val response = api.sendRaw("v1/ai-data-sharing", "GET", token, null)
        return decode(response)
    }

    suspend fun decide(api: ApiClient, token: String?, status: AiDataSharingStatus, granted: Boolean) =
        api.sendJson(
            "v1/ai-data-sharing",
            "PUT",
            token.orEmpty(),
            mapOf(
                "decision" to if (granted) "GRANTED" else "DENIED",
                "policyVersion" to status.policyVersion,
            ),
        )

    // Returns null when sharing is allowed, otherwise the response to hand back instead of the request.
    suspend fun authorize(
        api: ApiClient,
        token: String?,
        ask: suspend (AiDataSharingStatus) -> Boolean,
    ): ApiResponse? {
        val response = api.sendRaw("v1/ai-data-sharing", "GET", token, null)
        // A 401 is handed back unchanged so the caller sees the auth failure rather than a 503.
        if (response.statusCode == 401) return response
        val current = decode(response) ?: return unavailable()
        if (current.granted) return null
        val granted = ask(current)
        // A denial is saved too. The request then proceeds only if the user granted consent and
        // the server's returned status also confirms it.
        val decisionResponse = decide(api, token, current, granted)
        if (decisionResponse.statusCode == 401) return decisionResponse
        val saved = decode(decisionResponse) ?: return unavailable()
        if (granted && saved.granted) return null
        return ApiResponse(
            403,
            """{"code":"AI_DATA_SHARING_REQUIRED","message":"未同意向第三方 AI 发送内容"}""".encodeToByteArray(),
        )
    }

    /**
     * Any parse error becomes null, which authorize maps to the 503 response.
     */
    private fun decode(response: ApiResponse): AiDataSharingStatus? =
        if (response.statusCode !in 200..299) null
        else runCatching {
            BridgeCoding.json.decodeFromString(AiDataSharingStatus.serializer(), response.data.decodeToString())
        }.getOrNull()

    private fun unavailable() = ApiResponse(
        503,
        """{"code":"AI_DATA_SHARING_UNAVAILABLE","message":"无法读取 AI 授权状态，请稍后重试"}""".encodeToByteArray(),
    )
}
