package xin.dwy520ryj.bagdesign.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TaskListItemContent(
    private val items: List<Any?>,
    private val center: TaskCenter,
    private val now: Long,
    private val onClose: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException unless every entry in items is a TaskCenter.Item; all
        // rows share one now value.
        val item = items[index] as TaskCenter.Item
        TaskRow(center, item, now, onClose)
    }
}
