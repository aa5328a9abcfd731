package xin.dwy520ryj.bagdesign.sync

import kotlinx.coroutines.delay

/** afterMs 大于 0 时先等待，然后执行一次同步。 */
internal suspend fun CloudSyncModel.runScheduledSync(afterMs: Long) {
    // Zero or a negative delay syncs immediately.
    if (afterMs > 0) delay(afterMs)
    syncNow()
}
