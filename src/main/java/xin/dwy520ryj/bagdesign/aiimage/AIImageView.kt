/*
 * Renders a screen for generating AI images and works directly against AIImageModel. The screen
 * reads the model's kind, note, references, submitting, isSignedIn, message, suggestsUpgrade and
 * jobs, and writes back only kind and note. Work is started through coroutines: load runs in a
 * keyed effect, and submit, retry and cancel are launched from button handlers. The optional
 * MembershipModel adds a daily quota line and a paywall path. ReferenceThumb decodes image files
 * from disk, and both the reference images and the finished images of each job go through it;
 * JobRow draws one ServerJob with its status, results and actions.
 */
package xin.dwy520ryj.bagdesign.aiimage

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.membership.MembershipModel
import xin.dwy520ryj.bagdesign.membership.PaywallView
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.PaywallCard
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard
import xin.dwy520ryj.bagdesign.tasks.ServerJob

/**
 * AI 图片生成：维度选择（AIImageKind）/ 文案说明 / 参考图缩略图 / 校验反馈 /
 * 配额显示 / 任务状态 / 成品图 / 重试 / 取消。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AIImageView(
    model: AIImageModel,
    membership: MembershipModel? = null,
    projectId: String,
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Set by the PaywallCard upgrade handler and cleared by PaywallView's close callback. Because
    // it uses plain remember, it resets when the composition is recreated.
    var showingMembership by remember { mutableStateOf(false) }
    // Scope tied to this screen's composition. A submit launched here is cancelled when
    // AIImageView leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on projectId, so it runs on first composition and again on every projectId change,
    // cancelling any run still in progress. load finishes before refresh starts. With no
    // membership, only load runs.
    LaunchedEffect(projectId) {
        model.load(projectId)
        membership?.refresh()
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("AI 图片") },
                navigationIcon = { TextButton(onClick = onClose) { Text("关闭") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Theme.canvas),
            )
        },
        containerColor = Theme.canvas,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Theme.pagePadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The first panel card groups the input controls: kind, note, references, submit and
            // quota.
            Column(
                modifier = Modifier.fillMaxWidth().panelCard(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 维度分段
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Theme.field)
                        .padding(3.dp)
                        .testTag("aiImage.kind"),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Adds one equally weighted segment per AIImageKind entry. A tap assigns the
                    // entry to model.kind, and the highlight comes from comparing each entry with
                    // model.kind.
                    for (kind in AIImageKind.entries) {
                        val selected = kind == model.kind
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                                .clickable { model.kind = kind }
                                .padding(vertical = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Besides the white background, the selected segment is set apart by a
                            // semibold weight.
                            Text(
                                kind.label,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }

                // 文案说明
                TextField(
                    value = model.note,
                    onValueChange = { model.note = it },
                    modifier = Modifier.fillMaxWidth().testTag("aiImage.note"),
                    placeholder = { Text("文案说明") },
                    maxLines = 3,
                    shape = RoundedCornerShape(10.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Theme.field,
                        unfocusedContainerColor = Theme.field,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )

                // 参考图缩略图
                if (model.references.isNotEmpty()) {
                    // Thumbnails wrap onto extra lines when they exceed the width. The row is
                    // skipped entirely when there are no references.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth().testTag("aiImage.references"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (reference in model.references) {
                            // Passes the absolute path, which ReferenceThumb uses as its remember
                            // key, so each distinct file is decoded once.
                            ReferenceThumb(reference.absolutePath)
                        }
                    }
                }

                // 生成
                val canSubmit = !model.submitting && model.references.isNotEmpty() && model.isSignedIn
                // The button is enabled only when all three hold: no submit is in flight, at least
                // one reference exists, and the user is signed in. An empty note does not block
                // it. The click launches submit in the screen scope.
                PrimaryButton(
                    "生成",
                    { scope.launch { model.submit() } },
                    modifier = Modifier.testTag("aiImage.submit"),
                    enabled = canSubmit,
                )

                // 本功能配额显示（ai-images-per-day）
                membership?.quota("ai-images-per-day")?.let { quota ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("今日 AI 出图", color = Color.Gray, fontSize = 13.sp)
                        // Shown only when membership is present and quota("ai-images-per-day")
                        // returns a value, rendered as "used / limit", for example "3 / 10". The
                        // monospace font keeps the digits at a fixed width.
                        Text(
                            "${quota.used} / ${quota.limit}",
                            color = Theme.ink,
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }

            // 校验反馈 / 配额耗尽升级引导
            model.message?.let { message ->
                if (model.suggestsUpgrade && membership != null) {
                    // The upgrade card appears only when the model suggests upgrading and a
                    // membership model exists. Otherwise the same message falls back to red plain
                    // text, so a suggestion without membership still shows its text.
                    PaywallCard(
                        message = message,
                        onUpgrade = { showingMembership = true },
                    )
                } else {
                    Text(
                        message,
                        modifier = Modifier.testTag("aiImage.message"),
                        color = Theme.danger,
                        fontSize = 14.sp,
                    )
                }
            }

            // 任务列表 + 重试 / 取消
            model.jobs.forEach { job ->
                JobRow(job, model)
            }
        }

        // PaywallView needs a non-null membership. With a null one, the flag can be true but
        // nothing is drawn, and PaywallCard is never shown in that case anyway.
        if (showingMembership) {
            membership?.let { PaywallView(model = it, onClose = { showingMembership = false }) }
        }
    }
}

@Composable
private fun ReferenceThumb(path: String) {
    // Decoding runs synchronously during composition, once per path. A missing file gives null,
    // and decodeFile returns null for data it cannot decode.
    val bitmap = remember(path) {
        val file = File(path)
        if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }
    // A fixed 64dp tinted box keeps the layout stable, so a null bitmap leaves an empty
    // placeholder.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.LightGray.copy(alpha = 0.2f)),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize())
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun JobRow(job: ServerJob, model: AIImageModel) {
    // Each row owns its scope, so a retry or cancel still running is cancelled if this row leaves
    // composition, for example when the job drops out of model.jobs.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxWidth().panelCard(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Maps the job's kind string back to the enum entry whose wire value matches it. An
            // unrecognised or unknown kind falls back to the generic "AI 图" title.
            val title = AIImageKind.entries.firstOrNull { it.wire == job.kind }?.label ?: "AI 图"
            Text(title, color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner shows for as long as the job reports it is not finished.
                if (!job.isFinished) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Theme.accent)
                }
                // Only the exact status string "FAILED" turns the label red; every other status is
                // gray.
                Text(
                    job.statusLabel,
                    modifier = Modifier.testTag("aiImage.status.${job.id}"),
                    color = if (job.status == "FAILED") Theme.danger else Color.Gray,
                    fontSize = 13.sp,
                )
            }
        }

        // The note is shown only when it is non-null and non-empty.
        job.note?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = Theme.ink, fontSize = 13.sp)
        }

        // The failure text is limited to FAILED jobs. A FAILED job with a null failure shows only
        // its red status.
        if (job.status == "FAILED") {
            job.failure?.let {
                Text(it.message, color = Theme.danger, fontSize = 13.sp)
            }
        }

        // 成品图：已下载到缓存的文件
        val images = job.imageIds.mapNotNull { model.imageURL(it) }
        // Each imageId is resolved through model.imageURL, and ids that resolve to null are
        // dropped. For example, 3 ids with 1 resolved file give one thumbnail, and with 0 resolved
        // the row is omitted.
        if (images.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().testTag("aiImage.images.${job.id}"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (image in images) ReferenceThumb(image.absolutePath)
            }
        }

        // 一致性校验结果
        if (job.status == "SUCCEEDED" && job.fidelityVerdict == "fail") {
            // Differences are joined with the Chinese enumeration comma, so ["A","B"] becomes
            // "A、B". An empty list leaves nothing after the colon.
            val diffs = job.fidelityDifferences.joinToString("、")
            Text(
                "生成图片与设计存在以下差异：$diffs",
                modifier = Modifier.testTag("aiImage.differences.${job.id}"),
                color = Theme.danger,
                fontSize = 13.sp,
            )
        } else if (job.status == "SUCCEEDED" && job.fidelityVerdict == "pass") {
            // The verdict is shown only for SUCCEEDED jobs. Any verdict other than "fail" or
            // "pass", or a null one, shows no line.
            Text("与设计一致", color = Color.Gray, fontSize = 13.sp)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Retry visibility depends solely on job.canRetry, independent of the cancel
            // condition, so both buttons can appear together.
            if (job.canRetry) {
                ActionButton(
                    "重试",
                    { scope.launch { model.retry(job) } },
                    modifier = Modifier.testTag("aiImage.retry.${job.id}"),
                )
            }
            // Cancel is hidden once the job is finished or a cancel has been requested. The "!=
            // true" check treats a null cancelRequested as not requested, so the button still
            // shows in that case.
            if (!job.isFinished && job.cancelRequested != true) {
                ActionButton(
                    "取消",
                    { scope.launch { model.cancel(job) } },
                    modifier = Modifier.testTag("aiImage.cancel.${job.id}"),
                    destructive = true,
                )
            }
        }
    }
}
