/*
 * Sends official content requests over the native bridge: each request is encoded as JSON and sent
 * as a "content.library" message, and the reply is decoded for the caller.
 */
package xin.dwy520ryj.bagdesign.content

import kotlinx.serialization.DeserializationStrategy
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.NativeBridge

class BridgeOfficialContentEngine(
    private val bridge: NativeBridge
) : OfficialContentEngine {
    /**
     * Passes a 30_000 timeout to the bridge; the caller's strategy alone fixes the result type T.
     */
    override suspend fun <T> send(
        request: OfficialContentRequest,
        strategy: DeserializationStrategy<T>
    ): T =
        bridge.requestDecoded(
            type = "content.library",
            payload = JSONValue.from(request, OfficialContentRequest.serializer()),
            strategy = strategy,
            timeout = 30_000L
        )
}
