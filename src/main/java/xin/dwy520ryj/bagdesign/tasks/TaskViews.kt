package xin.dwy520ryj.bagdesign.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.BadgeTone
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.StatusBadge
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/** The clock the task views draw progress against: ticks once a second while [ticking]. */
@Composable
private fun rememberNow(ticking: Boolean): Long {
    val now by produceState(System.currentTimeMillis(), ticking) {
        value = System.currentTimeMillis()
        while (ticking) {
            delay(1000)
            value = System.currentTimeMillis()
        }
    }
    return now
}

/**
 * The floating pill for [TaskCenter.pillItems]: one task shows its title and current step (or how
 * it ended), several show counts. Draws nothing while the pill list is empty.
 */
@Composable
fun TaskPill(center: TaskCenter, onClick: () -> Unit) {
    val items = center.pillItems
    if (items.isEmpty()) return
    val running = items.filter { it.running }
    val now = rememberNow(running.isNotEmpty())
    val first = items.first()
    val text = when {
        items.size == 1 && first.running -> "${first.kind.title} · ${center.stepLabel(first, now)}"
        items.size == 1 -> if (first.status == TaskCenter.Status.SUCCEEDED) first.kind.doneTitle else first.kind.failTitle
        running.isEmpty() -> "${items.size} 个任务已结束"
        running.size == items.size -> "${running.size} 个任务进行中"
        else -> "${running.size} 个任务进行中 · ${items.size - running.size} 个已结束"
    }
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Theme.ink)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp)
            .testTag("tasks.pill"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            running.isNotEmpty() -> CircularProgressIndicator(
                progress = { center.progress(running.first(), now).toFloat() },
                modifier = Modifier.size(16.dp),
                color = Color.White,
                trackColor = Color.White.copy(alpha = 0.25f),
                strokeWidth = 2.dp,
            )
            items.any { it.status == TaskCenter.Status.FAILED } ->
                AppIcon("exclamationmark.triangle.fill", Modifier.size(16.dp), Theme.warning)
            else -> AppIcon("checkmark.circle.fill", Modifier.size(16.dp), Color.White)
        }
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** The task list sheet: every task of [TaskCenter.items], newest first, and "清除已完成". */
@Composable
fun TaskListView(center: TaskCenter, onClose: () -> Unit) {
    val items = center.items
    val now = rememberNow(items.any { it.running })
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Theme.pagePadding)
            .padding(bottom = 24.dp)
            .testTag("tasks.list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("后台任务", color = Theme.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            if (items.any { it.status.finished }) {
                CompactButton("清除已完成", { center.clearFinished() }, Modifier.testTag("tasks.clearFinished"), primary = false)
            }
            CompactButton("关闭", onClose, Modifier.testTag("tasks.close"), primary = false)
        }
        if (items.isEmpty()) {
            EmptyStateView("checkmark.circle", "没有后台任务")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(Theme.gap)) {
                // All rows share one now value.
                items(items, key = { it.id }) { item ->
                    TaskRow(center, item, now, onClose)
                }
            }
        }
    }
}

/**
 * One task: while it runs, its progress, step and time left with "取消"; when it ends, how it
 * ended, "重试" for a retryable failure, and a finished result opens ([TaskCenter.open]) and
 * closes the list.
 */
@Composable
fun TaskRow(center: TaskCenter, item: TaskCenter.Item, now: Long, onClose: () -> Unit) {
    // Items change in place; looking the item up in the center's list ties this row to each change.
    val task = center.item(item.id) ?: item
    val scope = rememberCoroutineScope()
    val opens = task.status == TaskCenter.Status.SUCCEEDED
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Theme.cardRadius))
            .clickable(enabled = opens) {
                center.open(task.id)
                onClose()
            }
            .panelCard(14.dp)
            .testTag("tasks.row.${task.id}"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Theme.accent.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(task.kind.symbol, Modifier.size(18.dp), Theme.accent)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(task.kind.title, color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (task.detail.isNotEmpty()) {
                    Text(task.detail, color = Theme.ink.copy(alpha = 0.55f), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            when (task.status) {
                TaskCenter.Status.QUEUED, TaskCenter.Status.RUNNING -> CompactButton(
                    "取消",
                    { scope.launch { cancelTaskItem(center, task) } },
                    Modifier.testTag("tasks.cancel"),
                    primary = false,
                    enabled = !task.cancelRequested,
                )
                TaskCenter.Status.SUCCEEDED -> StatusBadge("已完成", BadgeTone.SUCCESS)
                TaskCenter.Status.FAILED ->
                    if (task.failure?.retryable != false) {
                        CompactButton("重试", { scope.launch { retryTaskItem(center, task) } }, Modifier.testTag("tasks.retry"), primary = false)
                    } else {
                        StatusBadge("失败", BadgeTone.DANGER)
                    }
                TaskCenter.Status.CANCELLED -> StatusBadge("已取消")
            }
        }
        if (task.running) {
            LinearProgressIndicator(
                progress = { center.progress(task, now).toFloat() },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                color = Theme.accent,
                trackColor = Theme.field,
            )
            Row(Modifier.fillMaxWidth()) {
                Text(center.stepLabel(task, now), Modifier.weight(1f), color = Theme.ink.copy(alpha = 0.7f), fontSize = 13.sp)
                Text(center.remainingLabel(task, now), color = Theme.ink.copy(alpha = 0.5f), fontSize = 13.sp)
            }
        } else if (task.status == TaskCenter.Status.FAILED) {
            Text(task.failure?.message ?: task.kind.failTitle, color = Theme.danger, fontSize = 13.sp)
        }
    }
}

/**
 * The banner [TaskCenter.banner] raises when a task ends while the app is in front: how it ended
 * and its summary. A tap opens the task; the cross dismisses.
 */
@Composable
fun TaskBanner(item: TaskCenter.Item, onClick: () -> Unit, onDismiss: () -> Unit) {
    val succeeded = item.status == TaskCenter.Status.SUCCEEDED
    val shape = RoundedCornerShape(Theme.cardRadius)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Theme.card)
            .border(1.dp, Theme.hairline, shape)
            .clickable(onClick = onClick)
            .padding(14.dp)
            .testTag("tasks.banner"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(
            if (succeeded) "checkmark.circle.fill" else "exclamationmark.triangle.fill",
            Modifier.size(24.dp),
            if (succeeded) Theme.success else Theme.danger,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(if (succeeded) item.kind.doneTitle else item.kind.failTitle, color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                if (succeeded) "${item.detail} · 点开查看" else (item.failure?.message ?: "可在任务列表里重试"),
                color = Theme.ink.copy(alpha = 0.6f),
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box(
            Modifier.size(28.dp).clip(RoundedCornerShape(50)).clickable(role = Role.Button, onClick = onDismiss).testTag("tasks.banner.dismiss"),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon("xmark", Modifier.size(14.dp), Theme.ink.copy(alpha = 0.45f))
        }
    }
}
