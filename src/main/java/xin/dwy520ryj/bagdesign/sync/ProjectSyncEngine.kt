/*
 * Sends a sync request as a suspend call; the caller's strategy sets the returned type T.
 */
package xin.dwy520ryj.bagdesign.sync

import kotlinx.serialization.DeserializationStrategy

interface ProjectSyncEngine {
    suspend fun <T> send(request: ProjectSyncRequest, strategy: DeserializationStrategy<T>): T
}
