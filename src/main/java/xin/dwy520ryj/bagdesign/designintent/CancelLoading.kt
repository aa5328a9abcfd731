package xin.dwy520ryj.bagdesign.designintent

import java.util.UUID

import xin.dwy520ryj.bagdesign.tasks.TaskCenter

/** 取消一条进行中的加载任务。 */
private suspend fun cancelLoading(id: UUID) {
    // File-private and suspend, so only coroutines in this file call it.
    TaskCenter.shared.cancel(id)
}
