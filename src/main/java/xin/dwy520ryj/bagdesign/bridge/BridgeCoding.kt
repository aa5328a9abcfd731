/*
 * Holds one shared Json setup and routes both encoding overloads through JSONValue, either from a
 * raw JsonElement or from a serializer paired with its value.
 */
package xin.dwy520ryj.bagdesign.bridge

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object BridgeCoding {
    /**
     * Decoding skips unknown keys and rejects non-strict JSON; encoding leaves out null properties
     * but still writes default values.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        isLenient = false
    }

    // The strategy is accepted for call-site compatibility; encoding goes through JSONValue as-is.
    fun encodeToString(strategy: JsonElement.() -> JsonElement = { this }, element: JsonElement): String =
        JSONValue.fromJsonElement(element).encodeToString()

    fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String =
        JSONValue.from(value, serializer).encodeToString()
}
