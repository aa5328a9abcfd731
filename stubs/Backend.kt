/*
 * Backend stand-in (stubs/), not part of the app: a small working replacement of the app's HTTP backend on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1. This file holds the entry points (BackendStub for tests, main for a
 * person at this machine), the shared state, the install/account tokens, and the small areas: install registration,
 * AI data-sharing consent, push devices, crash reports, analytics and the legal pages. Data lives in memory.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** In-process start for tests, and the state a test may read: the email codes this stand-in delivered. */
object BackendStub {
    @Volatile private var running: Backend? = null

    /** Starts a fresh stand-in (stopping one already running) on 127.0.0.1:[port] (0 = a free port); returns its base URL. */
    @JvmStatic @JvmOverloads
    fun start(port: Int = 0, dataDir: File = defaultData(), verbose: Boolean = false): String {
        stop()
        val backend = Backend(dataDir, verbose)
        backend.listen(port)
        running = backend
        return backend.baseURL
    }

    @JvmStatic fun stop() { running?.close(); running = null }

    val backend: Backend get() = running ?: error("backend stand-in is not running")
    val baseURL: String get() = backend.baseURL

    /** The last code mailed to [email] (any purpose), as a person would read it from the outbox. */
    @JvmStatic fun latestEmailCode(email: String): String? = backend.mails.lastOrNull { it.email.equals(email.trim(), true) }?.code

    /** How long each AI job runs (RUNNING) before it finishes; a cancel arriving in that time ends it CANCELLED. */
    var jobMillis: Long
        get() = backend.jobMillis
        set(value) { backend.jobMillis = value }

    /** How long an access token lives (the app refreshes it when it has less than 60 s left). */
    var accessTokenSeconds: Long
        get() = backend.accessTtl.seconds
        set(value) { backend.accessTtl = Duration.ofSeconds(value) }

    /** The next [count] AI job runs fail as the AI service being busy (retryable), e.g. to retry a job. */
    @JvmStatic fun failNextJobs(count: Int) { backend.failNext = count }

    /** stubs/data under the working directory or one of its parents, or the folder named by -Dbagdesign.stubData. */
    fun defaultData(): File {
        System.getProperty("bagdesign.stubData")?.let { return File(it) }
        var dir: File? = File("").absoluteFile
        while (dir != null) {
            File(dir, "stubs/data").takeIf { it.isDirectory }?.let { return it }
            dir = dir.parentFile
        }
        return File("stubs/data")
    }
}

/** Standalone start: `[port] [--data DIR] [--job-ms N]`; port 8787 (the app's default base URL) unless given, 0 = free. */
fun main(args: Array<String>) {
    val port = args.firstOrNull { it.all(Char::isDigit) }?.toInt() ?: 8787
    val data = args.indexOf("--data").takeIf { it >= 0 }?.let { File(args[it + 1]) } ?: BackendStub.defaultData()
    val base = BackendStub.start(port, data, verbose = true)
    BackendStub.jobMillis = args.indexOf("--job-ms").takeIf { it >= 0 }?.let { args[it + 1].toLong() } ?: 1500
    println("BagDesign backend stand-in listening at $base")
    println("  app settings: -Dbagdesign.apiBaseURL=$base (app token: ${Backend.APP_TOKEN})")
    println("  email codes are written to ${BackendStub.backend.outbox.absolutePath} and to this log")
    CountDownLatch(1).await()
}

class Install(val id: String, val token: String) { var accountId: String? = null }

/** Whoever holds the bearer token: an install (INST) or a signed-in account (ACC). */
class Caller(val install: Install?, val account: Account?) {
    /** Consent is kept per token holder. */
    val holder: String get() = account?.let { "account:${it.id}" } ?: "install:${install!!.id}"
    /** Daily AI quotas count against the account, or the install when it is not signed in. */
    val quotaOwner: String get() = (account?.id ?: install?.accountId)?.let { "account:$it" } ?: "install:${install!!.id}"
    val accountId: String? get() = account?.id ?: install?.accountId
}

class Mail(val email: String, val purpose: String, val code: String, val at: Instant)

class Backend(val dataDir: File, private val verbose: Boolean) {
    companion object {
        /** The app token the app sends by default (`bagdesign.appToken`). */
        val APP_TOKEN: String get() = System.getProperty("bagdesign.appToken") ?: System.getenv("BAGDESIGN_APPTOKEN") ?: "local-app-token"
        const val POLICY_VERSION = "2025-06"
    }

    private var server: HttpServer? = null
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stubs-http").apply { isDaemon = true } }
    val workers: ExecutorService = Executors.newFixedThreadPool(4) { r -> Thread(r, "stubs-job").apply { isDaemon = true } }
    val router = Router()
    var baseURL = ""
        private set
    val outbox = File(System.getProperty("java.io.tmpdir"), "bagdesign-stubs/outbox.txt")

    @Volatile var jobMillis = 300L
    @Volatile var failNext = 0
    var accessTtl: Duration = Duration.ofHours(1)

    val installs = HashMap<String, Install>()             // install token → install
    val mails = mutableListOf<Mail>()
    val consent = HashMap<String, String>()               // holder → GRANTED | DENIED
    val usage = HashMap<String, MutableMap<String, Long>>() // "<owner>|<yyyy-mm-dd>" → quota key → used
    val pushDevices = HashMap<String, Pair<String, String>>() // device token → (account id, environment)
    val crashReports = LinkedHashMap<String, JsonElement>()
    val analyticsEvents = LinkedHashMap<String, JsonElement>()
    // Accounts.kt
    val accounts = HashMap<String, Account>()
    val sessions = HashMap<String, Session>()              // access token → session
    val refreshes = HashMap<String, Session>()             // refresh token → session
    val exports = HashMap<String, Pair<String, ByteArray>>() // export id → (account id, file)
    // Cloud.kt
    val cloudProjects = HashMap<String, LinkedHashMap<String, CloudProject>>()
    val cloudAssets = HashMap<String, HashMap<String, ByteArray>>()
    val library = HashMap<String, LinkedHashMap<String, JsonObject>>()
    val shares = HashMap<String, Share>()                  // "<account>|<project>" → share
    // Community.kt
    val communityItems = LinkedHashMap<String, CommunityItem>()
    val communityLibrary = LinkedHashMap<String, CommunityLibraryItem>()
    val blobs = HashMap<String, ByteArray>()               // published blobs by sha256
    val reactions = HashSet<String>()                      // "<account>|<kind>|<id>|<like|favorite>"
    val follows = HashSet<Pair<String, String>>()          // (follower, author)
    val communityReports = mutableListOf<JsonObject>()
    // Jobs.kt, Ai.kt, Assistant.kt
    val jobs = LinkedHashMap<String, Job>()
    val idempotency = HashMap<String, String>()
    val aiImages = HashMap<String, Pair<String, ByteArray>>()
    val bagTypes: List<BagType> by lazy { loadBagTypes() }
    val assistantSessions = HashMap<String, AssistantSession>()
    val turns = LinkedHashMap<String, Turn>()
    val reviews = mutableListOf<Pair<String, JsonObject>>()

    init {
        System.setProperty("java.awt.headless", "true")
        accountRoutes()
        cloudRoutes()
        communityRoutes()
        contentRoutes()
        jobRoutes()
        aiRoutes()
        assistantRoutes()
        smallRoutes()
    }

    fun listen(port: Int) {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = pool
        http.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            val path = ex.requestURI.rawPath.trimStart('/')
            val reply = try {
                val (handler, params) = router.find(ex.requestMethod, path)
                synchronized(this) { handler(Call(ex, params, body)) }
            } catch (e: ApiError) {
                ok(obj("code" to e.code, "message" to e.message), e.status)
            } catch (e: Exception) {
                log("error on ${ex.requestMethod} /$path: $e")
                ok(obj("code" to "INTERNAL", "message" to "替身服务出错：${e.message ?: e}"), 500)
            }
            if (verbose) log("${ex.requestMethod} /$path → ${reply.status}")
            reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
            if (reply.status == 204 || reply.body.isEmpty()) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
                ex.responseBody.use { it.write(reply.body) }
            }
            ex.close()
        }
        http.start()
        server = http
        baseURL = "http://127.0.0.1:${http.address.port}"
    }

    fun close() {
        server?.stop(0)
        workers.shutdownNow()
        pool.shutdownNow()
    }

    fun log(line: String) = println("[stubs] $line")

    // ----- tokens -----

    private fun unauthorized(): Nothing = throw ApiError(401, "UNAUTHORIZED", "令牌无效或已过期")

    fun install(c: Call): Install = installs[c.bearer ?: unauthorized()] ?: unauthorized()

    fun account(c: Call): Account = sessionOf(c.bearer)?.let { accounts[it.accountId] } ?: unauthorized()

    fun sessionOf(bearer: String?): Session? = bearer?.let { sessions[it] }?.takeIf { it.expires.isAfter(Instant.now()) }

    /** Either token kind, for the routes the app calls with INST or ACC. */
    fun caller(c: Call): Caller {
        installs[c.bearer ?: unauthorized()]?.let { return Caller(it, null) }
        return Caller(null, account(c))
    }

    // ----- email codes -----

    /** A new one-time code for each request, delivered to the outbox file and the log. */
    fun mail(email: String, purpose: String): JsonObject {
        val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
        mails += Mail(email.trim(), purpose, code, Instant.now())
        val line = "${iso()} to=${email.trim()} purpose=$purpose code=$code"
        runCatching { outbox.parentFile.mkdirs(); outbox.appendText(line + "\n") }
        log("mail $line")
        return obj("requestId" to uuid(), "status" to "SENT", "resendAfterSeconds" to 30)
    }

    /** Accepts only the newest code sent to [email] for [purpose], once, within 10 minutes. */
    fun checkCode(email: String, purpose: String, code: String?) {
        val mail = mails.lastOrNull { it.email.equals(email.trim(), true) && it.purpose == purpose }
        if (code.isNullOrBlank() || mail == null || mail.code != code.trim() || mail.at.plusSeconds(600).isBefore(Instant.now())) {
            throw ApiError(400, "EMAIL_CODE_INVALID", "验证码不正确或已过期")
        }
        mails.remove(mail)
        mails += Mail(mail.email, mail.purpose + ":used", mail.code, mail.at)
    }

    // ----- daily quotas -----

    fun used(owner: String, key: String): Long = usage["$owner|${LocalDate.now(ZoneOffset.UTC)}"]?.get(key) ?: 0

    /** Counts one use of [key]; past the day's limit it refuses with 429 [code]. */
    fun spend(owner: String, key: String, code: String) {
        val accountId = owner.removePrefix("account:").takeIf { owner.startsWith("account:") }
        val limit = quotasFor(accountId)[key] ?: Long.MAX_VALUE
        val day = usage.getOrPut("$owner|${LocalDate.now(ZoneOffset.UTC)}") { HashMap() }
        if ((day[key] ?: 0L) >= limit) throw ApiError(429, code, "今日额度已用完（$limit 次），明天再来或升级 Pro")
        day[key] = (day[key] ?: 0L) + 1
    }

    // ----- consent -----

    fun consentStatus(holder: String): JsonObject {
        val decision = consent[holder] ?: "UNDECIDED"
        return obj(
            "policyVersion" to POLICY_VERSION, "decision" to decision, "granted" to (decision == "GRANTED"),
            "providers" to "本机的后端替身（stubs/）：照片、文字与设计摘要只在这台机器上计算，不转交任何第三方。",
            "models" to "本地规则与像素统计（无第三方模型）",
            "dataCategories" to "你输入的文字、你选择的照片、当前设计的尺寸部件与配色摘要、项目截图。",
            "retention" to "只保存在替身进程的内存里，进程退出即清除。",
            "withdrawal" to "随时可在「我的 › 第三方 AI」撤回同意；撤回后 AI 功能会先询问你。",
        )
    }

    /** Gated AI requests need a granted consent from the same token holder. */
    fun requireConsent(caller: Caller) {
        if (consent[caller.holder] != "GRANTED") throw ApiError(403, "AI_DATA_SHARING_REQUIRED", "需要先同意把内容交给 AI 处理")
    }

    private fun smallRoutes() = router.run {
        on("POST", "v1/installs") { c ->
            if (c.bearer != APP_TOKEN) unauthorized()
            if (c.str("platform").isNullOrEmpty()) throw ApiError(422, "BAD_REQUEST", "缺少 platform")
            val install = Install(uuid(), token("inst"))
            installs[install.token] = install
            ok(obj("installId" to install.id, "installToken" to install.token))
        }
        on("GET", "v1/ai-data-sharing") { c -> ok(consentStatus(caller(c).holder)) }
        on("PUT", "v1/ai-data-sharing") { c ->
            val holder = caller(c).holder
            val decision = c.need("decision")
            if (decision !in listOf("GRANTED", "DENIED")) throw ApiError(422, "BAD_REQUEST", "decision 只能是 GRANTED 或 DENIED")
            if (c.str("policyVersion") != POLICY_VERSION) throw ApiError(409, "POLICY_CHANGED", "授权说明已更新，请重新阅读")
            consent[holder] = decision
            ok(consentStatus(holder))
        }
        on("PUT", "v1/push/devices/{}") { c ->
            pushDevices[c.params[0]] = account(c).id to (c.str("environment") ?: "")
            noContent()
        }
        on("DELETE", "v1/push/devices/{}") { c ->
            val id = account(c).id
            if (pushDevices[c.params[0]]?.first == id) pushDevices.remove(c.params[0])
            noContent()
        }
        on("POST", "v1/diagnostics/reports") { c ->
            install(c)
            val reports = c.json["reports"].a
            if (reports.isEmpty() || reports.size > 5 || c.body.size > 700 * 1024) throw ApiError(413, "BATCH_TOO_LARGE", "一次最多 5 份、700 KB")
            if (reports.any { it["reportId"].s == null || it["kind"].s !in listOf("crash", "unityError") }) throw ApiError(422, "BAD_REPORT", "报告缺少 reportId 或 kind")
            val fresh = reports.count { r -> crashReports.putIfAbsent(r["reportId"].s!!, r) == null }
            ok(obj("accepted" to fresh, "duplicates" to reports.size - fresh))
        }
        on("POST", "v1/analytics/events") { c ->
            install(c)
            val events = c.json["events"].a
            if (events.size > 50) throw ApiError(413, "BATCH_TOO_LARGE", "一次最多 50 条")
            if (events.any { it["eventId"].s == null || it["name"].s == null }) throw ApiError(422, "BAD_EVENT", "事件缺少 eventId 或 name")
            val meta = obj("appVersion" to c.str("appVersion"), "osVersion" to c.str("osVersion"))
            val fresh = events.count { e -> analyticsEvents.putIfAbsent(e["eventId"].s!!, (e as JsonObject).with("batch" to meta)) == null }
            ok(obj("accepted" to fresh, "duplicates" to events.size - fresh))
        }
        on("GET", "legal/{}") { c ->
            val page = File(dataDir, "legal/${c.params[0]}.html").takeIf { c.params[0].matches(Regex("[a-z]+")) && it.isFile }
                ?: throw ApiError(404, "NOT_FOUND", "没有这个页面")
            html(page.readText())
        }
        on("GET", "") { _ -> html("<!doctype html><meta charset=utf-8><title>BagDesign 后端替身</title><p>BagDesign 后端替身在运行。接口在 /v1/…</p>") }
    }
}
