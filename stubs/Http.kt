/*
 * Backend stand-in (stubs/), not part of the app: the HTTP plumbing of the local replacement for the app's backend —
 * routes, requests, replies, {code, message} errors and the small JSON helpers every area file uses.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** A refused request: the reply is `status` with the body `{code, message}`. */
class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String? = null)

/** One request: method, path parameters, form-decoded query, body and bearer token. */
class Call(val exchange: HttpExchange, val params: List<String>, val body: ByteArray) {
    val method: String = exchange.requestMethod
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The base URL the client used, e.g. http://127.0.0.1:8787. */
    val baseURL: String get() = "http://" + (header("Host") ?: "127.0.0.1:${exchange.localAddress.port}")

    /** The body as a JSON object (an empty body reads as `{}`). */
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject(emptyMap())
        else runCatching { JSON.parseToJsonElement(body.decodeToString()) as JsonObject }
            .getOrElse { throw ApiError(400, "BAD_REQUEST", "请求体不是 JSON 对象") }
    }
    fun str(key: String): String? = json[key].s
    fun need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "BAD_REQUEST", "缺少字段 $key")
}

class Router {
    private class Route(val method: String, val regex: Regex, val handler: (Call) -> Reply)
    private val routes = mutableListOf<Route>()

    /** `pattern` is a path without leading slash; `{}` matches one path segment. */
    fun on(method: String, pattern: String, handler: (Call) -> Reply) {
        val regex = Regex(pattern.split("{}").joinToString("([^/]+)") { Regex.escape(it) })
        routes += Route(method, regex, handler)
    }

    /** The handler and its path parameters; 405/404 when nothing matches. */
    fun find(method: String, path: String): Pair<(Call) -> Reply, List<String>> {
        val matching = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it.groupValues.drop(1) } }
        if (matching.isEmpty()) throw ApiError(404, "NOT_FOUND", "没有这个接口：$path")
        val hit = matching.firstOrNull { it.first.method == method } ?: throw ApiError(405, "METHOD_NOT_ALLOWED", "$method $path 不可用")
        return hit.first.handler to hit.second.map { URLDecoder.decode(it, "UTF-8") }
    }
}

val JSON = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** Kotlin values to JSON: maps and pairs drop null members, as the app's decoder (explicitNulls = false) expects. */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Double -> if (v == Math.rint(v) && Math.abs(v) < 1e15) JsonPrimitive(v.toLong()) else JsonPrimitive(v)
    is Float -> j(v.toDouble())
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(LinkedHashMap<String, JsonElement>().apply { v.forEach { (k, x) -> if (x != null) put(k.toString(), j(x)) } })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = j(linkedMapOf(*pairs)) as JsonObject

val JsonElement?.o: JsonObject? get() = this as? JsonObject
val JsonElement?.a: List<JsonElement> get() = (this as? JsonArray) ?: emptyList()
val JsonElement?.s: String? get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
val JsonElement?.d: Double? get() = (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
val JsonElement?.b: Boolean? get() = (this as? JsonPrimitive)?.booleanOrNull
operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(LinkedHashMap(this).apply { pairs.forEach { (k, v) -> if (v == null) remove(k) else put(k, j(v)) } })

fun ok(body: JsonElement, status: Int = 200) = Reply(status, JSON.encodeToString(JsonElement.serializer(), body).encodeToByteArray(), "application/json; charset=utf-8")
fun bytes(data: ByteArray, type: String = "application/octet-stream") = Reply(200, data, type)
fun html(page: String, status: Int = 200) = Reply(status, page.encodeToByteArray(), "text/html; charset=utf-8")
fun noContent() = Reply(204)

fun sha256(data: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
fun uuid(): String = UUID.randomUUID().toString()
fun shortId(prefix: String): String = prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(12)
fun token(prefix: String): String = prefix + "_" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "").take(16)
fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
fun iso(t: Instant = now()): String = t.toString()
fun esc(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** Image type by magic bytes, or null when the bytes are no PNG, JPEG or WebP. */
fun imageType(data: ByteArray): String? = when {
    data.size > 8 && data[0] == 0x89.toByte() && data[1] == 'P'.code.toByte() && data[2] == 'N'.code.toByte() -> "image/png"
    data.size > 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() -> "image/jpeg"
    data.size > 12 && String(data, 0, 4) == "RIFF" && String(data, 8, 4) == "WEBP" -> "image/webp"
    else -> null
}
