/*
 * Sends the design assistant's requests to the backend and decodes the JSON replies into assistant
 * types. Review, form fill and form suggestion each run as a background job through
 * TaskCenter.shared, using a new JobsAPIClient and a fresh UUID idempotency key. The other calls
 * go straight through request and the private send, using the install token and retrying once
 * after a 401. Transport errors, job errors, failed statuses and undecodable bodies all surface as
 * AssistantFailure values.
 */
package xin.dwy520ryj.bagdesign.assistant

import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.decodeFromString
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiResponse
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.designintent.MakeForm
import xin.dwy520ryj.bagdesign.designintent.MakeFormCheck
import xin.dwy520ryj.bagdesign.designintent.MakeFormFill
import xin.dwy520ryj.bagdesign.designintent.MakeFormSuggestions
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskError
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskKind
import xin.dwy520ryj.bagdesign.tasks.JobsAPIClient
import xin.dwy520ryj.bagdesign.tasks.TaskCenter
import xin.dwy520ryj.bagdesign.tasks.TaskHandle

/** 助手接口层：ai 路由直接请求，审图与表单任务经任务中心 Jobs 执行。 */
class AssistantAPIClient(
    environment: AppEnvironment,
    private val identity: InstallIdentityProvider,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) : AssistantServicing {

    /**
     * Kept so that each job can build its own JobsAPIClient against the same base URL as api.
     */
    private val baseURL: String = environment.apiBaseURL

    override suspend fun review(submission: ReviewSubmission, handle: TaskHandle?): ProjectReview {
        // Each image is turned into a data URL by jpegDataUrl and keyed by its name; associate
        // keeps the last entry when two images share a name.
        val images = submission.images.associate { (name, bytes) -> name to jpegDataUrl(bytes) }
        val body = mutableMapOf<String, JSONValue>(
            "projectId" to JSONValue.Str(submission.projectId),
            "digest" to submission.digest,
            "images" to JSONValue.Obj(images),
        )
        // Optional fields are added only when present, so they are left out of the JSON rather
        // than sent as null.
        submission.revisionId?.let { body["revisionId"] = JSONValue.Str(it) }
        submission.make?.let { body["make"] = it }
        // Job label: for example, a digest name of "" or no "name" key gives "当前项目".
        val title = submission.digest.get("name")?.stringValue.orEmpty().ifEmpty { "当前项目" }
        // A new random key on every call means a repeated review is submitted as a separate job.
        val out = try {
            TaskCenter.shared.run(
                kind = BackgroundTaskKind.REVIEW,
                body = JSONValue.Obj(body),
                idempotencyKey = UUID.randomUUID().toString(),
                detail = title,
                handle = handle,
                via = JobsAPIClient(baseURL, identity, api),
            )
        } catch (cause: BackgroundTaskError) {
            // Task-centre errors are translated here, so callers only ever catch AssistantFailure
            // from this method.
            throw AssistantFailure.from(cause)
        }
        return try {
            // The job output is re-encoded to text and decoded as ProjectReview; any decoding
            // error becomes AssistantFailure.Server.
            BridgeCoding.json.decodeFromString<ProjectReview>(out.encodeToString())
        } catch (cause: Throwable) { throw AssistantFailure.Server }
    }

    /** 读最近一份审图笔记——无笔记（NotFound）返 null。 */
    override suspend fun latestReview(projectId: String): ProjectReview? = try {
        // projectId is URL-encoded because it is placed into the query string.
        val path = "v1/assistant/reviews/latest?projectId=" + URLEncoder.encode(projectId, "UTF-8")
        // This local credential shadows the provider, so the retry below goes through
        // this.identity to discard it and fetch a new one.
        val identity = identity.credential()
        var response = send(path, "GET", null, identity.installToken)
        if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            this.identity.discard(identity)
            response = send(path, "GET", null, this.identity.credential().installToken)
        }
        // A NotFound thrown here, after the retry, is caught by the outer catch and returned as
        // null.
        AssistantFailure.check(response.statusCode, response.data)
        // The type is nullable so that a JSON null body also yields null instead of a decode
        // error.
        try { BridgeCoding.json.decodeFromString<ProjectReview?>(response.data.decodeToString()) }
        catch (cause: Throwable) { throw AssistantFailure.Server }
    } catch (cause: AssistantFailure.NotFound) { null }

    override suspend fun openSession(projectId: String): AssistantSessionView =
        request("v1/assistant/sessions", "POST",
            JSONValue.Obj(mapOf("projectId" to JSONValue.Str(projectId)))
        )

    /**
     * Overloads the private send by parameter list; this one posts a chat turn to an existing
     * session.
     */
    override suspend fun send(sessionId: String, text: String, images: List<ByteArray>, digest: JSONValue?, selection: JSONValue?): AssistantTurn {
        val body = mutableMapOf<String, JSONValue>(
            "text" to JSONValue.Str(text),
            "images" to JSONValue.Arr(images.map { jpegDataUrl(it) }),
        )
        // Digest and selection are attached only when given.
        digest?.let { body["digest"] = it }
        selection?.let { body["selection"] = it }
        return request("v1/assistant/sessions/$sessionId/turns", "POST", JSONValue.Obj(body))
    }

    override suspend fun turn(turnId: String): AssistantTurn =
        request("v1/assistant/turns/$turnId", "GET", null)

    /**
     * Each tool result becomes an object holding its toolCallId, its raw result and its images as
     * data URLs.
     */
    override suspend fun submit(turnId: String, results: List<AssistantToolResult>, digest: JSONValue?, selection: JSONValue?): AssistantTurn {
        val body = mutableMapOf<String, JSONValue>(
            "results" to JSONValue.Arr(results.map { r ->
                JSONValue.Obj(mapOf(
                    "toolCallId" to JSONValue.Str(r.toolCallId),
                    "result" to r.result,
                    "images" to JSONValue.Arr(r.images.map { jpegDataUrl(it) }),
                ))
            }),
        )
        digest?.let { body["digest"] = it }
        selection?.let { body["selection"] = it }
        return request("v1/assistant/turns/$turnId/tool-results", "POST", JSONValue.Obj(body))
    }

    /**
     * Posts an empty JSON object "{}" as the body instead of sending no body.
     */
    override suspend fun cancel(turnId: String): AssistantTurn =
        request("v1/assistant/turns/$turnId/cancel", "POST", JSONValue.Obj(emptyMap()))

    /** 自然语言→结构化表单（任务中心 Jobs）。 */
    override suspend fun fillForm(text: String, form: MakeForm): MakeFormFill =
        job(BackgroundTaskKind.FORM_FILL,
            JSONValue.Obj(mapOf(
                "text" to JSONValue.Str(text),
                "form" to JSONValue.from(form, MakeForm.serializer()),
            )), detail = text.take(40))

    /** 表单字段候选补全（任务中心 Jobs）：当前表单+单字段→候选。 */
    override suspend fun suggest(field: String, form: MakeForm): MakeFormSuggestions =
        job(BackgroundTaskKind.FORM_SUGGEST,
            JSONValue.Obj(mapOf(
                "field" to JSONValue.Str(field),
                "form" to JSONValue.from(form, MakeForm.serializer()),
            )), detail = MakeForm.fieldTitle(field))

    /** 经任务中心跑一次任务并解码结果。 */
    private suspend inline fun <reified T> job(kind: BackgroundTaskKind, body: JSONValue, detail: String, handle: TaskHandle? = null): T {
        // Same flow as review but generic: the reified T picks the decoder, and the handle
        // defaults to null for callers that do not track progress.
        val out = try {
            TaskCenter.shared.run(kind = kind, body = body, idempotencyKey = UUID.randomUUID().toString(), detail = detail, handle = handle, via = JobsAPIClient(baseURL, identity, api))
        } catch (cause: BackgroundTaskError) {
            throw AssistantFailure.from(cause)
        }
        return try {
            BridgeCoding.json.decodeFromString<T>(out.encodeToString())
        } catch (cause: Throwable) { throw AssistantFailure.Server }
    }

    /**
     * Unlike fillForm and suggest, the form check is a direct request and not a job.
     */
    override suspend fun checkForm(form: MakeForm): MakeFormCheck =
        request("v1/assistant/form/check", "POST",
            JSONValue.Obj(mapOf("form" to JSONValue.from(form, MakeForm.serializer())))
        )

    private suspend inline fun <reified T> request(path: String, method: String, body: JSONValue?): T {
        // A null body gives a null payload, so GET calls send no bytes.
        val data = body?.encodeToString()?.encodeToByteArray()
        // The credential is held in a local so that exactly this one is discarded after a 401.
        val identity = identity.credential()
        var response = send(path, method, data, identity.installToken)
        // 401 时丢弃凭证，换新凭证重试一次
        if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            this.identity.discard(identity)
            response = send(path, method, data, this.identity.credential().installToken)
        }
        // Status is checked only after the retry, so a second 401 fails here.
        AssistantFailure.check(response.statusCode, response.data)
        return try {
            BridgeCoding.json.decodeFromString<T>(response.data.decodeToString())
        } catch (cause: Throwable) { throw AssistantFailure.Server }
    }

    /**
     * The only place where ApiClient is called; every direct request shares the JSON content type,
     * empty extra headers and the same timeout.
     */
    private suspend fun send(
        path: String,
        method: String,
        payload: ByteArray?,
        token: String,
    ): ApiResponse = try {
        api.sendRaw(path, method, token, payload, "application/json", emptyMap(), TIMEOUT_SECONDS)
    } catch (cause: ApiTransport) {
        // Timeouts and other transport failures become distinct failure kinds.
        throw if (cause.timeout) AssistantFailure.Timeout else AssistantFailure.Network
    }

    companion object {
        /**
         * Timeout passed to every sendRaw call.
         */
        const val TIMEOUT_SECONDS: Long = 150
    }
}
