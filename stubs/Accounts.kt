/*
 * Backend stand-in (stubs/), not part of the app: accounts and membership. Email-code sign-in, sessions with access
 * and refresh tokens, profile and avatar, the deletion schedule and its cancellation, the data export, and the
 * membership status with daily quotas. The store cannot be reached from here, so a purchase is never verified and
 * every account stays on the free plan; no redeem code is valid.
 */
package stubs

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject

class Account(val id: String, val email: String) {
    var displayName: String? = null
    var avatar: ByteArray? = null
    var avatarType = "image/jpeg"
    var status = "ACTIVE"
    var deletion: Pair<String, Instant>? = null   // request id, requested at
    val deleteAfter: Instant? get() = deletion?.second?.plus(Duration.ofDays(15))
    val createdAt: Instant = now()
}

class Session(val accountId: String, val access: String, val refresh: String, val expires: Instant, val installId: String?)

val FREE_QUOTAS = linkedMapOf(
    "ai-requests-per-day" to 20L, "ai-chat-messages-per-day" to 30L, "ai-images-per-day" to 3L,
    "ai-reviews-per-day" to 5L, "cloud-storage-bytes" to 200L * 1024 * 1024,
)
val PRO_QUOTAS = linkedMapOf(
    "ai-requests-per-day" to 200L, "ai-chat-messages-per-day" to 300L, "ai-images-per-day" to 30L,
    "ai-reviews-per-day" to 50L, "cloud-storage-bytes" to 20L * 1024 * 1024 * 1024,
)

/** Every account here is on the free plan: nothing in the stand-in can verify a purchase. */
fun Backend.quotasFor(@Suppress("UNUSED_PARAMETER") accountId: String?): Map<String, Long> = FREE_QUOTAS

fun Backend.membership(account: Account): JsonObject {
    val quotas = quotasFor(account.id).mapValues { (key, limit) ->
        obj("limit" to limit, "used" to if (key == "cloud-storage-bytes") storedBytes(account.id) else used("account:${account.id}", key))
    }
    return obj(
        "plan" to "free", "source" to "DEFAULT", "entitlements" to listOf("export.make-package"), "quotas" to quotas,
        "products" to listOf("monthly", "yearly").map { obj("productId" to "xin.dwy520ryj.bagdesign.pro.$it", "plan" to "pro", "quotas" to PRO_QUOTAS) },
        "checkedAt" to iso(), "offlineUntil" to iso(now().plus(Duration.ofDays(7))),
    )
}

fun Backend.profile(a: Account) = obj(
    "accountId" to a.id, "email" to a.email, "appleBound" to false, "status" to a.status,
    "deleteAfter" to a.deleteAfter?.let(::iso), "displayName" to a.displayName, "avatarSha256" to a.avatar?.let(::sha256),
)

private fun Backend.signIn(a: Account, install: Install?, created: Boolean? = null): JsonObject {
    val s = Session(a.id, token("acc"), token("ref"), now().plus(accessTtl), install?.id)
    sessions[s.access] = s
    refreshes[s.refresh] = s
    install?.accountId = a.id
    return obj(
        "accountId" to a.id, "email" to a.email, "appleBound" to false, "accessToken" to s.access, "refreshToken" to s.refresh,
        "accessTokenExpiresAt" to iso(s.expires), "accountCreated" to created, "displayName" to a.displayName,
        "avatarSha256" to a.avatar?.let(::sha256),
    )
}

private fun Backend.endSessions(accountId: String, only: Session? = null) {
    val ended = sessions.values.filter { it.accountId == accountId && (only == null || it === only) }
    ended.forEach { s -> sessions.remove(s.access); refreshes.remove(s.refresh); installs.values.find { it.id == s.installId }?.accountId = null }
    if (only == null) installs.values.filter { it.accountId == accountId }.forEach { it.accountId = null }
}

/** The account for [email], after dropping one whose deletion date has passed. */
private fun Backend.accountByEmail(email: String): Account? {
    val a = accounts.values.firstOrNull { it.email.equals(email.trim(), true) } ?: return null
    if (a.deleteAfter?.isBefore(Instant.now()) == true) { purge(a.id); return null }
    return a
}

private fun validEmail(email: String) {
    if (!email.trim().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw ApiError(422, "EMAIL_INVALID", "邮箱格式不正确")
}

internal fun Backend.accountRoutes() = router.run {
    on("POST", "v1/auth/email-verifications") { c ->
        install(c)
        val email = c.need("email").also(::validEmail)
        when (c.need("purpose")) {
            "EMAIL_SIGN_IN" -> Unit
            "CANCEL_DELETION" -> if (accountByEmail(email)?.status != "PENDING_DELETION") throw ApiError(409, "NO_PENDING_DELETION", "这个邮箱没有待注销的账号")
            else -> throw ApiError(422, "BAD_REQUEST", "purpose 无效")
        }
        ok(mail(email, c.need("purpose")))
    }
    on("POST", "v1/auth/email-sessions") { c ->
        val install = install(c)
        val email = c.need("email").trim()
        checkCode(email, "EMAIL_SIGN_IN", c.str("emailCode"))
        val existing = accountByEmail(email)
        if (existing?.status == "PENDING_DELETION") throw ApiError(409, "ACCOUNT_PENDING_DELETION", "账号正在注销，可在登录页撤销注销")
        val account = existing ?: Account(uuid(), email.lowercase()).also { accounts[it.id] = it }
        ok(signIn(account, install, existing == null))
    }
    on("POST", "v1/auth/refresh") { c ->
        val install = install(c)
        val old = refreshes.remove(c.need("refreshToken")) ?: throw ApiError(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        sessions.remove(old.access)
        val account = accounts[old.accountId]?.takeIf { it.status == "ACTIVE" } ?: throw ApiError(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        ok(signIn(account, install))
    }
    on("GET", "v1/account") { c -> ok(profile(account(c))) }
    on("PATCH", "v1/account/profile") { c ->
        val a = account(c)
        val name = c.str("displayName")?.trim()
        if ((name?.length ?: 0) > 40) throw ApiError(422, "DISPLAY_NAME_TOO_LONG", "名字最多 40 个字")
        a.displayName = name?.ifEmpty { null }
        ok(profile(a))
    }
    on("PUT", "v1/account/avatar") { c ->
        val a = account(c)
        val type = imageType(c.body) ?: throw ApiError(415, "UNSUPPORTED_IMAGE", "请使用 PNG、JPEG 或 WebP 图片")
        if (c.body.size > 5 * 1024 * 1024) throw ApiError(413, "ASSET_TOO_LARGE", "头像不能超过 5 MB")
        a.avatar = c.body; a.avatarType = type
        ok(profile(a))
    }
    on("DELETE", "v1/account/avatar") { c -> ok(profile(account(c).apply { avatar = null })) }
    on("GET", "v1/accounts/{}/avatar") { c ->
        val a = accounts[c.params[0].lowercase()]
        val data = a?.avatar ?: throw ApiError(404, "NOT_FOUND", "没有头像")
        bytes(data, a.avatarType)
    }
    on("POST", "v1/account/logout") { c ->
        val a = account(c)
        endSessions(a.id, sessionOf(c.bearer))
        noContent()
    }
    on("POST", "v1/account/deletion/email-codes") { c -> ok(mail(account(c).email, "ACCOUNT_DELETION")) }
    on("POST", "v1/account/deletion") { c ->
        val a = account(c)
        if (c.str("method") != "EMAIL") throw ApiError(422, "BAD_REQUEST", "只支持邮箱验证注销")
        checkCode(a.email, "ACCOUNT_DELETION", c.str("emailCode"))
        a.status = "PENDING_DELETION"
        a.deletion = uuid() to now()
        endSessions(a.id)
        ok(obj("requestId" to a.deletion!!.first, "requestedAt" to iso(a.deletion!!.second), "deleteAfter" to iso(a.deleteAfter!!),
            "emailBound" to true, "appleBound" to false, "email" to a.email))
    }
    on("POST", "v1/auth/account-deletion-cancellations") { c ->
        val install = install(c)
        if (c.str("method") != "EMAIL") throw ApiError(422, "BAD_REQUEST", "只支持邮箱验证撤销")
        val email = c.need("email")
        val a = accountByEmail(email)?.takeIf { it.status == "PENDING_DELETION" } ?: throw ApiError(409, "NO_PENDING_DELETION", "这个邮箱没有待注销的账号")
        checkCode(email, "CANCEL_DELETION", c.str("emailCode"))
        a.status = "ACTIVE"; a.deletion = null
        ok(signIn(a, install))
    }
    on("POST", "v1/account/data-exports") { c ->
        val a = account(c)
        val id = uuid()
        exports[id] = a.id to JSON.encodeToString(kotlinx.serialization.json.JsonElement.serializer(), exportOf(a)).encodeToByteArray()
        ok(obj("exportId" to id, "status" to "READY", "createdAt" to iso(), "expiresAt" to iso(now().plus(Duration.ofDays(1)))))
    }
    on("GET", "v1/account/data-exports/{}/file") { c ->
        val a = account(c)
        val data = exports[c.params[0].lowercase()]?.takeIf { it.first == a.id }?.second ?: throw ApiError(404, "EXPORT_NOT_FOUND", "导出文件不存在")
        bytes(data, "application/json; charset=utf-8")
    }

    on("GET", "v1/membership") { c -> ok(membership(account(c))) }
    on("POST", "v1/membership/app-store/transactions") { c ->
        account(c)
        c.need("signedTransaction")
        if (c.str("store") != "google-play") throw ApiError(422, "STORE_UNSUPPORTED", "不支持这个商店")
        // Verifying a purchase needs the store's server, which cannot be reached from here: nothing is granted.
        throw ApiError(503, "STORE_UNREACHABLE", "暂时无法向应用商店核验这笔购买，会员未开通")
    }
    on("POST", "v1/cdk/redemptions") { c ->
        account(c)
        if (c.str("code").isNullOrBlank()) throw ApiError(400, "CDK_EMPTY", "请输入兑换码")
        throw ApiError(404, "CDK_NOT_FOUND", "兑换码无效")
    }
}

/** Everything kept for the account, as one JSON document. */
private fun Backend.exportOf(a: Account) = obj(
    "exportedAt" to iso(),
    "account" to profile(a).with("createdAt" to iso(a.createdAt)),
    "membership" to membership(a),
    "projects" to projects(a.id).values.map { p -> p.summary().with("document" to p.document, "assets" to p.assetList()) },
    "assets" to assets(a.id).map { (sha, data) -> obj("sha256" to sha, "sizeBytes" to data.size) },
    "library" to (library[a.id]?.values?.map { it } ?: emptyList()),
    "shares" to shares.values.filter { it.accountId == a.id }.map { it.json(baseURL) },
    "community" to communityItems.values.filter { it.authorId == a.id }.map { obj("id" to it.id, "name" to it.name, "publishedAt" to it.publishedAt) },
    "communityLibrary" to communityLibrary.values.filter { it.authorId == a.id }.map { obj("id" to it.id, "kind" to it.kind, "name" to it.name) },
    "reactions" to reactions.filter { it.startsWith("${a.id}|") }.map { it.substringAfter('|') },
    "follows" to follows.filter { it.first == a.id }.map { it.second },
    "pushDevices" to pushDevices.filterValues { it.first == a.id }.keys.toList(),
)

/** Drops an account whose deletion date has passed, with everything it kept. */
fun Backend.purge(accountId: String) {
    endSessions(accountId)
    accounts.remove(accountId)
    cloudProjects.remove(accountId); cloudAssets.remove(accountId); library.remove(accountId)
    shares.values.removeAll { it.accountId == accountId }
    communityItems.values.removeAll { it.authorId == accountId }
    communityLibrary.values.removeAll { it.authorId == accountId }
    reactions.removeAll { it.startsWith("$accountId|") }
    follows.removeAll { it.first == accountId }
    pushDevices.values.removeAll { it.first == accountId }
}
