/*
 * Retries a task-center item by passing only its id to the center.
 */
package xin.dwy520ryj.bagdesign.tasks

/** 重试：交给 [TaskCenter.retry]。 */
internal suspend fun retryTaskItem(center: TaskCenter, item: TaskCenter.Item) {
    center.retry(item.id)
}
