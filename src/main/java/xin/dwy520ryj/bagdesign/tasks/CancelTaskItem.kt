/*
 * Cancels a task-center item by passing only its id to the center.
 */
package xin.dwy520ryj.bagdesign.tasks

/** 撤销：交给 [TaskCenter.cancel]。 */
internal suspend fun cancelTaskItem(center: TaskCenter, item: TaskCenter.Item) {
    center.cancel(item.id)
}
