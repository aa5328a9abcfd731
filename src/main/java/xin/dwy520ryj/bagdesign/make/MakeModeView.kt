package xin.dwy520ryj.bagdesign.make

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import xin.dwy520ryj.bagdesign.membership.MembershipKeys
import xin.dwy520ryj.bagdesign.membership.MembershipModel
import xin.dwy520ryj.bagdesign.share.shareFile
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.ActionSize
import xin.dwy520ryj.bagdesign.shell.AppDialog
import xin.dwy520ryj.bagdesign.shell.AppDialogAction
import xin.dwy520ryj.bagdesign.shell.AppDialogHost
import xin.dwy520ryj.bagdesign.shell.BadgeTone
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.DisplayName
import xin.dwy520ryj.bagdesign.shell.FilterChip
import xin.dwy520ryj.bagdesign.shell.FlowLayout
import xin.dwy520ryj.bagdesign.shell.LoadingStateView
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.ProBadge
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.StatusBadge
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/** 阶段分组结果。 */
private data class StepGroup(
    val title: String,
    val steps: List<MakePanelState.StepSummary>,
)

private val audiences = listOf("beginner" to "入门", "professional" to "专业")

/**
 * 制作模式：没有当前步骤时是总览（主按钮、阶段与步骤、材料、工具、替换部件、导出），
 * 有当前步骤时是步骤页（说明、检查点、完成、前后翻页）。
 */
@Composable
fun MakeModeView(model: MakeModeModel, membership: MembershipModel, modifier: Modifier = Modifier) {
    LaunchedEffect(Unit) { model.openIfNeeded() }
    // Checkpoint ticks live in the model as plain host state; this counter recomposes after a toggle.
    val ticks = remember { mutableStateOf(0) }
    var dialog by remember { mutableStateOf<AppDialog?>(null) }
    val state = model.state
    Column(
        modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        model.lastError?.let { StatusBanner(it, isError = true, actionTitle = "重试".takeIf { state == null }) { model.open() } }
        if (state == null) {
            LoadingStateView("正在生成制作方案")
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            audiences.forEach { (key, title) ->
                FilterChip(title, selected = state.audience == key, enabled = model.allows("make.setAudience")) {
                    model.setAudience(key)
                }
            }
        }
        state.rework?.let { rework ->
            StatusBanner(
                "检查未通过：回到第 ${rework.returnTo.index} 步「${rework.returnTo.title}」重做 ${rework.redo.size} 步" +
                    (if (rework.recut.isNotEmpty()) "，重新裁 ${rework.recut.joinToString("、")}" else ""),
                isError = true,
            )
        }
        val current = state.current
        if (current == null) {
            MakeHome(model, state, membership) { dialog = it }
        } else {
            MakeStep(model, state, current, ticks)
        }
    }
    AppDialogHost(dialog) { dialog = null }
}

@Composable
private fun MakeHome(model: MakeModeModel, state: MakePanelState, membership: MembershipModel, onDialog: (AppDialog) -> Unit) {
    val home = state.home
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${home.patternPieces} 片纸样 · ${home.operations} 道工序 · 约 ${MakePanelState.number(home.estimatedMinutes)} 分钟",
            color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
        home.session?.let { s ->
            Text("已完成 ${s.completed}/${s.total} 步" + (if (s.status == "paused") " · 已暂停" else ""), color = Theme.ink, fontSize = 14.sp)
        }
        home.staleNotice?.let { StatusBanner(DisplayName.sentence(it), isError = false) }
        state.preflight.blockers.forEach { StatusBanner(it.message, isError = true) }
        state.preflight.warnings.forEach { Text(it.message, color = Theme.warning, fontSize = 13.sp) }
        val primaryTitle = when (home.primaryAction) {
            "continue" -> "继续制作"
            "refresh" -> "刷新方案"
            "resolve" -> "保留生产版本"
            "finished" -> "已完成"
            else -> "开始制作"
        }
        PrimaryButton(primaryTitle, model::performPrimary, Modifier.fillMaxWidth().testTag("make.primary"), enabled = model.primaryEnabled)
        if (home.session != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton("暂停", model::pause, enabled = model.allows("make.pause"), size = ActionSize.SMALL)
                ActionButton("完成制作", model::finish, enabled = model.allows("make.finish"), size = ActionSize.SMALL)
                ActionButton("重新开始", {
                    onDialog(AppDialog(
                        title = "重新开始制作？",
                        message = "已完成的进度会留在上一次制作里，新的制作从第一步开始。",
                        actions = listOf(AppDialogAction("取消"), AppDialogAction("重新开始", destructive = true) { model.restart() }),
                    ))
                }, enabled = model.allows("make.restart"), destructive = true, size = ActionSize.SMALL)
            }
        }
    }

    // 设计变更
    home.session?.let { s ->
        Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader("设计变更") {
                CompactButton("分析影响", model::analyseUpdate, primary = false, enabled = model.allows("make.analyseUpdate"))
            }
            val impact = s.impact
            if (impact == null) {
                Text("制作开始后设计没有变化", color = Theme.ink.copy(alpha = 0.6f), fontSize = 14.sp)
            } else {
                Text(
                    "影响 ${impact.affectedPieces} 片纸样、${impact.affectedOperations} 道工序，其中已完成 ${impact.affectedCompleted} 道" +
                        (if (impact.conflicts > 0) "，${impact.conflicts} 道无法撤回" else ""),
                    color = Theme.ink, fontSize = 14.sp,
                )
                if (impact.resolution == "kept") StatusBadge("已保留生产版本", BadgeTone.SUCCESS)
                if (model.allows("make.keepProductionRevision")) {
                    CompactButton("保留生产版本", model::keepProductionRevision)
                }
            }
        }
    }

    // 阶段与步骤
    Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeader("步骤")
        state.stages.forEach { stage ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stage.title, Modifier.weight(1f), color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                CompactButton("从这里做", { model.selectStage(stage.key) }, primary = false, enabled = model.allows("make.selectStage"))
            }
            stage.steps.groupBy { it.groupTitle }.map { StepGroup(it.key, it.value) }.forEach { group ->
                if (group.title.isNotEmpty()) Text(group.title, color = Theme.ink.copy(alpha = 0.55f), fontSize = 12.sp)
                group.steps.forEach { step ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${step.index}. ${step.title}", Modifier.weight(1f), color = Theme.ink, fontSize = 14.sp)
                        if (step.hasCheckpoint) StatusBadge("检查点")
                        if (step.irreversible) StatusBadge("不可撤回", BadgeTone.WARNING)
                        when (step.status) {
                            "done" -> StatusBadge("已完成", BadgeTone.SUCCESS)
                            "skipped" -> StatusBadge("已跳过")
                        }
                        CompactButton("查看", { model.select(step.key) }, primary = false, enabled = model.allows("make.select"))
                    }
                }
            }
        }
    }

    // 材料
    Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeader("材料") {
            Text("已备 ${home.preparation.ready}/${home.preparation.total}", color = Theme.ink.copy(alpha = 0.6f), fontSize = 13.sp)
        }
        home.materials.forEach { material -> MaterialRow(model, material) }
    }

    // 工具
    Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionHeader("工具")
        home.tools.forEach { tool ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = tool.available == true,
                    onCheckedChange = { model.toggleTool(tool) },
                    enabled = model.allows("make.setToolAvailable"),
                    modifier = Modifier.testTag("make.tool.${tool.key}"),
                    colors = CheckboxDefaults.colors(checkedColor = Theme.accent),
                )
                Text(tool.name, Modifier.weight(1f), color = Theme.ink, fontSize = 14.sp)
                if (tool.optional) StatusBadge("可选")
            }
        }
    }

    // 替换部件
    if (home.substitutes.isNotEmpty()) {
        Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader("替换部件")
            home.substitutes.forEach { part ->
                Text(part.name, color = Theme.ink, fontSize = 14.sp)
                FlowLayout(spacing = 8.dp, runSpacing = 8.dp) {
                    part.options.forEach { option ->
                        FilterChip(option.label, selected = option.variant == part.actualVariant, enabled = model.allows("make.substitute")) {
                            model.substitute(part, option.variant)
                        }
                    }
                }
            }
        }
    }

    // 导出
    Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeader("导出")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton("导出纸样 PDF", model::exportPattern, Modifier.weight(1f),
                enabled = !model.exporting && model.allows("make.exportPattern"), size = ActionSize.SMALL)
            home.patternPdf.filePath?.let { path ->
                CompactButton("分享", { shareFile(context, File(path), "application/pdf", "分享纸样") }, primary = false)
            }
        }
        home.patternPdf.last?.let { Text("${it.name} · ${it.pages} 页 · ${it.pieces} 片", color = Theme.ink.copy(alpha = 0.6f), fontSize = 13.sp) }
        // The make package is a membership feature; without it the button stays off.
        val packageAllowed = membership.has(MembershipKeys.exportMakePackage)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton("导出制作包", model::exportPackage, Modifier.weight(1f),
                enabled = packageAllowed && !model.exporting && model.allows("make.exportPackage"), size = ActionSize.SMALL)
            if (!packageAllowed) ProBadge()
            home.makePackage.filePath?.let { path ->
                CompactButton("分享", { shareFile(context, File(path), "application/zip", "分享制作包") }, primary = false)
            }
        }
        home.makePackage.last?.let { pkg ->
            Text("${pkg.name} · ${pkg.files.joinToString("、") { it.name }}", color = Theme.ink.copy(alpha = 0.6f), fontSize = 13.sp)
        }
    }
}

/** 一行材料：用量、购买建议、备好勾选，可改的还有采购量。 */
@Composable
private fun MaterialRow(model: MakeModeModel, material: MakePanelState.Material) {
    var quantity by remember(material.key) { mutableStateOf("") }
    var invalid by remember(material.key) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = material.ready,
                onCheckedChange = { model.toggleReady(material.key, material.ready) },
                enabled = model.allows("make.setReady"),
                modifier = Modifier.testTag("make.ready.${material.key}"),
                colors = CheckboxDefaults.colors(checkedColor = Theme.accent),
            )
            Text(material.name, Modifier.weight(1f), color = Theme.ink, fontSize = 14.sp)
            MakePanelState.amount(material.amount, material.unit)?.let {
                Text(it, color = Theme.ink.copy(alpha = 0.6f), fontSize = 13.sp)
            }
        }
        if (material.buy.isNotEmpty()) Text(material.buy, color = Theme.accent, fontSize = 13.sp)
        material.steps.forEach { step ->
            Text("${step.label} ${MakePanelState.number(step.amount)} ${step.unitText}", color = Theme.ink.copy(alpha = 0.55f), fontSize = 12.sp)
        }
        if (material.purchaseEditable) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = quantity,
                    onValueChange = { quantity = it; invalid = false },
                    modifier = Modifier.weight(1f).testTag("make.purchase.${material.key}"),
                    singleLine = true,
                    isError = invalid,
                    placeholder = { Text(if (material.purchaseUnit == "sqft") "采购量（平方米）" else "采购量") },
                )
                CompactButton("设定", {
                    // An empty field goes back to the suggested amount; anything else must be a positive number.
                    if (quantity.isBlank()) {
                        model.setPurchaseQuantity(material, null)
                    } else {
                        val value = MakeModeModel.purchaseQuantity(quantity, material.purchaseUnit)
                        invalid = value == null
                        value?.let { model.setPurchaseQuantity(material, it) }
                    }
                }, enabled = model.allows("make.setPurchaseQuantity"))
            }
            if (invalid) Text("请输入大于 0 的数量", color = Theme.danger, fontSize = 12.sp)
        }
    }
}

/** 步骤页。 */
@Composable
private fun MakeStep(model: MakeModeModel, state: MakePanelState, step: MakePanelState.Step, ticks: MutableState<Int>) {
    Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "第 ${state.position.index}/${state.position.count} 步" + (if (step.groupTitle.isNotEmpty()) " · ${step.groupTitle}" else ""),
            color = Theme.ink.copy(alpha = 0.55f), fontSize = 13.sp,
        )
        Text(step.title, color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        if (step.goal.isNotEmpty()) Text(step.goal, color = Theme.ink, fontSize = 14.sp)
        if (step.instruction.isNotEmpty()) Text(step.instruction, color = Theme.ink, fontSize = 14.sp)
        if (step.irreversible) StatusBanner("这一步做了就不能撤回，动手前再核对一遍", isError = true)
        if (step.parts.isNotEmpty()) {
            Text("部件：" + step.parts.joinToString("、") { "${it.name} ×${it.quantity}" }, color = Theme.ink, fontSize = 13.sp)
        }
        if (step.tools.isNotEmpty()) Text("工具：" + step.tools.joinToString("、") { it.name }, color = Theme.ink, fontSize = 13.sp)
        step.inputSteps.takeIf { it.isNotEmpty() }?.let { inputs ->
            Text("先完成：" + inputs.joinToString("、") { state.title(it) }, color = Theme.ink.copy(alpha = 0.6f), fontSize = 13.sp)
        }
        step.commonMistakes.forEach { Text("· $it", color = Theme.warning, fontSize = 13.sp) }
        step.professional?.let { pro ->
            Text(
                listOfNotNull(
                    pro.operationCode.takeIf { it.isNotEmpty() },
                    pro.seamAllowanceMm?.let { "缝份 ${MakePanelState.number(it)} mm" },
                    pro.stitch?.stitchesPerInch?.let { "针距 ${MakePanelState.number(it)} 针/英寸" },
                    pro.stitch?.thread,
                    pro.workLengthMm?.let { "长 ${MakePanelState.number(it)} mm" },
                ).joinToString(" · "),
                color = Theme.ink.copy(alpha = 0.7f), fontSize = 13.sp,
            )
        }
        when (step.status) {
            "done" -> StatusBadge("已完成", BadgeTone.SUCCESS)
            "skipped" -> StatusBadge("已跳过")
        }
    }

    // Keyed on the tick counter, so the ticks and the pass button follow each toggle.
    key(ticks.value) { step.checkpoint?.let { checkpoint ->
        Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionHeader("检查点" + (if (checkpoint.name.isNotEmpty()) "：${checkpoint.name}" else ""))
            checkpoint.criteria.forEach { criterion ->
                Row(
                    Modifier.fillMaxWidth().toggleable(model.isChecked(criterion), role = Role.Checkbox) {
                        model.toggleCriterion(criterion); ticks.value += 1
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = model.isChecked(criterion), onCheckedChange = null, colors = CheckboxDefaults.colors(checkedColor = Theme.accent))
                    Text(criterion, Modifier.weight(1f), color = Theme.ink, fontSize = 14.sp)
                }
            }
            CompactButton("检查通过", model::passCheckpoint, Modifier.testTag("make.checkpoint.pass"), enabled = model.canConfirmCheckpoint())
            if (checkpoint.failures.isNotEmpty()) {
                FlowLayout(spacing = 8.dp, runSpacing = 8.dp) {
                    checkpoint.failures.forEach { failure ->
                        FilterChip("未通过：${failure.label}", enabled = model.allows("make.checkpoint")) { model.failCheckpoint(failure.key) }
                    }
                }
            }
        }
    } }

    PrimaryButton("完成这一步", model::markDone, Modifier.fillMaxWidth().testTag("make.done"), enabled = model.canMarkDone)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ActionButton("上一步", model::previous, Modifier.weight(1f), enabled = model.allows("make.previous"))
        ActionButton("总览", model::showHome, Modifier.weight(1f), enabled = model.allows("make.select"))
        ActionButton("下一步", model::next, Modifier.weight(1f), enabled = model.allows("make.next"))
    }
}
