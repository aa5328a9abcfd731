/*
 * Implements ProjectSyncEngine by sending each request over the native bridge as a project.sync
 * message and decoding the reply with the caller's strategy.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.DeserializationStrategy
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.NativeBridge

class BridgeProjectSyncEngine(
    private val bridge: NativeBridge,
) : ProjectSyncEngine {
    override suspend fun <T> send(
        request: ProjectSyncRequest,
        strategy: DeserializationStrategy<T>,
    ): T {
        // The request is serialized into a JSONValue payload, and the 30_000 timeout applies to
        // each call.
        return bridge.requestDecoded(
            type = "project.sync",
            payload = JSONValue.from(request, ProjectSyncRequest.serializer()),
            strategy = strategy,
            timeout = 30_000,
        )
    }
}
