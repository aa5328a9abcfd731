package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.FilterChip
import xin.dwy520ryj.bagdesign.shell.FlowLayout
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SecondaryButton
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/**
 * 提案：摘要与草图，四组（包型 / 尺寸 / 外观 / 部件）可展开编辑，没认出的部件，照片印花；
 * 应用失败时给"按标准尺寸应用"，也可以转成表单细调。
 */
@Composable
internal fun ProposalBlock(
    response: DesignIntentResponse,
    openGroup: ProposalGroup?,
    onToggle: (ProposalGroup) -> Unit,
    onPickPart: (String?) -> Unit,
    onAddLogo: () -> Unit,
    model: NewDesignModel,
) {
    val scope = pageScope()
    val draft = model.draft ?: return
    // The job behind the proposal counts as seen once it shows.
    LaunchedEffect(response) { model.proposalSeen() }
    Column(Modifier.fillMaxWidth().panelCard().testTag("newDesign.proposal"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("方案", color = Theme.ink.copy(alpha = 0.55f), fontSize = 13.sp)
        Text(response.proposal.summary, color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        model.sketch(DesignIntentChannel.commandsIn(draft), draft)?.let { BagSketchView(it, Modifier.fillMaxWidth().height(200.dp)) }
    }
    ProposalGroup.entries.forEach { group ->
        val items = draft.items.filter { ProposalGroup.of(it.item) == group }
        val texture = group == ProposalGroup.LOOK && draft.photoTexture != null
        if (items.isEmpty() && !texture) return@forEach
        Column(Modifier.fillMaxWidth().panelCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.fillMaxWidth().clickable { onToggle(group) },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(group.title, color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Closed, the header sums up what is ticked.
                Text(
                    if (openGroup == group) "" else items.filter { it.selected }.joinToString(" · ") { it.item.title.substringAfter("：") },
                    Modifier.weight(1f), color = Theme.ink.copy(alpha = 0.55f), fontSize = 13.sp, maxLines = 1,
                )
                AppIcon(if (openGroup == group) "chevron.up" else "chevron.down", Modifier.size(13.dp), Theme.ink.copy(alpha = 0.4f))
            }
            if (openGroup == group) {
                items.forEach { ProposalItemRow(it, draft, model, onPickPart, onAddLogo) }
                if (texture) PhotoTextureControls(draft, model)
            }
        }
    }
    // Parts seen in the photos that no library part matched: pick one or leave them out.
    model.unresolvedParts.forEach { unknown ->
        Row(Modifier.fillMaxWidth().panelCard(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("没认出：${unknown.title}", color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(unknown.observed ?: unknown.reason, color = Theme.ink.copy(alpha = 0.55f), fontSize = 13.sp)
            }
            CompactButton("从部件库选", { onPickPart(unknown.part) }, primary = false)
            CompactButton("忽略", { model.dismissUnknownPart(unknown.part) }, primary = false)
        }
    }
    model.applyError?.let { error ->
        StatusBanner(error, true, "按标准尺寸应用", onAction = { scope.launch { model.applyFailureProposal() } })
    }
    PrimaryButton("应用方案", { scope.launch { model.applyProposal() } }, Modifier.fillMaxWidth(), enabled = model.building == null)
    SecondaryButton("用表单细调", { model.fillFormFromProposal() }, Modifier.fillMaxWidth())
}

/** 一个提案项：能勾选的给勾，部件可换款，按 edit.kind 给包型 / 选项 / 数字 / 颜色的编辑。 */
@Composable
private fun ProposalItemRow(
    item: ProposalItemDraft,
    draft: ProposalDraft,
    model: NewDesignModel,
    onPickPart: (String?) -> Unit,
    onAddLogo: () -> Unit,
) {
    val edit = item.item.edit
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val toggles = item.item.canToggle || item.item.isOption
            Row(
                Modifier.weight(1f).clickable(enabled = toggles) {
                    model.toggleProposalItem(item.id)
                    // A logo just switched on opens the group that sizes it.
                    if (item.item.part == "logo" && item.selected) onAddLogo()
                },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (toggles) {
                    AppIcon(
                        if (item.selected) "checkmark.circle.fill" else "checkmark.circle",
                        Modifier.size(18.dp),
                        if (item.selected) Theme.accent else Theme.ink.copy(alpha = 0.3f),
                    )
                }
                Text(item.item.title, color = Theme.ink, fontSize = 15.sp)
            }
            item.item.part?.let { part ->
                draft.partVariants[part]?.let { Text(it.title, color = Theme.accent, fontSize = 13.sp) }
                CompactButton("换款", { onPickPart(part) }, primary = false)
            }
        }
        when (edit?.kind) {
            "template" -> FlowLayout(8.dp, 8.dp) {
                edit.options.orEmpty().forEach { option ->
                    FilterChip(option.label, selected = item.value.stringValue == option.value) { model.setProposalTemplate(item.id, option.value) }
                }
            }
            "choice" -> FlowLayout(8.dp, 8.dp) {
                edit.options.orEmpty().forEach { option ->
                    FilterChip(option.label, selected = item.value.stringValue == option.value) { model.setProposalChoice(item.id, option.value) }
                }
            }
            "number" -> OutlinedTextField(
                value = model.proposalNumberText(item),
                onValueChange = { model.setProposalNumberText(item, it) },
                modifier = Modifier.fillMaxWidth().testTag("proposal.number.${item.id}")
                    .onFocusChanged { if (!it.isFocused) model.commitProposalNumber(item.id) },
                label = { Text(edit.label ?: "") },
                suffix = { Text(edit.unit ?: "") },
                supportingText = if (edit.minimum != null && edit.maximum != null) {
                    { Text("${NewDesignModel.formatNumber(JSONValue.Double64(edit.minimum))}–${NewDesignModel.formatNumber(JSONValue.Double64(edit.maximum))} ${edit.unit ?: ""}") }
                } else null,
                singleLine = true,
            )
            "color" -> FlowLayout(8.dp, 8.dp) {
                MakeGuideModel.colors.forEach { (hex, name) ->
                    ColorChip(hex, name, selected = item.value.stringValue.equals(hex, ignoreCase = true)) {
                        model.setProposalColor(item.id, android.graphics.Color.parseColor(hex))
                    }
                }
            }
            else -> Unit
        }
    }
}

/** 照片印花：开关、重复尺寸、重新取样（在参考图上框一块布料）。 */
@Composable
private fun PhotoTextureControls(draft: ProposalDraft, model: NewDesignModel) {
    val editing = remember { mutableStateOf(false) }
    val crop = remember { mutableStateOf(draft.photoCrop) }
    val error = remember { mutableStateOf<String?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("照片印花", Modifier.weight(1f), color = Theme.ink, fontSize = 15.sp)
        Switch(checked = draft.usePhotoTexture, onCheckedChange = { model.setPhotoTextureUse(it) }, colors = SwitchDefaults.colors(checkedTrackColor = Theme.accent))
    }
    Text("重复尺寸 ${NewDesignModel.formatNumber(JSONValue.Double64(draft.photoRepeatMm))} mm", color = Theme.ink.copy(alpha = 0.6f), fontSize = 13.sp)
    Slider(value = draft.photoRepeatMm.toFloat(), onValueChange = { model.setPhotoRepeat(it.toDouble()) }, valueRange = 4f..100f,
        colors = SliderDefaults.colors(thumbColor = Theme.accent, activeTrackColor = Theme.accent))
    val photo = model.proposalPhotos.getOrNull(draft.photoIndex)
    if (photo != null && !editing.value) CompactButton("重新取样", { crop.value = draft.photoCrop; editing.value = true }, primary = false)
    if (photo != null && editing.value) {
        CropEditor(
            source = photo,
            aspectRatio = photo.width.toDouble() / photo.height,
            cropRatio = crop.value,
            onCropChange = { crop.value = it },
            onClose = { confirmed ->
                error.value = if (confirmed) model.setPhotoTexture(draft.photoIndex, crop.value) else null
                if (error.value == null) editing.value = false
            },
            onReset = { crop.value = listOf(0.0, 0.0, 1.0, 1.0) },
            modifier = Modifier.fillMaxWidth().height(300.dp),
        )
    }
    error.value?.let { Text(it, color = Theme.danger, fontSize = 13.sp) }
}

/** 色卡上的一格：色块加色名。 */
@Composable
internal fun ColorChip(hex: String, name: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.clip(CircleShape).background(if (selected) Theme.accent.copy(alpha = 0.12f) else Theme.field)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.padding(start = 6.dp, top = 6.dp, bottom = 6.dp).size(18.dp).clip(CircleShape)
                .background(Color(android.graphics.Color.parseColor(hex)))
                .border(1.dp, Theme.hairline, CircleShape),
        )
        Text(name, Modifier.padding(end = 10.dp), color = Theme.ink, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
