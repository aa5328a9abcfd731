package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.account.AvatarView
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.membership.MembershipLabels
import xin.dwy520ryj.bagdesign.membership.MembershipQuota
import xin.dwy520ryj.bagdesign.membership.PaywallView
import xin.dwy520ryj.bagdesign.privacy.AiDataSharingButton
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure

// ---- 我的 tab ----

@Composable
fun ProfileHomeView(session: EngineSession) {
    val membership = session.membership.current
    // A missing membership counts as not paid, so the screen shows the Free badge and the upgrade
    // button until membership loads.
    val paid = membership?.isPaid == true
    var showingMembership by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    // Coroutines launched from this scope survive recomposition but are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once each time the screen enters composition. It does not rerun
    // when the user signs in or the plan changes while the screen stays open.
    LaunchedEffect(Unit) {
        session.membership.refresh()
        // Uses the paid value from the first composition. Products load only for a signed-in free
        // user, because the upgrade flow needs them.
        if (session.account.isSignedIn && !paid) session.membership.loadProducts()
    }

    AppPage(spacing = 18.dp) {
        AppPageHeader(title = "我的")

        // The whole row opens the account sheet, whether the user is signed in or signed out.
        Row(
            modifier = Modifier.panelCard().clickable { session.account.showAccount = true }
                .testTag("profile.account"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (session.account.isSignedIn) {
                // The avatar falls back to the account label when no display name is set.
                AvatarView(session.account.session?.accountId, session.account.avatarSha256, 42.dp, session.account.displayName ?: session.account.accountLabel)
            } else {
                RowIcon("person.crop.circle")
            }
            Text(
                if (session.account.isSignedIn) session.account.accountLabel else "登录 / 注册",
                modifier = Modifier.weight(1f),
                color = Theme.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            StatusBadge(if (paid) "Pro" else "Free", if (paid) BadgeTone.PRO else BadgeTone.NEUTRAL)
            AppIcon("chevron.right", Modifier.size(13.dp), color = Theme.ink.copy(alpha = 0.3f))
        }

        Column(modifier = Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(session.membership.planLabel, color = Theme.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // Reads current membership again, and shows the subscription badge only when a
                    // subscription exists. Only "ACTIVE" gets the success tone.
                    session.membership.current?.subscription?.let { subscription ->
                        StatusBadge(
                            MembershipLabels.subscription(subscription.status),
                            if (subscription.status == "ACTIVE") BadgeTone.SUCCESS else BadgeTone.WARNING,
                        )
                    }
                }
                AppIcon(
                    if (paid) "crown.fill" else "sparkles",
                    Modifier.size(26.dp),
                    color = if (paid) Theme.pro else Theme.accent,
                )
            }
            // Both branches use the same test tag, so tests find the membership button whether the
            // user is paid or free.
            if (paid) {
                SecondaryButton(
                    text = "查看会员与订阅",
                    onClick = { showingMembership = true },
                    modifier = Modifier.testTag("profile.membership"),
                )
            } else {
                PrimaryButton(
                    text = "升级 Pro",
                    onClick = { showingMembership = true },
                    modifier = Modifier.testTag("profile.membership"),
                )
            }
        }

        if (session.account.isSignedIn) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("使用额度")
                // The banner shows only when loading failed and no status is held. Stale earlier
                // data hides the banner, and the cards keep showing it.
                if (session.membership.loadFailed && session.membership.status == null) {
                    StatusBanner(
                        "额度没有读到",
                        true,
                        "重试",
                        onAction = {
                            scope.launch {
                                session.membership.refresh()
                            }
                        },
                    )
                }

                // chunked(2) lays the quota cards out two per row. These four keys give two full
                // rows.
                listOf(
                    Triple("ai-requests-per-day", "AI 设计", "sparkles") ,
                    Triple("ai-images-per-day", "AI 出图", "photo.badge.wand") ,
                    Triple("ai-chat-messages-per-day", "AI 助手", "bubble.left.and.text.bubble.right") ,
                    Triple("ai-reviews-per-day", "AI 评审", "checklist") ,
                ).chunked(2).forEach { pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        pair.forEach { (key, title, icon) ->
                            Box(Modifier.weight(1f)) {
                                QuotaCard(
                                    title = title,
                                    systemName = icon,
                                    quota = session.membership.quota(key),
                                    key = key,
                                    loadFailed = session.membership.loadFailed,
                                )
                            }
                        }
                        // With an odd count the last row holds one card. The spacer takes the
                        // other half so that card stays half-width instead of stretching, e.g.
                        // three keys give one row of two and one card plus spacer.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }

                // Without a storage quota from membership, fall back to the sync service's usage.
                val storage = session.membership.quota("cloud-storage-bytes")
                    ?: session.sync.usage?.let { MembershipQuota(it.quotaBytes, it.usedBytes) }
                // When neither membership nor the sync service reports storage, the storage card
                // is left out entirely.
                storage?.let {
                    QuotaCard(
                        title = "云空间",
                        systemName = "icloud",
                        quota = it,
                        key = "cloud-storage-bytes",
                        isStorage = true,
                    )
                }
            }

            // Conflicts or an error mark sync unhealthy. The warning icon then wins over the
            // syncing icon even while a sync runs.
            val cloudUnhealthy = session.sync.lastError != null || session.sync.conflictCount > 0
            Column(modifier = Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    RowIcon(
                        if (cloudUnhealthy) "exclamationmark.icloud" else if (session.sync.isSyncing) "icloud.and.arrow.up" else "checkmark.icloud",
                        color = if (cloudUnhealthy) Theme.warning else Theme.accent,
                    )
                    // Order sets priority: conflicts beat an error, and an error beats an
                    // in-progress sync. The icon above checks isSyncing only after both.
                    Text(
                        when {
                            session.sync.conflictCount > 0 -> "有项目需要处理"
                            session.sync.lastError != null -> "同步遇到问题"
                            session.sync.isSyncing -> "正在同步"
                            else -> "云同步正常"
                        },
                        modifier = Modifier.weight(1f),
                        color = Theme.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The spinner replaces the button while syncing, so another sync can't be
                    // started from here until the current one ends.
                    if (session.sync.isSyncing) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Theme.accent, strokeWidth = 2.dp)
                    } else {
                        CompactButton(
                            "立即同步",
                            {
                                scope.launch {
                                    session.sync.syncNow()
                                }
                            },
                            Modifier.testTag("profile.sync"),
                            false,
                        )
                    }
                }
                // Tapping the conflict badge switches the app route to the projects list.
                if (session.sync.conflictCount > 0) {
                    Box(
                        modifier = Modifier.clickable { session.route = AppRoute.PROJECTS }
                            .testTag("profile.conflicts"),
                    ) {
                        StatusBadge(
                            "${session.sync.conflictCount} 个冲突 · 去处理",
                            BadgeTone.WARNING,
                            icon = "exclamationmark.triangle.fill",
                        )
                    }
                }
                session.sync.lastError?.let { error ->
                    if (error == CloudSyncFailure.QuotaExceeded.displayMessage && !paid) {
                        PaywallCard(message = error, onUpgrade = { showingMembership = true })
                    } else {
                        Text(error, color = Theme.danger, fontSize = 14.sp)
                    }
                }
            }

            Column(
                modifier = Modifier.panelCard(0.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Box(
                    modifier = Modifier.clickable(enabled = !session.membership.restoring) {
                        scope.launch {
                            session.membership.restore()
                        }
                    }.testTag("profile.restore"),
                ) {
                    ListRow(
                        title = "恢复购买",
                        icon = "arrow.clockwise",
                        chevron = !session.membership.restoring,
                    )
                    if (session.membership.restoring) {
                        Box(Modifier.fillMaxWidth().padding(end = 14.dp), contentAlignment = Alignment.CenterEnd) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Theme.accent, strokeWidth = 2.dp)
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(start = 54.dp), color = Theme.hairline)
                Box(modifier = Modifier.clickable { session.account.showAccount = true }) {
                    ListRow(title = "账号与数据", icon = "person.text.rectangle")
                }
                session.membership.message?.let { message ->
                    HorizontalDivider(Modifier.padding(start = 54.dp), color = Theme.hairline)
                    Text(
                        message,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        color = if (message == "已恢复") Theme.success else Theme.danger,
                        fontSize = 14.sp,
                    )
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader("帮助与关于")
            Column(modifier = Modifier.panelCard(0.dp)) {
                Box(
                    modifier = Modifier.clickable { uriHandler.openUri(session.environment.supportURL) }
                        .testTag("legal.support"),
                ) {
                    ListRow(title = "帮助与反馈", icon = "questionmark.circle")
                }
                HorizontalDivider(Modifier.padding(start = 54.dp), color = Theme.hairline)
                Box(
                    modifier = Modifier.clickable { uriHandler.openUri(session.environment.privacyURL) }
                        .testTag("legal.privacy"),
                ) {
                    ListRow(title = "隐私政策", icon = "hand.raised")
                }
                HorizontalDivider(Modifier.padding(start = 54.dp), color = Theme.hairline)
                AiDataSharingButton(session)
                HorizontalDivider(Modifier.padding(start = 54.dp), color = Theme.hairline)
                Box(
                    modifier = Modifier.clickable { uriHandler.openUri(session.environment.termsURL) }
                        .testTag("legal.terms"),
                ) {
                    ListRow(title = "用户协议", icon = "doc.text")
                }
                HorizontalDivider(Modifier.padding(start = 54.dp), color = Theme.hairline)
                ListRow("版本", "info.circle", session.environment.buildIdentity, chevron = false)
            }
        }
    }

    // Placed after the page so the paywall draws over it. Dismissing clears the flag that every
    // upgrade entry point sets.
    if (showingMembership) {
        PaywallView(session.membership) { showingMembership = false }
    }
}
