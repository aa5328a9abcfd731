/*
 * Starts an immediate cloud sync and suspends until the model's call returns.
 */
package xin.dwy520ryj.bagdesign.account

import xin.dwy520ryj.bagdesign.sync.CloudSyncModel

suspend fun syncCloudNow(sync: CloudSyncModel) {
    sync.syncNow()
}
