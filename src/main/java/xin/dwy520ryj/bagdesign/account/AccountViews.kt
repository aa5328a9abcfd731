/*
 * Compose screens for the account area: a row of legal links, the account page, a profile editor
 * and the sign-in screen. Every screen reads its state from the models it is given (the session's
 * account, sync and membership models, or an AccountModel) and writes edits straight back into
 * them or into local remembered state. Taps start suspend work in a scope tied to the screen,
 * either on the model or in helper functions such as exportAccountData, saveProfile or
 * completeEmailSignIn. The account page and sign-in screen watch model.session and call onClose
 * themselves: the page when the session becomes null, the sign-in screen when it becomes non-null.
 */
package xin.dwy520ryj.bagdesign.account

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.membership.PaywallView
import xin.dwy520ryj.bagdesign.membership.PrivacyLabel
import xin.dwy520ryj.bagdesign.membership.SupportLabel
import xin.dwy520ryj.bagdesign.membership.TermsLabel
import xin.dwy520ryj.bagdesign.shell.AppDateFormat
import xin.dwy520ryj.bagdesign.shell.AppDialog
import xin.dwy520ryj.bagdesign.shell.AppDialogAction
import xin.dwy520ryj.bagdesign.shell.AppDialogHost
import xin.dwy520ryj.bagdesign.shell.AppMark
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.ListRow
import xin.dwy520ryj.bagdesign.shell.PaywallCard
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SecondaryButton
import xin.dwy520ryj.bagdesign.shell.SectionHeader
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure

// Row of privacy, terms and support buttons that open the environment's URLs.
@Composable
fun LegalLinksView(environment: AppEnvironment) {
    // Each button passes the environment's URL string to the platform URI handler, which opens it
    // outside the app.
    val handler = LocalUriHandler.current
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // The test tags are how UI tests find these three buttons, so they must stay stable.
        TextButton(onClick = { handler.openUri(environment.privacyURL) }, modifier = Modifier.testTag("legal.privacy")) { PrivacyLabel() }
        TextButton(onClick = { handler.openUri(environment.termsURL) }, modifier = Modifier.testTag("legal.terms")) { TermsLabel() }
        TextButton(onClick = { handler.openUri(environment.supportURL) }, modifier = Modifier.testTag("legal.support")) { SupportLabel() }
    }
}

// Account page: profile, membership, cloud sync, export, logout and account deletion.
// Closes itself once the account session is gone. The page and its overlays stack in a Box, so the
// overlays draw above the page in any host, a sheet's column included.
@Composable
fun AccountView(session: EngineSession, onClose: () -> Unit) = Box { AccountPage(session, onClose) }

/**
 * Holds all the account page state and draws the page. Overlays (paywall, profile editor, dialog)
 * are composed after the main column so that they draw on top of it.
 */
@Composable
private fun AccountPage(session: EngineSession, onClose: () -> Unit) {
    val model = session.account
    val sync = session.sync
    val membership = session.membership
    // The state holder is kept as well as the delegated var because requestAccountDeletion takes
    // the holder itself. It gets the same object the deletion-code field edits.
    val deletionCodeState = remember { mutableStateOf("") }
    var deletionCode by deletionCodeState
    var showPaywall by remember { mutableStateOf(false) }
    // Null means no dialog. AppDialogHost at the end shows whatever is set here, and its dismiss
    // callback clears it back to null.
    var dialog by remember { mutableStateOf<AppDialog?>(null) }
    var redeemCode by remember { mutableStateOf("") }
    var showProfileEdit by remember { mutableStateOf(false) }
    // Despite its name, this one scope runs every action on the page: redeem, sync, export,
    // logout, deletion. Compose cancels it when the page leaves composition.
    val redeemScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on the session, so this reruns whenever it changes. If the session is already null on
    // first composition, the page closes at once; a later logout or deletion closes it the same
    // way.
    LaunchedEffect(model.session) {
        if (model.session == null) onClose()
    }
    // Runs once each time the page enters composition, so the plan label is refreshed every time
    // the page opens.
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
            // weight(1f) gives the title all the width the close button leaves, so it is centred
            // in that space, not across the full row.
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
                // The session can be null for a frame before the closing effect runs, which is why
                // every session access here uses a safe call.
                val s = model.session
                AvatarView(s?.accountId, model.avatarSha256, 48.dp, model.displayName)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // When there is no display name, the account label is shown instead.
                    Text(
                        model.displayName ?: model.accountLabel,
                        color = Theme.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The email line appears only when a display name fills the first line and the
                    // email is non-empty. Otherwise no blank second line is drawn.
                    if (model.displayName != null && !s?.email.isNullOrEmpty()) {
                        Text(
                            s?.email.orEmpty(),
                            color = Theme.ink.copy(alpha = 0.55f),
                            fontSize = 14.sp,
                            maxLines = 1,
                        )
                    }
                }
                // Disabled while the account model is busy, so the editor cannot open during
                // another account request.
                CompactButton(
                    "编辑",
                    onClick = { showProfileEdit = true },
                    modifier = Modifier.testTag("account.editProfile"),
                    primary = false,
                    enabled = !model.busy,
                )
            }
            // A null session reads as not bound, so the bound row and its divider are skipped.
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
            // The whole row is clickable and only sets the flag that shows PaywallView at the
            // bottom of the page.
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
                        // The code is cleared before each dialog is built, so every dialog opens
                        // empty. The field gets its own fresh state seeded from that empty value,
                        // and onChange mirrors typing back into redeemCode, which the redeem
                        // action reads when tapped.
                        redeemCode = ""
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
                                    // Redeeming runs in the page scope and does not close the
                                    // dialog itself; the outcome surfaces as membership.message
                                    // further down.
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
                // The usage row and its divider exist only once usage is known.
                sync.usage?.let { usage ->
                    ListRow("云空间", "icloud", cloudUsageText(usage), iconBoxed = false)
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 54.dp),
                        color = Theme.hairline,
                    )
                }
                // Taps are ignored while a sync runs, so this row cannot start a second syncNow
                // until the current one finishes.
                Box(
                    Modifier
                        .clickable(enabled = !sync.isSyncing) { redeemScope.launch { sync.syncNow() } }
                        .testTag("account.syncNow"),
                ) {
                    ListRow("立即同步", "arrow.triangle.2.circlepath", iconBoxed = false)
                    // The spinner shares the row's Box and aligns to its end, so it draws over the
                    // right edge of the row without changing its height.
                    if (sync.isSyncing) {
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
                // The error row appears only while lastError is set. Quota detection matches by
                // exact string equality against the failure's displayMessage.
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
            // Export is blocked while the model is busy. The share row below appears once
            // model.exportFile is set.
            Box(
                Modifier
                    .clickable(enabled = !model.busy) { redeemScope.launch { exportAccountData(model) } }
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
                Box(
                    Modifier.clickable {
                        // ACTION_SEND with a content URI from FileProvider. The authority must
                        // match a provider declared by the app, and FileProvider throws
                        // IllegalArgumentException if the file is outside its configured paths.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "application/json"
                            putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file),
                            )
                            // Without this flag, the receiving app could not read the content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // The chooser makes the user pick a target each time rather than reusing a
                        // default app.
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
            // Like export, logout is blocked while the model is busy.
            Box(
                Modifier
                    .clickable(enabled = !model.busy) {
                        // logout is awaited before closing, so the page stays up until it returns.
                        redeemScope.launch { logoutAccount(model, onClose) }
                    }
                    .testTag("account.logout"),
            ) {
                ListRow("退出登录", "rectangle.portrait.and.arrow.right", iconBoxed = false)
            }
        }

        Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader("注销账号")
            // The code field and the code request button appear only when the session has an
            // email. An account without one goes straight to the confirmation dialog.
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
                // Disabled while busy or while resendAfter is positive. For example, with
                // resendAfter at 30 the button stays off until the value reaches 0 or below.
                CompactButton(
                    "获取注销验证码",
                    onClick = { redeemScope.launch { model.sendDeletionCode() } },
                    modifier = Modifier.fillMaxWidth().testTag("account.sendDeletionCode"),
                    primary = false,
                    enabled = !model.busy && model.resendAfter <= 0,
                )
            }
            // The destructive action is a clickable Box with an 8% danger tint, not a button
            // component, so its height and corner radius come from Theme directly.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Theme.buttonHeight)
                    .clip(RoundedCornerShape(Theme.controlRadius))
                    .background(Theme.danger.copy(alpha = 0.08f))
                    .clickable(enabled = !model.busy) {
                        // Tapping only opens a confirmation dialog. Deletion starts only from the
                        // dialog's destructive action.
                        dialog = AppDialog(
                            title = "注销账号？",
                            message = "账号、云端项目和会员都会删掉，不能恢复。",
                            actions = listOf(
                                AppDialogAction("取消"),
                                AppDialogAction("注销", destructive = true) {
                                    redeemScope.launch {
                                        requestAccountDeletion(model, deletionCodeState)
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
        // model.message is always shown in error style here, whatever it says.
        model.message?.let { StatusBanner(it, true) }
        // The redeem result ("兑换成功" or the server's message) is kept on the membership model.
        membership.message?.let { StatusBanner(it, it != "兑换成功") }
    }

    // Closing the paywall only clears the flag, so it can be reopened from the membership row or
    // the quota card.
    if (showPaywall) {
        PaywallView(membership) { showPaywall = false }
    }
    if (showProfileEdit) {
        ProfileEditView(model) { showProfileEdit = false }
    }
    // Given null, the host shows nothing.
    AppDialogHost(dialog) { dialog = null }
}

// Profile edit screen: header with cancel and save, the avatar panel with pick and remove actions,
// the name field, the status banner and a loading overlay.
@Composable
fun ProfileEditView(
    model: AccountModel,
    onClose: () -> Unit
) {
    // Draft state local to the editor: the name text, a decoded preview bitmap, the picked image
    // bytes that saveProfile receives, and the loading flag shared by pick, save and remove.
    val name = remember { mutableStateOf("") }
    val avatar = remember { mutableStateOf<Bitmap?>(null) }
    val pendingAvatar = remember { mutableStateOf<ByteArray?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Runs once on entry. It seeds the field from the current display name and clears
    // model.message, so a message left by the account page does not show up here.
    LaunchedEffect(Unit) {
        name.value = model.displayName.orEmpty()
        model.message = null
    }

    // The callback receives a null uri when the picker is dismissed; then nothing happens.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickAvatar(context, uri, avatar, pendingAvatar, loading, model) }
    }

    // The outer Box lets the loading overlay at the end draw above the whole form.
    Box(Modifier.fillMaxSize().background(Theme.canvas)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Theme.pagePadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CompactButton("取消", onClick = onClose, primary = false)
                Text(
                    "编辑资料",
                    modifier = Modifier.weight(1f),
                    color = Theme.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                // saveProfile receives the state holders, not their values. Save is off while
                // loading or when the name exceeds 40 characters: 41 disables it, 40 or an empty
                // name is allowed. Length counts UTF-16 chars, not visible characters.
                CompactButton(
                    "保存",
                    onClick = { scope.launch { saveProfile(model, onClose, loading, pendingAvatar, name) } },
                    modifier = Modifier.testTag("profile.save"),
                    enabled = !loading.value && name.value.length <= 40
                )
            }

            Row(
                Modifier.panelCard(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // A picked bitmap takes priority. Otherwise the stored avatar is drawn through
                // AvatarView.
                avatar.value?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .testTag("profile.avatar.preview"),
                        contentScale = ContentScale.Crop
                    )
                } ?: run {
                    // The trimmed draft name is used while typing. A blank draft falls back to the
                    // saved display name, so the preview follows edits live.
                    val previewName = name.value.trim().ifEmpty { model.displayName }
                    AvatarView(model.session?.accountId, model.avatarSha256, 72.dp, previewName)
                }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The picker is filtered to image MIME types. Its result goes to the launcher
                    // callback above.
                    CompactButton(
                        "更换头像",
                        onClick = { launcher.launch("image/*") },
                        modifier = Modifier.testTag("profile.avatar.pick"),
                        primary = false
                    )
                    // Shown when either a stored avatar or a freshly picked preview exists.
                    if (model.avatarSha256 != null || avatar.value != null) {
                        // The local preview is cleared at once, before removeProfileAvatar runs,
                        // so the panel falls back to AvatarView immediately.
                        CompactButton(
                            "移除头像",
                            onClick = { avatar.value = null; scope.launch { removeProfileAvatar(model, loading) } },
                            modifier = Modifier.testTag("profile.avatar.remove"),
                            primary = false,
                            enabled = !loading.value
                        )
                    }
                }
                // The trailing spacer soaks up the leftover width, keeping the avatar and buttons
                // packed at the start.
                Spacer(Modifier.weight(1f))
            }

            Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("姓名", color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile.name"),
                    placeholder = { Text("输入姓名") },
                    singleLine = true,
                    shape = RoundedCornerShape(Theme.controlRadius),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Theme.field,
                        unfocusedContainerColor = Theme.field,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            }

            // The same account message that the account page shows; it is cleared on entry by the
            // effect above.
            model.message?.let { StatusBanner(it, true) }
        }

        // Drawn after the scrolling column, so it covers the form while any profile request is
        // loading.
        if (loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Box(Modifier.clip(RoundedCornerShape(16.dp)).background(Theme.card).padding(20.dp)) {
                    CircularProgressIndicator(color = Theme.accent)
                }
            }
        }
    }
}

/**
 * Sign-in screen with two modes. With a pending deletion, it shows the scheduled date and, for
 * email-bound accounts, a way to cancel it. Otherwise it shows email and code sign-in. The message
 * banner and legal links appear in both modes.
 */
@Composable
fun LoginView(model: AccountModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The cancel code lives only in this screen, unlike the sign-in code, which is stored on the
    // model.
    val cancelCode = remember { mutableStateOf("") }
    // Close the screen as soon as a session exists.
    LaunchedEffect(model.session) { if (model.session != null) onClose() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.canvas)
            .verticalScroll(rememberScrollState())
            .padding(Theme.pagePadding),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("登录", modifier = Modifier.weight(1f), color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            CompactButton("关闭", onClose, Modifier.testTag("account.close"))
        }
        // Copying to a local val lets the null check smart-cast, since the model property can
        // change between reads.
        val pendingDeletion = model.pendingDeletion
        if (pendingDeletion != null) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // deleteAfter is formatted by AppDateFormat.full for the notice text.
                Text("账号将于 ${AppDateFormat.full(pendingDeletion.deleteAfter)} 注销", color = Theme.ink, fontSize = 15.sp)
                // Without a bound email, only the notice is shown and there is no way to cancel
                // from here.
                if (pendingDeletion.emailBound) {
                    OutlinedTextField(
                        value = cancelCode.value,
                        onValueChange = { cancelCode.value = it },
                        modifier = Modifier.fillMaxWidth().testTag("account.cancelCode"),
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
                    CompactButton(
                        "获取验证码",
                        {
                            // model.email is set before the request, using the pending deletion's
                            // email or keeping the current value when that is null.
                            model.email = pendingDeletion.email ?: model.email
                            scope.launch { sendCancelDeletionEmail(model) }
                        },
                        enabled = !model.busy && model.resendAfter <= 0,
                    )
                    // The locally held code is passed to cancelDeletion. The button is gated only
                    // by busy, not by the resend countdown.
                    PrimaryButton("撤销注销", { scope.launch { model.cancelDeletion(cancelCode.value) } }, Modifier.testTag("account.cancelDeletion"), enabled = !model.busy)
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppMark(48.dp)
                    Text("登录 Bag Design", color = Theme.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Theme.controlRadius))
                        .background(Theme.card)
                        .padding(start = 14.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Bound straight to model.email with no local copy. The decoration box draws
                    // the placeholder under the inner field only while the email is empty.
                    BasicTextField(
                        value = model.email,
                        onValueChange = { model.email = it },
                        modifier = Modifier.weight(1f).testTag("account.email"),
                        singleLine = true,
                        textStyle = TextStyle(color = Theme.ink, fontSize = 15.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        decorationBox = { inner ->
                            Box {
                                if (model.email.isEmpty()) Text(
                                    "邮箱，例如：name@icloud.com",
                                    color = Theme.ink.copy(alpha = 0.35f),
                                    fontSize = 15.sp,
                                )
                                inner()
                            }
                        },
                    )
                    // While resendAfter is positive, the label shows the remaining seconds and the
                    // button is disabled; for example, 42 shows "42s".
                    CompactButton(
                        text = if (model.resendAfter > 0) "${model.resendAfter}s" else "获取验证码",
                        onClick = { scope.launch { sendEmailCode(model) } },
                        modifier = Modifier.testTag("account.sendCode"),
                        enabled = !model.busy && model.resendAfter <= 0,
                    )
                }
                OutlinedTextField(
                    value = model.code,
                    onValueChange = { model.code = it },
                    modifier = Modifier.fillMaxWidth().testTag("account.code"),
                    placeholder = { Text("验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    shape = RoundedCornerShape(Theme.controlRadius),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Theme.card,
                        unfocusedContainerColor = Theme.card,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                    ),
                )
                // Success sets model.session, and the effect at the top then closes the screen.
                PrimaryButton("继续", { scope.launch { completeEmailSignIn(model) } }, Modifier.testTag("account.emailContinue"), enabled = !model.busy)
                // Modifier.align here is the Column scope's, so the spinner is centred
                // horizontally below the continue button.
                if (model.busy) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).size(20.dp), color = Theme.accent, strokeWidth = 2.dp)
                SecondaryButton("暂不登录", onClose, Modifier.testTag("account.skip"))
            }
        }
        // The banner is wrapped in a tagged Box so tests can find the message in either mode.
        model.message?.let { message ->
            Box(Modifier.testTag("account.message")) {
                StatusBanner(message, isError = true)
            }
        }
        // The legal links use the environment on the account model and stay centred at the bottom
        // of both modes.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LegalLinksView(model.environment) }
    }
}
