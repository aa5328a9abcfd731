/*
 * Builds the Compose UI for the AI assistant sheet: a scaffold with a close bar, a scrolling
 * message body and an input bar, all reading and mutating one shared AssistantModel. Photos chosen
 * through the system multi-content picker are decoded into bitmaps and handed to the model, which
 * the input bar then shows as removable thumbnails. AssistantRow renders each message by switching
 * on its AssistantItem subtype. Card items go to ConfirmationCardView for apply, decline and undo,
 * and to AssistantImageJobView when the card carries an image job. Suspending model calls such as
 * send and cancelTurn are launched from coroutine scopes remembered by the composable that owns
 * the button.
 */
package xin.dwy520ryj.bagdesign.assistant

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.bridge.UnityHost
import xin.dwy520ryj.bagdesign.membership.MembershipModel
import xin.dwy520ryj.bagdesign.shell.ActionButton
import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.ChipLabel
import xin.dwy520ryj.bagdesign.shell.CircleIconButton
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SecondaryButton
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard
import xin.dwy520ryj.bagdesign.tasks.ServerJob

/**
 * AI 助手 sheet：顶栏（关闭）、消息区（用户气泡 / 助手气泡 / 工作指示 / 确认卡 / 只读改动卡 /
 * 评审卡 / 失败提示）、输入栏（聚焦部件药丸 + 照片缩略图 + 加图钮 + 文本框 + 发送钮）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistantSheet(
    model: AssistantModel,
    membership: MembershipModel,
    host: UnityHost? = null,
    showPreview: Boolean = false,
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Captured during composition so the picker callback, which runs later outside composition,
    // can still reach the content resolver.
    val context = LocalContext.current
    // Remembered so the flag survives recomposition; it is passed to the body as showingPaywall
    // and is reset only when the sheet leaves composition.
    val generating = remember { mutableStateOf(false) }
    // Tied to this composition, so any coroutine launched here is cancelled when the sheet is
    // removed.
    val scope = rememberCoroutineScope()
    // 多选照片，读不出的跳过
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Each URI is decoded on its own, and a failure drops only that URI. A null stream, a null
        // result from decodeStream for non-image data, or a thrown exception all give null. For
        // example, three picks with one unreadable file yield two bitmaps. The stream is closed by
        // use.
        val bitmaps = uris.mapNotNull { uri ->
            try {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                // Swallowing the exception keeps one bad URI from discarding the photos that did
                // decode.
                null
            }
        }
        // Reached only when the picker returned at least one URI, but the list can still be empty
        // if none of them decoded.
        model.addPhotos(bitmaps)
    }
    // The content lambda's padding is forwarded to the body so messages are not drawn under the
    // top bar or the input bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    appBarTitle()
                },
                navigationIcon = {
                    AssistantCloseButton(onClose)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Theme.canvas),
            )
        },
        bottomBar = {
            InputBar(model, onAddPhoto = { picker.launch("image/*") })
        },
        containerColor = Theme.canvas,
    ) { padding ->
        AssistantSheetBody(
            padding = padding,
            membership = membership,
            showPreview = showPreview,
            host = host,
            model = model,
            scope = scope,
            showingPaywall = generating,
        )
    }
}

// 顶栏标题
@Composable
private fun appBarTitle() {
    // Kept as its own composable so the title text stays out of the TopAppBar setup.
    Text("AI 助手", fontWeight = FontWeight.SemiBold)
}

// 输入栏：聚焦部件药丸（可取消）+ 照片缩略图 + 加图/文本框/发送钮
@Composable
private fun InputBar(model: AssistantModel, onAddPhoto: () -> Unit) {
    // Owns the coroutines for the send and stop buttons; they are cancelled if the input bar
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The hint is picked in order: a focused part wins, otherwise it depends on whether photos are
    // attached. If focus is "提手", the hint names that part. With no focus and one photo, it
    // suggests copying from the image.
    val placeholder =
        model.focus?.let { "例如：把「$it」换成深棕色，或加宽 2 厘米" }
            ?: (if (model.photos.isEmpty()) "例如：把包身换成深棕皮革，高度加 3 厘米"
            else "例如：照这张图的颜色和提手来改")
    // Stacks, top to bottom, the optional focus pill, the optional thumbnail row and the control
    // row.
    Column(
        Modifier.fillMaxWidth().background(Theme.canvas)
            .padding(horizontal = Theme.pagePadding, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 聚焦部件药丸（可取消）
        model.focus?.let { part ->
            Row(
                Modifier.testTag("assistant.focus"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChipLabel(part, true, "scope")
                // Clearing model.focus removes the pill on the next recomposition and switches the
                // placeholder back to the photo-based or generic hint.
                Icon(
                    Icons.Filled.Cancel,
                    contentDescription = "取消部件聚焦",
                    tint = Color.Gray,
                    modifier = Modifier.size(16.dp).clickable { model.focus = null },
                )
            }
        }
        // 已添加照片缩略图（可删）
        if (model.photos.isNotEmpty()) {
            // Shown only while photos are attached, so an empty row takes no vertical space.
            Row(
                Modifier.fillMaxWidth().testTag("assistant.photos"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The index is the photo's position in model.photos at this composition. Removing
                // photo 0 shifts every later photo down one slot, and the next recomposition
                // rebinds the indices.
                model.photos.forEachIndexed { index, bitmap ->
                    Box(Modifier.size(56.dp), contentAlignment = Alignment.TopStart) {
                        // Fills the 56dp box, so each thumbnail is square whatever its aspect
                        // ratio.
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                        )
                        // Anchored top-right and then shifted 4dp right and 4dp up, so the delete
                        // button overhangs the thumbnail corner.
                        IconButton(
                            onClick = { model.removePhoto(index) },
                            modifier = Modifier.size(20.dp).align(Alignment.TopEnd)
                                .offset(4.dp, (-4).dp),
                        ) {
                            Icon(Icons.Filled.Cancel, contentDescription = "删除照片",
                                tint = Color.DarkGray, modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }
        // Bottom alignment keeps the round buttons level with the last line as the text field
        // grows to its four-line limit.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // 照片按钮
            CircleIconButton(
                onClick = onAddPhoto,
                icon = "photo.on.rectangle",
                modifier = Modifier.testTag("assistant.addPhoto"),
            )
            // 文本框（胶囊）
            TextField(
                value = model.input,
                onValueChange = { model.input = it },
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(20.dp))
                    .testTag("assistant.input"),
                placeholder = { Text(placeholder, fontSize = 13.sp, color = Color.Gray) },
                maxLines = 4,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Theme.field,
                    unfocusedContainerColor = Theme.field,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            // 发送钮（canSend 时才可点）
            if (model.busy) {
                // 正在干活 → 停止钮
                CircleIconButton(
                    onClick = { scope.launch { model.cancelTurn() } },
                    icon = "stop.fill",
                    modifier = Modifier.testTag("assistant.stop"),
                )
            } else {
                // Read once, so the enabled flag and the faded background tint always agree within
                // one composition.
                val canSend = model.canSend
                // Appears only when not busy; while busy this slot holds the stop button, so send
                // and cancel can never both be on screen.
                IconButton(
                    onClick = { scope.launch { model.send() } },
                    enabled = canSend,
                    modifier = Modifier.size(40.dp).clip(CircleShape)
                        .background(if (canSend) Theme.accent else Theme.accent.copy(alpha = 0.35f))
                        .testTag("assistant.send"),
                ) {
                    // Switches to an hourglass while model.sending is true; the arrow shows
                    // otherwise.
                    Icon(
                        if (model.sending) Icons.Filled.HourglassTop else Icons.Filled.ArrowUpward,
                        contentDescription = "发送",
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

// 单条消息
@Composable
internal fun AssistantRow(item: AssistantItem, model: AssistantModel) {
    val scope = rememberCoroutineScope()
    when (item) {
        is AssistantItem.User -> Row(
            Modifier.fillMaxWidth().testTag("assistant.user"),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.clip(RoundedCornerShape(18.dp))
                    .background(Theme.accent.copy(alpha = 0.12f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // Bitmaps are looked up by message id. If the model still holds them they are
                // drawn; otherwise only a count remains. For example, item.photos = 2 with no
                // stored bitmaps shows "2 张照片".
                val viewPhotos = model.sentPhotos[item.id]
                if (!viewPhotos.isNullOrEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        viewPhotos.forEach { bmp ->
                            Image(
                                bitmap = bmp.asImageBitmap(), contentDescription = null,
                                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
                            )
                        }
                    }
                } else if (item.photos > 0) {
                    Text("${item.photos} 张照片", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = Theme.accent)
                }
                // Skipped when empty, so a photo-only message has no blank text line under its
                // images.
                if (item.text.isNotEmpty()) {
                    Text(item.text, fontSize = 15.sp, color = Theme.ink)
                }
            }
        }

        is AssistantItem.Assistant -> Row(
            Modifier.fillMaxWidth().testTag("assistant.reply"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f, fill = false) caps the bubble at the row's remaining width but lets a
            // short reply shrink to fit its text.
            Text(
                item.text, fontSize = 15.sp, color = Theme.ink,
                modifier = Modifier.weight(1f, fill = false).clip(RoundedCornerShape(18.dp))
                    .background(Theme.card)
                    .border(1.dp, Theme.hairline, RoundedCornerShape(18.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }

        is AssistantItem.Working -> Row(
            Modifier.testTag("assistant.working")
                .clip(RoundedCornerShape(18.dp))
                .background(Theme.card)
                .border(1.dp, Theme.hairline, RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Indeterminate spinner; the row stays until the model replaces this item.
            CircularProgressIndicator(Modifier.size(16.dp), color = Theme.accent)
            Text(item.text, fontSize = 14.sp, color = Theme.ink.copy(alpha = 0.7f))
        }

        is AssistantItem.Card -> {
            // Every callback is bound to this item's card, so actions on one card never touch
            // another. Undo availability comes from the model, not the card.
            ConfirmationCardView(
                card = item.card,
                canUndo = model.canUndo(item.card),
                onApply = { model.apply(item.card) },
                onDecline = { model.decline(item.card) },
                onUndo = { model.undo(item.card) },
            )
            // 出图任务：内嵌生成区（标题 + 状态 + 打开入口 + 失败原因）
            val jobID = item.card.imageJob
            // The generation area is shown only for cards that reference an image job.
            if (jobID != null) {
                // May be null when the model has no record for this ID yet; the job view then
                // shows the queued label.
                val job = model.imageJob(jobID)
                // The model's files become absolute paths for the job view to decode. With no job
                // there are no images.
                val urls = job?.let { model.imageURLs(it).map { f -> f.absolutePath } } ?: emptyList()
                // Opening routes through the model by job ID rather than by the looked-up job, so
                // it works even while job is null.
                AssistantImageJobView(job = job, urls = urls, onOpen = { model.openImages(jobID) })
            }
        }

        is AssistantItem.PastCard -> PastCardView(changes = item.changes, status = item.status)

        is AssistantItem.Review -> ReviewCard(item.review)

        is AssistantItem.Failure -> StatusBanner(message = item.text, isError = true)
    }
}

// 确认卡：标题 + 状态图标 + 改动列表 + 拒绝原因 + 按状态显示的操作
@Composable
fun ConfirmationCardView(
    card: ConfirmationCard,
    canUndo: Boolean = false,
    onApply: () -> Unit = {},
    onDecline: () -> Unit = {},
    onUndo: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Applied and Failed are matched by type, Undone and Declined by equality. Every other state,
    // such as Pending or Applying, falls to the default "确认修改" title.
    val title = when (card.state) {
        is ConfirmationCard.State.Applied -> "已应用"
        ConfirmationCard.State.Undone -> "已撤销"
        ConfirmationCard.State.Declined -> "已取消"
        is ConfirmationCard.State.Failed -> "没有应用"
        else -> "确认修改"
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier.fillMaxWidth().panelCard().testTag("assistant.card"),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Theme.ink)
            // Only Applying, Applied and Failed get a trailing indicator; other states leave the
            // title alone.
            when (card.state) {
                ConfirmationCard.State.Applying ->
                    CircularProgressIndicator(Modifier.size(16.dp), color = Theme.accent)
                is ConfirmationCard.State.Applied ->
                    Icon(Icons.Filled.CheckCircle, contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = Theme.success)
                is ConfirmationCard.State.Failed ->
                    Icon(Icons.Filled.Warning, contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = Color(0xFFFF9500))
                else -> {}
            }
        }
        // 每条改动：标题 + （旧值 →）新值
        card.items.forEach { item ->
            Row(
                Modifier.fillMaxWidth().testTag("assistant.card.item"),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The old value is optional. When it is null, only the new value is shown,
                    // with no arrow. With before = "黑" and after = "棕", it reads "黑 → 棕".
                    item.before?.let { before ->
                        Text(before, fontSize = 13.sp, color = Color.Gray)
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null,
                            modifier = Modifier.size(12.dp), tint = Color.LightGray)
                    }
                    Text(item.after, fontSize = 13.sp, color = Theme.ink)
                }
            }
        }
        // 被拒绝的改动原因，按键排序
        card.refused.toSortedMap().forEach { (_, reason) ->
            Text(reason, fontSize = 13.sp, color = Theme.danger)
        }
        // Pending shows decline and apply side by side. Applied shows undo only when canUndo is
        // true. Failed shows the stored reason, or "应用失败" when there is none. Other states show no
        // actions.
        when (card.state) {
            ConfirmationCard.State.Pending -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Wrapping each button in a weighted Box splits the row into two equal halves,
                // whatever the label lengths.
                Box(Modifier.weight(1f)) {
                    SecondaryButton("取消", onDecline, Modifier.testTag("assistant.card.decline"))
                }
                Box(Modifier.weight(1f)) {
                    // Disabled when the card has no items, so a card that holds only refused
                    // changes can only be declined.
                    PrimaryButton("应用", onApply, Modifier.testTag("assistant.card.apply"),
                        enabled = card.items.isNotEmpty())
                }
            }
            is ConfirmationCard.State.Applied -> {
                if (canUndo) {
                    ActionButton("撤销", onUndo, Modifier.testTag("assistant.card.undo"), "arrow.uturn.backward")
                }
            }
            is ConfirmationCard.State.Failed -> Text(
                card.failureReason ?: "应用失败",
                modifier = Modifier.testTag("assistant.card.failure"),
                fontSize = 13.sp,
                color = Theme.danger,
            )
            else -> {}
        }
    }
}

// 只读改动卡：列出改动 + 状态
@Composable
fun PastCardView(changes: List<String>, status: String, modifier: Modifier = Modifier) {
    // Only "applied" and "user_declined" are recognised. Any other string falls to gray "没有应用".
    // For example, "user_declined" gives gray "已取消", and an unrecognised failure code also reads
    // "没有应用".
    val (statusText, statusColor) = when (status) {
        "applied" -> "已应用" to Theme.success
        "user_declined" -> "已取消" to Color.Gray
        else -> "没有应用" to Color.Gray
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier.fillMaxWidth().panelCard(padding = 12.dp),
    ) {
        Text(statusText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = statusColor)
        // Each change string is shown as given, one per line, with no action buttons.
        changes.forEach { c -> Text(c, fontSize = 13.sp, color = Theme.ink) }
    }
}

// 出图任务入口：标题 + 状态 + 打开入口
@Composable
fun AssistantImageJobView(
    job: ServerJob?,
    urls: List<String>,           // 当前成品文件路径
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is one click target that calls onOpen in every state, including before the
    // job record exists.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(Theme.cardRadius))
            .background(Theme.card)
            .clickable { onOpen() }
            .padding(14.dp)
            .testTag("assistant.imageJob"),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon("photo.on.rectangle", Modifier.size(18.dp), Theme.accent)
                Text("AI 出图", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Falls back to "排队中" while job is null. The label turns red only when the status
                // is exactly "FAILED".
                Text(job?.statusLabel ?: "排队中", fontSize = 13.sp,
                    color = if (job?.status == "FAILED") Theme.danger else Color.Gray)
                Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = Color.LightGray)
            }
        }
        // 成品图（本地缓存文件）
        if (urls.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                urls.forEach { path ->
                    val bitmap = remember(path) { BitmapFactory.decodeFile(path) }
                    bitmap?.let {
                        Image(it.asImageBitmap(), contentDescription = "AI 出图",
                            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)))
                    }
                }
            }
        }
        // The status check implies job is non-null, which permits the unguarded job.failure. The
        // message is shown only when a failure object is present.
        if (job?.status == "FAILED") {
            job.failure?.let { Text(it.message, fontSize = 13.sp, color = Theme.danger) }
        }
    }
}
