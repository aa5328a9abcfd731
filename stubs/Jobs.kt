/*
 * Backend stand-in (stubs/), not part of the app: the jobs API behind every AI job kind, and the AI image routes.
 * A submission with an Idempotency-Key returns the same job for the same key and path; a job runs QUEUED → RUNNING →
 * SUCCEEDED (or FAILED / CANCELLED) on a worker thread; cancel ends it, and retry re-queues a retryable failure under
 * the same jobId. The AI work itself is in Ai.kt, Assistant.kt and Images.kt.
 */
package stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A job run that ends FAILED with this code. */
class JobFailure(val code: String, override val message: String, val retryable: Boolean = false) : Exception(message)

class Job(val id: String, val type: String, val installId: String?, val accountId: String?, val input: JsonObject, val work: (Job) -> JsonElement) {
    var status = "QUEUED"
    var result: JsonElement? = null
    var failure: JsonObject? = null
    var attempts = 0
    @Volatile var cancelRequested: Boolean? = null
    val createdAt = iso()
    var startedAt: String? = null
    var finishedAt: String? = null
    var projectId: String? = null
    var projectRevision: Long? = null

    fun json() = obj(
        "jobId" to id, "status" to status, "type" to type, "projectId" to projectId, "projectRevision" to projectRevision,
        "input" to slim(input), "result" to result, "failure" to failure, "attempts" to attempts, "cancelRequested" to cancelRequested,
        "createdAt" to createdAt, "startedAt" to startedAt, "finishedAt" to finishedAt,
    )
}

/** The submitted body as `input`, with photo payloads (base64 strings over 1 KB) shortened to their size. */
private fun slim(e: JsonElement): JsonElement = when {
    e is JsonObject -> JsonObject(e.mapValues { slim(it.value) })
    e is kotlinx.serialization.json.JsonArray -> kotlinx.serialization.json.JsonArray(e.map(::slim))
    e is JsonPrimitive && e.isString && e.content.length > 1024 -> JsonPrimitive("(${e.content.length * 3 / 4} bytes)")
    else -> e
}

private fun Backend.owns(job: Job, caller: Caller) =
    (caller.install != null && job.installId == caller.install.id) || (job.accountId != null && job.accountId == caller.accountId)

private fun Backend.job(c: Call, caller: Caller): Job =
    jobs[c.params[0].lowercase()]?.takeIf { owns(it, caller) } ?: throw ApiError(404, "JOB_NOT_FOUND", "任务不存在")

/**
 * Submits a job of [type] for [caller]: the same Idempotency-Key on the same path gives back the same job; otherwise
 * the consent and the daily [quota] (key to the code of its 429) are checked and the job is queued.
 */
fun Backend.submitJob(c: Call, caller: Caller, type: String, quota: Pair<String, String>, work: (Job) -> JsonElement, setup: (Job) -> Unit = {}): Reply {
    val key = c.header("Idempotency-Key")?.let { "${caller.holder}|${c.exchange.requestURI.rawPath}|$it" }
    key?.let { idempotency[it] }?.let { jobs[it] }?.let { return ok(it.json()) }
    requireConsent(caller)
    spend(caller.quotaOwner, quota.first, quota.second)
    val job = Job(uuid(), type, caller.install?.id, caller.account?.id, c.json, work)
    setup(job)
    jobs[job.id] = job
    key?.let { idempotency[it] = job.id }
    workers.submit { execute(job) }
    return ok(job.json(), 202)
}

private fun Backend.execute(job: Job) {
    synchronized(this) {
        if (job.status != "QUEUED") return
        job.status = "RUNNING"; job.startedAt = iso(); job.attempts += 1
    }
    val busy = synchronized(this) { (failNext > 0).also { if (it) failNext -= 1 } }
    val outcome = runCatching {
        if (busy) throw JobFailure("AI_UPSTREAM_BUSY", "AI 服务繁忙，请稍后重试", retryable = true)
        job.work(job)
    }
    // Counted in sleeps, not read from a clock: under Robolectric System.nanoTime is the paused test clock.
    for (step in 0 until jobMillis / 10) { if (job.cancelRequested == true) break; Thread.sleep(10) }
    synchronized(this) {
        val failure = outcome.exceptionOrNull()
        when {
            job.cancelRequested == true -> job.status = "CANCELLED"
            failure == null -> { job.status = "SUCCEEDED"; job.result = outcome.getOrNull() }
            failure is JobFailure -> { job.status = "FAILED"; job.failure = obj("code" to failure.code, "message" to failure.message, "retryable" to failure.retryable) }
            else -> {
                log("job ${job.id} (${job.type}) failed: $failure")
                job.status = "FAILED"; job.failure = obj("code" to "AI_FAILED", "message" to "AI 没有给出结果：${failure.message ?: failure}", "retryable" to true)
            }
        }
        job.finishedAt = iso()
    }
}

internal fun Backend.jobRoutes() = router.run {
    on("GET", "v1/jobs") { c ->
        val caller = caller(c)
        val list = jobs.values.filter { j ->
            owns(j, caller) && (c.query["projectId"] == null || j.projectId == c.query["projectId"]) && (c.query["type"] == null || j.type == c.query["type"])
        }.sortedByDescending { it.createdAt }
        ok(obj("jobs" to list.map { it.json() }))
    }
    on("GET", "v1/jobs/{}") { c -> ok(job(c, caller(c)).json()) }
    on("POST", "v1/jobs/{}/cancel") { c ->
        val job = job(c, caller(c))
        if (job.status == "QUEUED" || job.status == "RUNNING") job.cancelRequested = true
        if (job.status == "QUEUED") { job.status = "CANCELLED"; job.finishedAt = iso() }
        ok(job.json())
    }
    on("POST", "v1/jobs/{}/retry") { c ->
        val caller = caller(c)
        val job = job(c, caller)
        requireConsent(caller)
        if (job.status != "FAILED" || job.failure?.get("retryable").b != true) throw ApiError(409, "JOB_NOT_RETRYABLE", "这个任务不能重试")
        job.status = "QUEUED"; job.failure = null; job.result = null; job.startedAt = null; job.finishedAt = null; job.cancelRequested = null
        workers.submit { execute(job) }
        ok(job.json())
    }

    on("POST", "v1/ai-images") { c ->
        val account = account(c)
        val caller = Caller(null, account)
        val project = liveProject(account.id, c.need("projectId"))
        val kind = c.need("kind")
        if (kind !in listOf("product", "marketing", "lifestyle", "model")) throw ApiError(422, "BAD_REQUEST", "出图类型无效")
        val refs = c.json["references"].a.mapNotNull { it.s?.lowercase() }
        if (refs.size !in 1..2) throw ApiError(422, "BAD_REQUEST", "参考图需要 1–2 张")
        val store = assets(account.id)
        if (refs.any { it !in store }) throw ApiError(422, "ASSETS_MISSING", "参考图还没有上传")
        if ((c.str("note")?.length ?: 0) > 500) throw ApiError(422, "BAD_REQUEST", "说明最多 500 字")
        val references = refs.map { store[it]!! }
        val note = c.str("note")
        submitJob(c, caller, "ai.image", "ai-images-per-day" to "AI_IMAGE_DAILY_QUOTA_EXCEEDED", work = {
            val made = references.mapIndexed { i, ref -> renderScene(ref, kind, note, i) }
            val ids = made.map { uuid() }
            synchronized(this) { ids.zip(made).forEach { (id, r) -> aiImages[id] = account.id to r.jpeg } }
            obj("images" to ids.map { obj("imageId" to it) }, "fidelity" to fidelity(references[0], made[0]))
        }) { job -> job.projectId = project.id; job.projectRevision = project.revision }
    }
    on("GET", "v1/ai-images/{}") { c ->
        val account = account(c)
        val (owner, data) = aiImages[c.params[0].lowercase()] ?: throw ApiError(404, "IMAGE_NOT_FOUND", "图片不存在")
        if (owner != account.id) throw ApiError(404, "IMAGE_NOT_FOUND", "图片不存在")
        bytes(data, "image/jpeg")
    }
}
