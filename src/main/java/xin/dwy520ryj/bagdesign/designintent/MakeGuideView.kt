package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.FilterChip
import xin.dwy520ryj.bagdesign.shell.FlowLayout
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.StatusBadge
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/**
 * 对话式定制：草图和标签、对话、冲突提示，以及当前这一步的选项——开场示例、槽口的试选 / 建议 / 跳过 / 确定，
 * 或汇总后的生成。
 */
@Composable
internal fun MakeGuideChat(model: NewDesignModel, scope: CoroutineScope) {
    val guide = model.guide
    val form = model.form
    guide.sketch?.let { sketch ->
        Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BagSketchView(sketch, Modifier.fillMaxWidth().height(180.dp))
            FlowLayout(6.dp, 6.dp) {
                guide.sketchTags.forEach { tag -> StatusBadge(if (tag.trying) "${tag.text}（试）" else tag.text) }
            }
        }
    }
    guide.messages.forEach { message -> MessageBubble(message) }
    if (form.filling) Text("正在理解…", color = Theme.ink.copy(alpha = 0.5f), fontSize = 13.sp)
    guide.retryText?.let { CompactButton("重试", { scope.launch { retryGuide(guide) } }, primary = false) }
    form.conflicts.forEach { conflict ->
        StatusBanner(
            conflict.message, true, conflict.fixLabel ?: "按建议改",
            onAction = if (conflict.fix != null) ({ form.applyFix(conflict) }) else null,
        )
    }
    when (val step = guide.step) {
        MakeGuideModel.Step.Opening -> FlowLayout(8.dp, 8.dp) { MakeGuideOpeners(form, scope, guide) }
        is MakeGuideModel.Step.Slot -> SlotOptions(guide, step.slot, scope)
        MakeGuideModel.Step.Summary -> Summary(model, scope)
    }
}

@Composable
private fun MessageBubble(message: MakeGuideMessage) {
    val mine = message.role == MakeGuideMessage.Role.USER
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(
            message.text,
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp))
                .background(if (mine) Theme.accent else Theme.card).padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (mine) Color.White else Theme.ink,
            fontSize = 15.sp,
        )
    }
}

/** 一个槽口的选项：点一下只是试，"确定"才写进表单；可以请 AI 给建议，能跳过的可以跳过。 */
@Composable
private fun SlotOptions(guide: MakeGuideModel, slot: MakeSlot, scope: CoroutineScope) {
    val preview = guide.previewForm
    val suggestions = guide.suggestions(slot)
    Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(slot.title, color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        FlowLayout(8.dp, 8.dp) {
            when (slot) {
                MakeSlot.TEMPLATE_KEY -> guide.bagTypes.forEach { type ->
                    val selected = preview.templateKey == type.key
                    Box(
                        Modifier.clip(RoundedCornerShape(50)).background(if (selected) Theme.accent else Theme.field)
                            .clickable { guide.tryTemplate(type) }.padding(horizontal = 12.dp, vertical = 7.dp),
                    ) {
                        CompositionLocalProvider(LocalContentColor provides if (selected) Color.White else Theme.ink) {
                            GuideOptionContent(
                                recommended = suggestions.firstOrNull()?.value?.stringValue == type.key,
                                selected = selected,
                                choice = type,
                            )
                        }
                    }
                }
                MakeSlot.MATERIAL -> MakeForm.materials.forEach { (key, label) ->
                    FilterChip(label, selected = preview.material == key) { guide.tryMaterial(key) }
                }
                MakeSlot.COLOR -> MakeGuideModel.colors.forEach { (hex, name) ->
                    ColorChip(hex, name, selected = preview.color.equals(hex, ignoreCase = true)) { guide.tryColor(hex) }
                }
                MakeSlot.SIZE -> guide.display(slot)?.let { Text(it, color = Theme.ink, fontSize = 14.sp) }
                MakeSlot.PARTS -> MakeForm.partOptions.forEach { (key, label) ->
                    FilterChip(label, selected = (preview.parts ?: guide.defaultParts).contains(key)) { guide.form.togglePart(key) }
                }
            }
        }
        if (suggestions.isNotEmpty()) {
            Text("AI 建议", color = Theme.ink.copy(alpha = 0.55f), fontSize = 13.sp)
            FlowLayout(8.dp, 8.dp) {
                suggestions.forEach { candidate ->
                    val trying = (guide.trial as? MakeTrial.Candidate)?.candidate == candidate
                    FilterChip(candidate.label, selected = trying) { guide.tryCandidate(candidate, slot) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CompactButton(
                if (guide.form.suggesting == slot.suggestField) "正在想…" else "AI 建议",
                { scope.launch { suggestSlot(guide, slot) } },
                primary = false,
                enabled = guide.form.suggesting == null,
            )
            if (slot.canSkip) CompactButton("跳过", { guide.skip(slot) }, primary = false)
            CompactButton("确定", { guide.confirmTrial() }, enabled = guide.canConfirm)
        }
    }
}

/** 全部问完：逐项回顾（可回去改），然后按表单生成。 */
@Composable
private fun Summary(model: NewDesignModel, scope: CoroutineScope) {
    val guide = model.guide
    Column(Modifier.fillMaxWidth().panelCard().testTag("guide.summary"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MakeSlot.entries.forEach { slot ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(slot.title, color = Theme.ink.copy(alpha = 0.55f), fontSize = 14.sp)
                Text(guide.display(slot) ?: "默认", Modifier.weight(1f), color = Theme.ink, fontSize = 14.sp)
                CompactButton("改", { guide.edit(slot) }, Modifier.testTag("guide.edit.${slot.wire}"), primary = false)
            }
        }
        PrimaryButton(
            "生成设计", { scope.launch(block = GenerateFromFormTask(model)) }, Modifier.fillMaxWidth(),
            icon = "sparkles", enabled = model.form.canGenerate && model.building == null,
        )
    }
}

// Coroutine body that generates a design from the form fields.
private class GenerateFromFormTask(
    private val model: NewDesignModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends in the launching coroutine until generateFromForm returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.generateFromForm()
    }
}

/** 对话的输入框：占位随当前槽口变；读表单时不能再发。 */
@Composable
internal fun MakeGuideInputBar(guide: MakeGuideModel, scope: CoroutineScope) {
    Row(
        Modifier.fillMaxWidth().background(Theme.card).padding(horizontal = Theme.pagePadding, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = guide.input,
            onValueChange = { guide.input = it },
            modifier = Modifier.weight(1f).testTag("guide.input"),
            placeholder = { Text(guide.placeholder) },
            singleLine = true,
        )
        CompactButton("发送", { scope.launch { guide.send() } }, enabled = guide.input.isNotBlank() && !guide.form.filling)
    }
}
