/*
 * Renders the project header: the design name, a one-line status beneath it, and a dropdown of
 * project actions that opens when the header is tapped. Rename and delete first open a dialog held
 * in local state, and only the dialog's confirm action sends the request. Duplicate and save send
 * their lifecycle request straight away on the composition's coroutine scope. Review and share do
 * not send a request; they set state on the session instead. The dialog is drawn by AppDialogHost
 * outside the header box.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.app.ShareCenterRequest
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleParameters
import xin.dwy520ryj.bagdesign.bridge.loopback.lifecycleRecoveryLabel
import xin.dwy520ryj.bagdesign.bridge.loopback.lifecycleStatusLabel

/**
 * ProjectMenu：工程菜单，只发送 lifecycle 请求。
 * 有 availableOperations 时按它过滤可见项，没有时全部显示。
 */
@Composable
fun ProjectMenu(
    session: EngineSession,
    lifecycle: ProjectLifecycleParameters,
    error: String? = null,
    modifier: Modifier = Modifier,
) {
    // Set to true only by a header tap, which is itself disabled unless the session is Ready. Each
    // menu item sets it back to false before doing its work.
    var expanded by remember { mutableStateOf(false) }
    // Holds at most one dialog; null means none is shown. The rename and delete items set it, and
    // the host callback at the end clears it.
    var dialog by remember { mutableStateOf<AppDialog?>(null) }
    // Kept as a MutableState object rather than a delegate, so the same state can be passed to
    // AppDialog.Field for editing and later read by the confirm action.
    val nameState = remember { mutableStateOf("") }
    // onClick callbacks are not coroutines, so every sendLifecycle call is launched on this
    // composition-bound scope.
    val scope = rememberCoroutineScope()

    // While the session is not Ready, the header cannot be tapped, so no menu action can be
    // reached.
    val ready = session.status is EngineSession.Status.Ready
    // A null name and an empty name both show the placeholder title.
    val name = lifecycle.name?.takeIf { it.isNotEmpty() } ?: "未命名设计"

    // 副标题：常规用 saveStatus，只有恢复 / 失败才提示额外信息
    val shownError = error
        ?: session.lifecycleError
        ?: when {
            // Precedence runs: the explicit error argument, then session.lifecycleError, then the
            // recovery notice, then a failure with a code, then the plain status label. For
            // example, with saveStatus "failed" and saveErrorCode "E1", the text is the failed
            // label followed by " · E1".
            lifecycle.recovery.recovered ->
                lifecycleStatusLabel(lifecycle.saveStatus) +
                    " · " + lifecycleRecoveryLabel(lifecycle.recovery.source)
            // A failure with no error code falls through to the else branch. That branch prefers
            // the editor state's save status over lifecycle.saveStatus.
            lifecycle.saveStatus == "failed" && lifecycle.saveErrorCode != null ->
                lifecycleStatusLabel(lifecycle.saveStatus) + " · " + lifecycle.saveErrorCode
            else -> lifecycleStatusLabel(session.editorState?.save?.status ?: lifecycle.saveStatus)
        }
    Box(modifier = modifier) {
        // 标题和状态两行一起接收点击
        Column(
            modifier = Modifier
                .clickable(enabled = ready) { expanded = true }
                .padding(vertical = 2.dp)
                .testTag("project.menu"),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = name,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Theme.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    Icons.Filled.KeyboardArrowDown, null,
                    Modifier.size(16.dp),
                    tint = androidx.compose.ui.graphics.Color.Gray,
                )
            }
            // The colour is red whenever an error is set or lifecycle.saveStatus is "failed". This
            // holds even when the shown label comes from editorState. A recovered status that has
            // not failed stays gray.
            Text(
                shownError,
                fontSize = 12.sp,
                color = if (error == null && session.lifecycleError == null && lifecycle.saveStatus != "failed") androidx.compose.ui.graphics.Color.Gray else androidx.compose.ui.graphics.Color.Red,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // allows returns true when editorState or its availableOperations is null. Otherwise it
        // matches either the bare name or the prefixed name. For example, ops
        // ["project.lifecycle.save"] shows only save among the filtered items.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // 有 availableOperations 时按名称或带 "project.lifecycle." 前缀的名称过滤
            fun allows(op: String) = session.editorState?.availableOperations?.let { ops ->
                ops.contains(op) || ops.contains("project.lifecycle.$op")
            } ?: true
            // The field is refilled with the current name each time the dialog opens, so edits
            // from a cancelled rename are discarded. Confirm sends the trimmed text, and the
            // cancel action sends nothing.
            if (allows("rename")) {
                DropdownMenuItem(
                    text = { Text("重命名") },
                    onClick = {
                        expanded = false
                        nameState.value = lifecycle.name ?: ""
                        dialog = AppDialog(
                            title = "重命名",
                            field = AppDialog.Field("例如：通勤 Tote 改", nameState),
                            actions = listOf(
                                AppDialogAction("取消"),
                                AppDialogAction("确定", prominent = true) { scope.launch { session.sendLifecycle("rename", mapOf("name" to nameState.value.trim())) } },
                            ),
                        )
                    },
                    modifier = Modifier.testTag("project.rename"),
                    leadingIcon = { Icon(Icons.Filled.Edit, null, modifier = Modifier.size(20.dp)) },
                )
            }
            // The new name is the current name plus a suffix, with no dialog shown. For example,
            // "Tote" becomes "Tote 副本".
            if (allows("duplicate")) {
                DropdownMenuItem(
                    text = { Text("创建副本") },
                    onClick = {
                        expanded = false
                        val resolved = (lifecycle.name ?: "") + " 副本"
                        scope.launch { session.sendLifecycle("duplicate", mapOf("name" to resolved)) }
                    },
                    leadingIcon = { Icon(Icons.Filled.ContentCopy, null, modifier = Modifier.size(20.dp)) },
                )
            }
            // save is sent with no parameters.
            if (allows("save")) {
                DropdownMenuItem(
                    text = { Text("立即保存") },
                    onClick = {
                        expanded = false
                        scope.launch { session.sendLifecycle("save") }
                    },
                    leadingIcon = { Icon(Icons.Filled.Save, null, modifier = Modifier.size(20.dp)) },
                )
            }
            // Review and share skip the allows filter. They appear only while a project is open,
            // and both use its id: review also passes revisionId, and share places a
            // ShareCenterRequest on the session.
            lifecycle.openProjectId?.let { projectId ->
                DropdownMenuItem(
                    text = { Text("预览部件（逐条审计）") },
                    onClick = {
                        expanded = false
                        session.review.present(projectId, lifecycle.revisionId)
                    },
                    modifier = Modifier.testTag("project.review"),
                    leadingIcon = { Icon(Icons.Filled.FactCheck, null, modifier = Modifier.size(20.dp)) },
                )
                DropdownMenuItem(
                    text = { Text("分享给同学") },
                    onClick = {
                        expanded = false
                        session.shareCenter = ShareCenterRequest(projectId)
                    },
                    modifier = Modifier.testTag("project.share"),
                    leadingIcon = { Icon(Icons.Filled.Link, null, modifier = Modifier.size(20.dp)) },
                )
            }
            // The divider is drawn only together with the delete item, which keeps the destructive
            // action apart from the others.
            if (allows("delete")) {
                HorizontalDivider()
                DropdownMenuItem(
                    text = { Text("删除设计") },
                    onClick = {
                        expanded = false
                        val projectName = lifecycle.name
                        dialog = AppDialog(
                            title = "删除「${projectName ?: ""}」？",
                            message = "删除后本机不会再有这个项目的副本。",
                            actions = listOf(
                                AppDialogAction("取消"),
                                AppDialogAction("删除", destructive = true) {
                                    // The id is read from the same lifecycle value the dialog
                                    // title was built from, at the moment delete is confirmed.
                                    val projectId = lifecycle.openProjectId ?: ""
                                    scope.launch { session.sendLifecycle("delete", mapOf("projectId" to projectId)) }
                                },
                            ),
                        )
                    },
                    leadingIcon = { Icon(Icons.Filled.Delete, null, modifier = Modifier.size(20.dp)) },
                )
            }
        }
    }
    // The host sits outside the Box, so the dialog is independent of the dropdown. Its callback
    // resets dialog to null so a later item can open a new one.
    AppDialogHost(dialog) { dialog = null }
}
