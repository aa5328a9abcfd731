package xin.dwy520ryj.bagdesign.account

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.membership.PaywallView
import xin.dwy520ryj.bagdesign.shell.AppDialog
import xin.dwy520ryj.bagdesign.shell.AppDialogAction
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.AppDialogHost
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.ListRow
import xin.dwy520ryj.bagdesign.shell.PaywallCard
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.panelCard
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure

// Account page: profile, membership, cloud sync, export, logout and account deletion.
// Closes itself once the account session is gone.
@Composable
fun AccountView(session: EngineSession, onClose: () -> Unit) {
    val model = session.account
    val sync = session.sync
    val membership = session.membership
    var deletionCode by remember { mutableStateOf("") }
    var showPaywall by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<AppDialog?>(null) }
    var redeemCode by remember { mutableStateOf("") }
    var showProfileEdit by remember { mutableStateOf(false) }
    // This scope is used for every action on the page, not only redeem. Its coroutines are
    // cancelled once AccountView leaves composition.
    val redeemScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on model.session, so this runs on first composition and again each time the session
    // changes. If the session is already null on entry, the page closes at once.
    LaunchedEffect(model.session) {
        if (model.session == null) onClose()
    }
    // Keyed on Unit, so membership refreshes once each time the page enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { membership.refresh() }

    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.canvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Theme.pagePadding)
            .padding(top = 12.dp, bottom = Theme.Space.xxl),
        verticalArrangement = Arrangement.spacedBy(Theme.sectionSpacing),
    ) {
        // Header: title centred, close button on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "账号",
                color = Theme.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            CompactButton("关闭", onClose, primary = false)
        }

        // 身份卡
        Column(Modifier.panelCard(0.dp), verticalArrangement = Arrangement.Top) {
            Row(
                Modifier.padding(horizontal = 14.dp).padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Read once here and used for both the avatar id and the email line.
                val s = model.session
                AvatarView(s?.accountId, model.avatarSha256, 48.dp, model.displayName)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        model.displayName ?: model.accountLabel,
                        color = Theme.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When displayName is null the title falls back to accountLabel, and this
                    // email line is hidden.
                    if (model.displayName != null && !s?.email.isNullOrEmpty()) {
                        Text(
                            s?.email.orEmpty(),
                            color = Theme.ink.copy(alpha = 0.55f),
                            fontSize = 14.sp,
                            maxLines = 1,
                        )
                    }
                }
                CompactButton(
                    "编辑",
                    onClick = { showProfileEdit = true },
                    modifier = Modifier.testTag("account.editProfile"),
                    primary = false,
                    enabled = !model.busy,
                )
            }
            // The Apple row needs appleBound to be exactly true. A null session or a null or false
            // flag hides it.
            if (model.session?.appleBound == true) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 14.dp),
                    color = Theme.hairline,
                )
                ListRow("Apple", "apple.logo", "已绑定", iconBoxed = false)
            }
        }

        // 会员
        Column(Modifier.panelCard(0.dp), verticalArrangement = Arrangement.Top) {
            Box(
                Modifier
                    .clickable { showPaywall = true }
                    .testTag("account.membership"),
            ) {
                ListRow("会员", "crown", membership.planLabel, accent = Theme.pro)
            }
            HorizontalDivider(
                modifier = Modifier.padding(start = 54.dp),
                color = Theme.hairline,
            )
            Box(
                Modifier
                    .clickable {
                        redeemCode = ""
                        // The field gets its own state, seeded from redeemCode, which was just
                        // cleared. onChange keeps redeemCode in step, so a reopened dialog always
                        // starts empty.
                        dialog = AppDialog(
                            title = "兑换码",
                            field = AppDialog.Field(
                                placeholder = "例如：BD-7K2M-9PQR-3XTV",
                                text = mutableStateOf(redeemCode),
                                onChange = { redeemCode = it },
                            ),
                            actions = listOf(
                                AppDialogAction("取消"),
                                AppDialogAction("兑换", prominent = true) {
                                    // redeemCode is read when "兑换" is tapped, not when the dialog
                                    // was built, so it carries the latest typed text.
                                    redeemScope.launch { membership.redeem(redeemCode) }
                                },
                            ),
                        )
                    }
                    .testTag("account.redeem"),
            ) {
                ListRow("兑换码", "ticket")
            }
        }

        // 云同步
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader("云同步")
            Column(Modifier.panelCard(0.dp), verticalArrangement = Arrangement.Top) {
                // The usage row and its divider appear together, only while usage is non-null.
                sync.usage?.let { usage ->
                    ListRow("云空间", "icloud", cloudUsageText(usage), iconBoxed = false)
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 54.dp),
                        color = Theme.hairline,
                    )
                }
                // Tapping is disabled during a sync, so syncNow is not started again from here
                // while one is running.
                Box(
                    Modifier
                        .clickable(enabled = !sync.isSyncing) { redeemScope.launch { sync.syncNow() } }
                        .testTag("account.syncNow"),
                ) {
                    ListRow("立即同步", "arrow.triangle.2.circlepath", iconBoxed = false)
                    if (sync.isSyncing) {
                        // The spinner fills the row's width and aligns to the end, so it sits over
                        // the right side of the sync row.
                        Box(
                            Modifier.fillMaxWidth().padding(end = 14.dp),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Theme.accent,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
                sync.lastError?.let { error ->
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 54.dp),
                        color = Theme.hairline,
                    )
                    Box(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                        // Quota exceeded: offer the paywall instead of the plain error text.
                        if (error == CloudSyncFailure.QuotaExceeded.displayMessage) {
                            PaywallCard(error) { showPaywall = true }
                        } else {
                            Text(error, color = Theme.danger, fontSize = 14.sp)
                        }
                    }
                }
            }
        }

        // 数据
        Column(Modifier.panelCard(0.dp), verticalArrangement = Arrangement.Top) {
            // Export is disabled while the model is busy, and so are logout and deletion.
            Box(
                Modifier
                    .clickable(enabled = !model.busy) { redeemScope.launch { model.requestExport() } }
                    .testTag("account.export"),
            ) {
                ListRow("导出数据", "square.and.arrow.up", iconBoxed = false)
            }
            // Share the last export.
            model.exportFile?.let { file ->
                HorizontalDivider(
                    modifier = Modifier.padding(start = 54.dp),
                    color = Theme.hairline,
                )
                // This row appears only after an export has produced a file. It shares that file
                // through the system chooser.
                Box(
                    Modifier.clickable {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "application/json"
                            putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file),
                            )
                            // Without this grant the receiving app cannot open the content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(send, "分享导出文件"))
                    },
                ) {
                    ListRow("分享导出文件", "doc.zipper")
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(start = 54.dp),
                color = Theme.hairline,
            )
            Box(
                Modifier
                    .clickable(enabled = !model.busy) {
                        redeemScope.launch {
                            // logOut is awaited before closing, so the page stays up until it
                            // returns.
                            model.logOut()
                            onClose()
                        }
                    }
                    .testTag("account.logout"),
            ) {
                ListRow("退出登录", "rectangle.portrait.and.arrow.right", iconBoxed = false)
            }
        }

        Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader("注销账号")
            // The code field and its send button appear only for sessions with an email. The
            // delete button below is shown either way.
            if (model.session?.email != null) {
                OutlinedTextField(
                    value = deletionCode,
                    onValueChange = { deletionCode = it },
                    modifier = Modifier.fillMaxWidth().testTag("account.deletionCode"),
                    placeholder = { Text("验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    shape = RoundedCornerShape(Theme.controlRadius),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Theme.field,
                        unfocusedContainerColor = Theme.field,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                    ),
                )
                // The button stays disabled while a request is running and until resendAfter drops
                // to zero or below.
                CompactButton(
                    "获取注销验证码",
                    onClick = { redeemScope.launch { model.sendDeletionCode() } },
                    modifier = Modifier.fillMaxWidth().testTag("account.sendDeletionCode"),
                    primary = false,
                    enabled = !model.busy && model.resendAfter <= 0,
                )
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Theme.buttonHeight)
                    .clip(RoundedCornerShape(Theme.controlRadius))
                    .background(Theme.danger.copy(alpha = 0.08f))
                    .clickable(enabled = !model.busy) {
                        // Deletion runs only from the dialog's "注销" action. Tapping the red box
                        // just asks for confirmation.
                        dialog = AppDialog(
                            title = "注销账号？",
                            message = "账号、云端项目和会员都会删掉，不能恢复。",
                            actions = listOf(
                                AppDialogAction("取消"),
                                AppDialogAction("注销", destructive = true) {
                                    redeemScope.launch {
                                        // deletionCode is read when "注销" is confirmed. If the code
                                        // field is hidden because there is no email, it is
                                        // whatever the field last held.
                                        model.deleteAccount(deletionCode = deletionCode)
                                    }
                                },
                            ),
                        )
                    }
                    .testTag("account.delete"),
                contentAlignment = Alignment.Center,
            ) {
                Text("注销账号", color = Theme.danger, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        model.message?.let { StatusBanner(it, true) }
    }

    // Overlays are composed after the scrolling Column, so they draw above it.
    if (showPaywall) {
        PaywallView(membership) { showPaywall = false }
    }
    if (showProfileEdit) {
        ProfileEditView(model) { showProfileEdit = false }
    }
    // Dismissing the dialog clears it, so the host shows nothing until a row sets a new one.
    AppDialogHost(dialog) { dialog = null }
}
