/*
 * Declares the suspending remote operations on library items (listing, storing and deleting), each
 * authorized by an access token.
 */
package xin.dwy520ryj.bagdesign.library

import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure

interface LibraryServicing {
    @Throws(CloudSyncFailure.AssetsMissing::class, CloudSyncFailure.Conflict::class, CloudSyncFailure.Deleted::class, CloudSyncFailure.NotFound::class, CloudSyncFailure.QuotaExceeded::class, CloudSyncFailure.Server::class, CloudSyncFailure.TooLarge::class, CloudSyncFailure.Unauthorized::class)
    suspend fun delete(itemId: String, accessToken: String)

    @Throws(CloudSyncFailure.AssetsMissing::class, CloudSyncFailure.Conflict::class, CloudSyncFailure.Deleted::class, CloudSyncFailure.NotFound::class, CloudSyncFailure.QuotaExceeded::class, CloudSyncFailure.TooLarge::class, CloudSyncFailure.Unauthorized::class)
    suspend fun list(accessToken: String): List<LibraryRecord>

    /**
     * The caller supplies no revision or timestamp, and gets them back from the returned
     * LibraryRecord.
     */
    @Throws(CloudSyncFailure.AssetsMissing::class, CloudSyncFailure.Conflict::class, CloudSyncFailure.Deleted::class, CloudSyncFailure.NotFound::class, CloudSyncFailure.QuotaExceeded::class, CloudSyncFailure.TooLarge::class, CloudSyncFailure.Unauthorized::class)
    suspend fun put(
        itemId: String,
        kind: String,
        name: String,
        payload: JSONValue,
        accessToken: String
    ): LibraryRecord
}
