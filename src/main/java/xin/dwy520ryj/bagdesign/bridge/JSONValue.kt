/*
 * Models any JSON value as a sealed tree and converts it to and from kotlinx.serialization's
 * JsonElement; BridgeCoding.json does the actual parsing, encoding and decoding. The typed
 * accessors return null on a type mismatch instead of throwing, and numbers read as either Long or
 * Double. JSONValueSerializer lets JSONValue fields sit inside @Serializable classes, but it casts
 * to the JSON encoder and decoder, so it works only with a JSON format.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** 任意 JSON 值：桥接载荷与后端请求/响应体中的无模式部分。 */
@Serializable(with = JSONValueSerializer::class)
sealed class JSONValue {
    data class Str(val value: String) : JSONValue()
    data class Int64(val value: Long) : JSONValue()
    data class Double64(val value: Double) : JSONValue()
    data class Bool(val value: Boolean) : JSONValue()
    data class Obj(val value: Map<String, JSONValue>) : JSONValue()
    data class Arr(val value: List<JSONValue>) : JSONValue()
    /**
     * Null overrides toString so it prints as "Null", matching the style of the data class cases.
     */
    object Null : JSONValue() {
        override fun toString(): String = "Null"
    }

    /** The member of an object; null for a missing key or any other case. */
    operator fun get(key: String): JSONValue? = (this as? Obj)?.value?.get(key)

    val stringValue: String? get() = (this as? Str)?.value

    /** Integers read as doubles too, so `{"mm":400}` gives 400.0. */
    val doubleValue: Double?
        get() = when (this) {
            is Double64 -> value
            is Int64 -> value.toDouble()
            else -> null
        }

    /** Whole doubles read as integers too, as JSON does not tell 400 from 400.0. */
    val intValue: Long?
        get() = when (this) {
            is Int64 -> value
            is Double64 -> if (value % 1.0 == 0.0) value.toLong() else null
            else -> null
        }

    val boolValue: Boolean? get() = (this as? Bool)?.value

    fun <T> decode(strategy: DeserializationStrategy<T>): T =
        BridgeCoding.json.decodeFromJsonElement(strategy, toJsonElement())

    fun encodeToString(): String = BridgeCoding.json.encodeToString(JsonElement.serializer(), toJsonElement())

    fun toJsonElement(): JsonElement = when (this) {
        is Str -> JsonPrimitive(value)
        is Int64 -> JsonPrimitive(value)
        is Double64 -> JsonPrimitive(value)
        is Bool -> JsonPrimitive(value)
        is Obj -> JsonObject(value.mapValues { it.value.toJsonElement() })
        is Arr -> JsonArray(value.map { it.toJsonElement() })
        Null -> JsonNull
    }

    companion object {
        /**
         * Encodes the value to a JsonElement first and then converts that tree, so the result
         * follows BridgeCoding.json's encoding settings.
         */
        fun <T> from(value: T, serializer: SerializationStrategy<T>): JSONValue =
            fromJsonElement(BridgeCoding.json.encodeToJsonElement(serializer, value))

        /**
         * Primitives are matched in a fixed order: a quoted string stays Str even if it reads
         * "true" or "5", then boolean, then Long, and anything else becomes a Double, so 1.5 gives
         * Double64(1.5) and 12345678901234567890, which overflows Long, gives Double64.
         */
        fun fromJsonElement(element: JsonElement): JSONValue = when (element) {
            is JsonNull -> Null
            is JsonObject -> Obj(element.mapValues { fromJsonElement(it.value) })
            is JsonArray -> Arr(element.map { fromJsonElement(it) })
            is JsonPrimitive -> when {
                element.isString -> Str(element.content)
                else -> element.booleanOrNull?.let { Bool(it) }
                    ?: element.longOrNull?.let { Int64(it) }
                    ?: Double64(element.content.toDouble())
            }
        }

        /** Throws on text that is not JSON. */
        fun parse(text: String): JSONValue =
            fromJsonElement(BridgeCoding.json.parseToJsonElement(text))
    }
}

/** Maps JSON ⇄ JSONValue, so JSONValue fields decode from and encode to plain JSON. */
object JSONValueSerializer : KSerializer<JSONValue> {
    /**
     * Reuses JsonElement's descriptor, because the value can take any JSON shape.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    /**
     * The cast throws ClassCastException when the encoder belongs to a non-JSON format.
     */
    override fun serialize(encoder: Encoder, value: JSONValue) {
        (encoder as JsonEncoder).encodeJsonElement(value.toJsonElement())
    }

    override fun deserialize(decoder: Decoder): JSONValue =
        JSONValue.fromJsonElement((decoder as JsonDecoder).decodeJsonElement())
}
