/*
 * Encodes a request envelope with BridgeCoding.json and decodes it again, then checks that nothing
 * was lost. The payload nests objects and arrays and holds booleans, nulls, a non-ASCII string, an
 * integer and a double.
 */
package xin.dwy520ryj.bagdesign.bridge

import org.junit.Assert.assertEquals
import org.junit.Test

class BridgeEnvelopeCodingTest {
    @Test
    fun envelopeWithNestedPayloadSurvivesEncodingAndDecoding() {
        val payload = JSONValue.Obj(mapOf(
            "name" to JSONValue.Str("通勤 Tote"),
            "size" to JSONValue.Obj(mapOf("widthMm" to JSONValue.Int64(400), "ratio" to JSONValue.Double64(0.75))),
            "parts" to JSONValue.Arr(listOf(JSONValue.Str("handle"), JSONValue.Bool(true), JSONValue.Null)),
            "locked" to JSONValue.Bool(false),
            "note" to JSONValue.Null,
        ))
        val envelope = BridgeEnvelope.request("editor.command", payload, id = "r-1", now = 1_700_000_000_000)

        val text = BridgeCoding.json.encodeToString(BridgeEnvelope.serializer(), envelope)
        val back = BridgeCoding.json.decodeFromString(BridgeEnvelope.serializer(), text)

        assertEquals(envelope, back)
        // An Int64 of 400 still answers doubleValue, so an integer field reads back as exactly
        // 400.0 (tolerance 0).
        assertEquals(400.0, back.payload!!["size"]!!["widthMm"]!!.doubleValue!!, 0.0)
    }
}
