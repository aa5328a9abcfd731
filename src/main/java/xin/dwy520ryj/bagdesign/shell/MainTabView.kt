/*
 * Builds the app's main tabbed screen and three of its tab pages in Compose. MainTabView works out
 * the selected tab from session.route and writes the route back when a tab is tapped. Over
 * whichever page is shown, it lays the task pill and banner from the shared TaskCenter. The
 * template page picks a section from those currently available and hands off to the shortcut,
 * personal, official or community libraries. The profile page reads membership, account and sync
 * state from the same EngineSession and launches their refresh, sync and restore calls in a
 * remembered coroutine scope. Each page keeps its own paywall visibility in local remembered
 * state.
 */
package xin.dwy520ryj.bagdesign.shell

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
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
import xin.dwy520ryj.bagdesign.bridge.loopback.ShapeTemplateSummary
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.community.CommunityLibraryView
import xin.dwy520ryj.bagdesign.designintent.NewDesignModel
import xin.dwy520ryj.bagdesign.designintent.NewDesignView
import xin.dwy520ryj.bagdesign.library.AssetKind
import xin.dwy520ryj.bagdesign.library.PersonalLogoLibraryView
import xin.dwy520ryj.bagdesign.library.PersonalPartLibraryView
import xin.dwy520ryj.bagdesign.membership.MembershipLabels
import xin.dwy520ryj.bagdesign.membership.MembershipQuota
import xin.dwy520ryj.bagdesign.membership.PaywallView
import xin.dwy520ryj.bagdesign.privacy.AiDataSharingButton
import xin.dwy520ryj.bagdesign.sync.CloudSyncFailure
import xin.dwy520ryj.bagdesign.tasks.TaskBanner
import xin.dwy520ryj.bagdesign.tasks.TaskCenter
import xin.dwy520ryj.bagdesign.tasks.TaskPill

/**
 * Hosts the bottom navigation and the current page. Tapping a tab only assigns session.route, and
 * the page shown is chosen from the selected value computed below, so the two stay in step only
 * through the route.
 */
@Composable
fun MainTabView(
    session: EngineSession,
    newDesign: NewDesignModel,
    onShowTaskList: () -> Unit,
) {
    // Each Triple is the tab label, the icon name passed to SymbolIcon, and the route it selects.
    // List order is the order of items in the bar.
    val tabs = listOf(
        Triple("制作", "sparkles", AppRoute.NEW_DESIGN),
        Triple("项目", "square.grid.2x2", AppRoute.PROJECTS),
        Triple("模板", "square.stack.3d.up", AppRoute.CONTENT),
        Triple("我的", "person.crop.circle", AppRoute.PROFILE),
    )
    // AUTO opens the project list when there are saved projects, otherwise a new design
    val selected = if (session.route != AppRoute.AUTO) session.route else
        if (!session.editorState?.projectLifecycle?.projects.isNullOrEmpty()) AppRoute.PROJECTS else AppRoute.NEW_DESIGN
    // The Scaffold's content padding keeps the page and the overlays clear of the bottom bar.
    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = Theme.card,
            ) {
                // Destructures each Triple, and an item counts as selected when its route equals
                // the resolved tab, so AUTO never highlights an item directly.
                tabs.forEach { (title, icon, route) ->
                    NavigationBarItem(
                        selected = selected == route,
                        onClick = { session.route = route },
                        icon = { SymbolIcon(icon, size = 24) },
                        label = {
                            Text(
                                title,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        },
                    )
                }
            }
        },
        containerColor = Theme.canvas,
    ) { paddingValues ->
        Box(Modifier.fillMaxSize().padding(paddingValues)) {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the page all of the column's height.
                Box(Modifier.weight(1f)) {
                    // Every route other than NEW_DESIGN, CONTENT and PROFILE falls to the project
                    // library, which covers PROJECTS as well as any route that has no tab.
                    when (selected) {
                        AppRoute.NEW_DESIGN -> NewDesignView(newDesign)
                        AppRoute.CONTENT -> TemplateCenterView(session)
                        AppRoute.PROFILE -> ProfileHomeView(session)
                        else -> ProjectLibraryView(session)
                    }
                }
            }
            // Composed after the page column, so the task pill draws above page content. It sits
            // 12dp above the bottom of the padded area.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                Column(Modifier.padding(bottom = 12.dp)) {
                    TaskPill(TaskCenter.shared, onClick = onShowTaskList)
                }
            }
            // The banner appears only while TaskCenter.shared.banner is non-null, pinned to the
            // top of the page. Tapping it opens the task by the banner's id, and dismissing it
            // goes through dismissBanner.
            TaskCenter.shared.banner?.let { banner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Theme.pagePadding)
                        .align(Alignment.TopCenter),
                ) {
                    TaskBanner(
                        banner,
                        onClick = { TaskCenter.shared.open(banner.id) },
                        onDismiss = { TaskCenter.shared.dismissBanner() },
                    )
                }
            }
        }
    }
}

/**
 * Shows the template centre screen: the section picker, the shortcut, library and
 * official or community content for the chosen section, and the paywall when it is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplateCenterView(session: EngineSession) {
    // With no editor state, lifecycle is null and templates becomes an empty list, so every
    // section below simply sees no templates.
    val lifecycle = session.editorState?.projectLifecycle
    val templates = lifecycle?.templates.orEmpty()
    // The personal bag library gets only non-official templates. Official ones are reached through
    // the OFFICIAL section instead.
    val myTemplates = templates.filterNot { it.isOfficial }
    val shortcuts = session.templateShortcuts
    // Shortcut entries count only when favoriteTemplates or recentTemplates finds matches in the
    // current template list, so favorites that point at templates no longer listed do not count.
    val hasShortcutEntries = shortcuts.favoriteTemplates(templates).isNotEmpty() ||
        shortcuts.recentTemplates(templates).isNotEmpty()

    // The other sections are always offered, in enum order. SHORTCUTS is dropped when it has
    // nothing to show.
    val availableSections = TemplateCenterSection.values()
        .filter { it != TemplateCenterSection.SHORTCUTS || hasShortcutEntries }
    // selected stays null until the user taps a section. current then falls back to SHORTCUTS when
    // it has entries, otherwise MINE. If the picked section later vanishes (for example, SHORTCUTS
    // picked and then its last favorite removed), current drops to the fallback while selected
    // keeps the old choice, which is shown again once it becomes available.
    var selected by remember { mutableStateOf<TemplateCenterSection?>(null) }
    val current = selected?.takeIf { it in availableSections }
        ?: if (hasShortcutEntries) TemplateCenterSection.SHORTCUTS else TemplateCenterSection.MINE
    // assetKind is remembered at page level, so the chosen kind survives switching to another
    // section and back to MINE.
    var assetKind by remember { mutableStateOf(AssetKind.BAG) }
    var showPaywall by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(Theme.canvas),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.padding(horizontal = Theme.pagePadding)
                .padding(top = 12.dp, bottom = 12.dp),
        ) {
            AppPageHeader(title = "模板")
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.fillMaxWidth().testTag("templates.source"),
            ) {
                // itemShape gets the index and the size of availableSections so that only the
                // first and last buttons get rounded outer edges. Both must come from the same
                // filtered list.
                availableSections.forEachIndexed { index, section ->
                    SegmentedButton(
                        selected = current == section,
                        onClick = { selected = section },
                        shape = SegmentedButtonDefaults.itemShape(
                            index = index,
                            count = availableSections.size,
                        ),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = Theme.accent,
                            activeContentColor = androidx.compose.ui.graphics.Color.White,
                            inactiveContainerColor = Theme.card,
                            inactiveContentColor = Theme.ink,
                        ),
                        label = { Text(section.title) },
                    )
                }
            }
            // The asset-kind chips show only in the MINE section, the only branch below that reads
            // assetKind.
            if (current == TemplateCenterSection.MINE) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.testTag("templates.kind"),
                ) {
                    AssetKind.values().forEach {
                        FilterChip(
                            label = it.label,
                            selected = assetKind == it,
                            onClick = { assetKind = it },
                        )
                    }
                }
            }
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (current) {
                TemplateCenterSection.SHORTCUTS ->
                    TemplateShortcutsView(session, shortcuts, templates)
                // Within MINE, the chip choice decides which personal library is shown, and only
                // BAG uses the filtered myTemplates.
                TemplateCenterSection.MINE -> when (assetKind) {
                    AssetKind.BAG -> PersonalTemplateLibraryView(session, myTemplates)
                    AssetKind.PART -> PersonalPartLibraryView(session)
                    AssetKind.LOGO -> PersonalLogoLibraryView(session)
                }
                // isPaid is false when membership has no current value. The library asks for the
                // paywall through onShowPaywall, which only flips local state.
                TemplateCenterSection.OFFICIAL -> OfficialTemplateLibraryView(
                    store = session.content,
                    isPaid = session.membership.current?.isPaid == true,
                    shortcuts = shortcuts,
                    onShowPaywall = { showPaywall = true },
                )
                TemplateCenterSection.COMMUNITY -> CommunityLibraryView(session, session.community)
            }
        }
    }
    // The paywall is composed after the page column so it draws above it. It closes only through
    // onClose.
    if (showPaywall) {
        PaywallView(model = session.membership, onClose = { showPaywall = false })
    }
}

// Lays out the favorite and recently used template sections as two-column grids of template cards.
@Composable
fun TemplateShortcutsView(session: EngineSession, shortcuts: TemplateShortcuts, templates: List<ShapeTemplateSummary>) {
    // Both lists are recomputed on each composition from the templates passed in, so they follow
    // the lifecycle's current template list.
    val favorites = shortcuts.favoriteTemplates(templates)
    val recent = shortcuts.recentTemplates(templates)
    // The scope belongs to this composable, and template launches started from a card run in it.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Theme.pagePadding)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Theme.sectionSpacing),
    ) {
        // Shows the empty state only when both lists are empty. The loop below then skips both
        // sections, so nothing else is drawn.
        if (favorites.isEmpty() && recent.isEmpty()) {
            EmptyStateView("star", "\u8fd8\u6ca1\u6709\u6536\u85cf\u6216\u7528\u8fc7\u7684\u6a21\u677f")
        }
        // Each pair is a section header and its list. A section with no entries is skipped,
        // leaving only the other one.
        for (section in listOf("\u6536\u85cf" to favorites, "\u6700\u8fd1\u4f7f\u7528" to recent)) {
            if (section.second.isEmpty()) continue
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader(section.first)
                // chunked(2) makes the two-column grid. For example, five favorites give rows of
                // 2, 2 and 1.
                for (row in section.second.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        for (summary in row) {
                            // weight(1f) gives each card half of the row, and the tag carries the
                            // template id so each card can be found by id.
                            val cellModifier = Modifier
                                .weight(1f)
                                .testTag("templates.shortcut.${summary.templateId}")
                            Box(modifier = cellModifier, contentAlignment = Alignment.TopStart) {
                                // Favorite state is read from shortcuts per card. Toggling goes
                                // through toggleFavorite, and activating through launchTemplate
                                // with this view's scope.
                                ShapeTemplateGridCard(
                                    summary = summary,
                                    isFavorite = shortcuts.isFavorite(summary.templateId),
                                    onActivate = { launchTemplate(scope, session, summary) },
                                    onToggleFavorite = { toggleFavorite(shortcuts, summary) },
                                    actionTag = "templates.shortcut.use.${summary.templateId}",
                                )
                            }
                        }
                        // Keeps a lone card at half width in the last row.
                        if (row.size == 1) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

// ---- 我的 tab ----

@Composable
fun ProfileHomeView(session: EngineSession) {
    // With no current membership, paid is false, so the page shows the free layout until
    // membership loads.
    val membership = session.membership.current
    val paid = membership?.isPaid == true
    var showingMembership by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()

    // Runs once when the page enters composition. paid here is the value read at that first
    // composition, before refresh returns. Products load only for a signed-in account that was not
    // paid at that point.
    LaunchedEffect(Unit) {
        session.membership.refresh()
        if (session.account.isSignedIn && !paid) session.membership.loadProducts()
    }

    AppPage(spacing = 18.dp) {
        AppPageHeader(title = "我的")

        // The whole account card opens the account screen by setting showAccount, whether or not
        // the user is signed in.
        Row(
            modifier = Modifier.panelCard().clickable { session.account.showAccount = true }
                .testTag("profile.account"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (session.account.isSignedIn) {
                // The avatar's name falls back to accountLabel when displayName is null.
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
                    // The subscription badge appears only when there is a subscription. Status
                    // "ACTIVE" gets the success tone, and any other status the warning tone.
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
            // Paid and free users both open the same paywall through showingMembership. Only one
            // of the two buttons is composed, so the shared test tag names whichever is present.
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

        // Quotas, sync and restore are shown only to a signed-in account.
        if (session.account.isSignedIn) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("使用额度")
                // The retry banner appears only when loading failed and no status was ever read.
                // Once a status exists, a later failure shows no banner, and the cards still use
                // loadFailed for quotas that are missing.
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

                // Each Triple is the quota key, card title and icon. The key is used for the
                // lookup, for label formatting and for the card's test tag. chunked(2) turns the
                // four entries into two rows of two.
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
                        // With an odd count, a spacer keeps the last card at half width.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }

                // Without a storage quota from membership, fall back to the sync service's usage.
                val storage = session.membership.quota("cloud-storage-bytes")
                    ?: session.sync.usage?.let { MembershipQuota(it.quotaBytes, it.usedBytes) }
                // The storage card is left out entirely when neither membership nor sync usage
                // gives a value.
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

            // Conflicts or a last error mark the cloud as unhealthy. That state outranks syncing
            // for the icon, but the text below ranks conflicts first, then errors, then syncing.
            // For example, a sync running with two conflicts shows the warning icon, the conflict
            // text and a spinner.
            val cloudUnhealthy = session.sync.lastError != null || session.sync.conflictCount > 0
            Column(modifier = Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    RowIcon(
                        if (cloudUnhealthy) "exclamationmark.icloud" else if (session.sync.isSyncing) "icloud.and.arrow.up" else "checkmark.icloud",
                        color = if (cloudUnhealthy) Theme.warning else Theme.accent,
                    )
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
                    // While a sync runs, the spinner replaces the button, so a second sync cannot
                    // be started from this row.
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
                // The conflict badge takes the user to the project list by setting the route to
                // PROJECTS.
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
                // The error is matched by comparing display text with QuotaExceeded's message.
                // Only a free user gets the upgrade card, which opens the same paywall. Paid users
                // and any other error see plain red text.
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
                // The row stops responding while a restore runs. The chevron is hidden during that
                // time and a spinner is drawn at the row's end in its place.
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
                // The 54dp start inset lines each divider up past the row icon.
                HorizontalDivider(Modifier.padding(start = 54.dp), color = Theme.hairline)
                Box(modifier = Modifier.clickable { session.account.showAccount = true }) {
                    ListRow(title = "账号与数据", icon = "person.text.rectangle")
                }
                // Membership messages appear at the bottom of this card. Only the exact string
                // "已恢复" is shown in the success colour, and every other message in the danger
                // colour.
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

        // Help and legal links are shown whether or not the user is signed in.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader("帮助与关于")
            Column(modifier = Modifier.panelCard(0.dp)) {
                // Each link opens its environment URL through the platform URI handler.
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
                // The version row only shows the build identity: it has no click handler and no
                // chevron.
                ListRow("版本", "info.circle", session.environment.buildIdentity, chevron = false)
            }
        }
    }

    // Composed after the page so it draws on top. Closing it only resets the local flag.
    if (showingMembership) {
        PaywallView(session.membership) { showingMembership = false }
    }
}

/**
 * One quota of the plan: what today's (or, for storage, the account's) use is against its limit,
 * with a bar. Without a [quota] it says the value was not read ([loadFailed]) or is still loading.
 */
@Composable
fun QuotaCard(
    title: String,
    systemName: String,
    quota: MembershipQuota?,
    key: String,
    loadFailed: Boolean = false,
    isStorage: Boolean = false,
) {
    // The test tag carries the quota key, so each card can be found by key.
    Column(
        Modifier.fillMaxWidth().panelCard(14.dp).testTag("profile.quota.$key"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(systemName, Modifier.size(16.dp), Theme.accent)
            Text(title, color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // With no quota, the card shows the not-read text when loadFailed is set and the loading
        // text otherwise. The storage card never passes loadFailed but is composed only when it
        // has a value.
        if (quota == null) {
            Text(if (loadFailed) "没有读到" else "读取中", color = Theme.ink.copy(alpha = 0.5f), fontSize = 13.sp)
        } else {
            // Both numbers are formatted per key by MembershipLabels, and storage drops the daily
            // wording.
            Text(
                "${if (isStorage) "已用" else "今日已用"} ${MembershipLabels.quota(key, quota.used)} / ${MembershipLabels.quota(key, quota.limit)}",
                color = Theme.ink.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            // Progress is used over limit clamped to 0..1, and 0 when the limit is not positive.
            // For example, used 7 of limit 5 gives 1.4, shown as a full bar in the warning colour
            // because used ≥ limit. A limit of 0 shows an empty accent bar.
            LinearProgressIndicator(
                progress = { if (quota.limit > 0) (quota.used.toFloat() / quota.limit).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                color = if (quota.limit > 0 && quota.used >= quota.limit) Theme.warning else Theme.accent,
                trackColor = Theme.field,
            )
        }
    }
}
