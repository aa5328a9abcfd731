/*
 * Holds a watch flag, true by default, and a task id that bind sets.
 */
package xin.dwy520ryj.bagdesign.tasks

import java.util.UUID

class TaskHandle(var watching: Boolean = true) {
    /** 绑定的任务 id；未绑定时为 null。 */
    var id: UUID? = null
        internal set

    internal fun bind(id: UUID) {
        this.id = id
    }
}
