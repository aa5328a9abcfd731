/*
 * Turns free text or photos into a DesignIntentResponse by running background jobs through
 * TaskCenter, and fetches the bag-type list directly over HTTP. interpret and interpretPhoto each
 * build an input map and pass it to job. job submits the map through a JobsAPIClient that shares
 * this client's base URL, identity and ApiClient, then decodes the task's final output. bagTypes
 * and request call send with the current install token and retry once after a 401. Transport
 * errors, bad status codes, task-layer errors and decode errors all surface as
 * DesignIntentFailure.
 */
package xin.dwy520ryj.bagdesign.designintent

import android.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString

import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.api.ApiResponse
import xin.dwy520ryj.bagdesign.api.ApiTransport
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskError
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskKind
import xin.dwy520ryj.bagdesign.tasks.JobsAPIClient
import xin.dwy520ryj.bagdesign.tasks.TaskCenter
import xin.dwy520ryj.bagdesign.tasks.TaskHandle

/** 智能设计意图客户端：文字/照片 → [DesignIntentResponse]。
 *  自带安装令牌认证，401 丢弃身份续签重试一次；请求可带 Idempotency-Key；
 *  照片请求每次都带最新配件目录上传字段。错误经 [DesignIntentFailure] 映射。 */
class DesignIntentAPIClient(
    environment: AppEnvironment,
    private val identity: InstallIdentityProvider,
    private val api: ApiClient = ApiClient(environment.apiBaseURL),
) : DesignIntentInterpreting {
    /**
     * Kept separately because job builds a new JobsAPIClient from it on every run.
     */
    private val baseURL = environment.apiBaseURL

    override suspend fun interpret(
        text: String, templateKey: String?, idempotencyKey: String,
    ): DesignIntentResponse {
        // 后台任务化：经 TaskCenter.run 提交并等待收敛结果
        val inputs = mutableMapOf<String, JSONValue>("text" to JSONValue.Str(text))
        // A null or empty templateKey leaves the key out entirely instead of sending an empty
        // string.
        if (!templateKey.isNullOrEmpty()) inputs["templateKey"] = JSONValue.Str(templateKey)
        // The task detail shows only the first 40 characters, so a 100-character description
        // appears truncated to 40.
        return job(
            kind = BackgroundTaskKind.DESIGN_TEXT,
            inputs = inputs,
            idempotencyKey = idempotencyKey,
            detail = text.take(40),
        )
    }

    /** 袋型列表。401 丢弃身份续签重试一次；
     *  非 2xx 经 [DesignIntentFailure] 统一映射。 */
    override suspend fun bagTypes(): List<BagTypeChoice> {
        val path = "v1/design-intent/bag-types"
        // The credential is read on every call. After a 401 the stale credential is discarded so
        // credential() yields a renewed one. There is only one retry, so a second 401 falls
        // through to check.
        var credential = identity.credential()
        var response = send(path, null, null, credential.installToken)
        if (response.statusCode == 401) {
            identity.discard(credential)
            credential = identity.credential()
            response = send(path, null, null, credential.installToken)
        }
        // Status is checked before decoding, so an error body is never parsed as a bag-type list.
        DesignIntentFailure.check(response.statusCode, response.data)
        return try {
            BridgeCoding.json.decodeFromString(
                ListSerializer(BagTypeChoice.serializer()), response.data.decodeToString(),
            )
        } catch (cause: Throwable) {
            // Any exception from decoding becomes a Schema failure, and the original cause is
            // dropped.
            throw DesignIntentFailure.Schema("未应用")
        }
    }

    override suspend fun interpretPhoto(
        jpegs: List<ByteArray>, note: String?, templateKey: String?, idempotencyKey: String,
    ): DesignIntentResponse = interpretPhoto(jpegs, note, templateKey, idempotencyKey, null)

    /** handle 可选：传任务手柄以跟踪该任务；无 handle 的重载委托 null。 */
    override suspend fun interpretPhoto(
        jpegs: List<ByteArray>, note: String?, templateKey: String?, idempotencyKey: String,
        handle: TaskHandle?,
    ): DesignIntentResponse {
        // 后台任务化：单张/多张皆走此路，照片同时作为附件交给 TaskCenter。
        // 配件目录上传字段在主线程读取，取一次即并入输入
        val inputs = withContext(Dispatchers.Main) { PartLibrary.shared.uploadFields().toMutableMap() }
        // These keys are put after the upload fields, so they override any same-named entries from
        // the catalog.
        inputs["mimeType"] = JSONValue.Str("image/jpeg")
        // Exactly one photo is sent as the scalar "image". Zero or several photos go to the
        // "images" array, so an empty list sends an empty array.
        if (jpegs.size == 1) {
            inputs["image"] = JSONValue.Str(Base64.encodeToString(jpegs[0], Base64.NO_WRAP))
        } else {
            inputs["images"] = JSONValue.Arr(jpegs.map { JSONValue.Str(Base64.encodeToString(it, Base64.NO_WRAP)) })
        }
        // The note is capped at 300 characters, and an empty note is omitted.
        if (!note.isNullOrEmpty()) inputs["note"] = JSONValue.Str(note.take(300))
        if (!templateKey.isNullOrEmpty()) inputs["templateKey"] = JSONValue.Str(templateKey)
        // The raw JPEG bytes go in as attachments, alongside their Base64 copies in the inputs.
        return job(
            kind = BackgroundTaskKind.DESIGN_PHOTO,
            inputs = inputs,
            idempotencyKey = idempotencyKey,
            detail = "${jpegs.size} 张照片",
            attachments = jpegs,
            handle = handle,
        )
    }

    /** 后台任务路径（interpret/interpretPhoto 复用）：入队→收敛，终态经
     *  BridgeCoding 转型为 [DesignIntentResponse]；任务层失败经
     *  [BackgroundTaskError] 映射为 [DesignIntentFailure]。 */
    private suspend fun job(
        kind: BackgroundTaskKind,
        inputs: Map<String, JSONValue>,
        idempotencyKey: String,
        detail: String,
        attachments: List<ByteArray> = emptyList(),
        handle: TaskHandle? = null,
    ): DesignIntentResponse {
        val output = try {
            TaskCenter.shared.run(
                kind = kind, body = JSONValue.Obj(inputs), idempotencyKey = idempotencyKey,
                detail = detail, attachments = attachments,
                via = JobsAPIClient(baseURL, identity, api),
                handle = handle,
            )
        } catch (error: BackgroundTaskError) {
            // Only BackgroundTaskError is mapped. Any other exception from run propagates
            // unchanged.
            throw error.designIntentFailure
        }
        return try {
            BridgeCoding.json.decodeFromJsonElement(
                DesignIntentResponse.serializer(), output.toJsonElement(),
            )
        } catch (cause: Throwable) {
            throw DesignIntentFailure.Schema("未应用")
        }
    }

    /**
     * Because the function is inline and reified, T's serializer is resolved at each call site. A
     * null envelope produces no body and therefore a GET.
     */
    private suspend inline fun <reified T> request(
        path: String, envelope: Map<String, JSONValue>?, idempotencyKey: String?,
    ): T {
        // JSONValue 值类型经 UTF-8 字节转发 ApiClient
        val bodyData = envelope?.let { JSONValue.Obj(it).encodeToString().encodeToByteArray() }
        var credential = identity.credential()
        var response = send(path, bodyData, idempotencyKey, credential.installToken)
        // The same encoded bodyData and idempotency key are reused for the retry, so both attempts
        // carry an identical request.
        if (response.statusCode == 401) {
            identity.discard(credential)
            credential = identity.credential()
            response = send(path, bodyData, idempotencyKey, credential.installToken)
        }
        DesignIntentFailure.check(response.statusCode, response.data)
        return try {
            BridgeCoding.json.decodeFromString<T>(response.data.decodeToString())
        } catch (cause: Throwable) {
            throw DesignIntentFailure.Schema("未应用")
        }
    }

    private suspend fun send(
        path: String, payload: ByteArray?, idempotencyKey: String?, token: String,
    ): ApiResponse {
        // The header is added only when a key is given; bagTypes always passes null.
        val headers = buildMap {
            idempotencyKey?.let { put("Idempotency-Key", it) }
        }
        return try {
            // The method depends only on whether a payload exists. Null means GET, and any byte
            // array, even an empty one, means POST.
            api.sendRaw(path, if (payload == null) "GET" else "POST", token, payload,
                extraHeaders = headers, timeoutSeconds = TIMEOUT_SECONDS)
        } catch (transport: ApiTransport) {
            // A timeout maps to Timeout, and every other transport failure maps to Network.
            throw if (transport.timeout) DesignIntentFailure.Timeout else DesignIntentFailure.Network
        }
    }

    /**
     * Each sendRaw call gets its own 30-second limit, so a call retried after a 401 can wait
     * through two such periods.
     */
    companion object {
        /** 单次请求超时（秒）。 */
        const val TIMEOUT_SECONDS = 30L
    }
}
