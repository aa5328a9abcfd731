/*
 * Builds the share screens for one project. ShareCenterView lists the export cards: the widget
 * link, three image-export rows, pattern PDF, make package, video and cover. Pressing its widget
 * settings button replaces the whole screen with ShareLinkPage. Both screens read the
 * EngineSession: the editor's project lifecycle supplies the title and whether the requested
 * project is the open one, and that check, engine readiness and an optional presentation model
 * decide which rows can export. ShareCenterView collects cover bytes (project cover plus up to
 * seven studio export files) and hands them to ShareLinkPage, whose publish and update actions
 * pass them on. ShareLinkPage shows a login prompt, a generate button, or the live URL with its
 * actions, depending on ShareModel state.
 */
package xin.dwy520ryj.bagdesign.share

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.make.MakeModeModel
import xin.dwy520ryj.bagdesign.membership.MembershipKeys
import xin.dwy520ryj.bagdesign.membership.PaywallView
import xin.dwy520ryj.bagdesign.presentation.PresentationPresetModel
import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.LoadingStateView
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SecondaryButton
import xin.dwy520ryj.bagdesign.shell.ShareActionCard
import xin.dwy520ryj.bagdesign.shell.StatusBanner
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/// 分享中心：分享组件 + 图片导出行。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareCenterView(
    session: EngineSession,
    projectId: String,
    presentation: PresentationPresetModel? = null,
    make: MakeModeModel? = null,
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    var linkRequested by remember { mutableStateOf(false) }
    // When true, the early return below swaps the whole Scaffold for ShareLinkPage; the back
    // action clears it again.
    var showLinkPage by remember { mutableStateOf(false) }
    // Kept as a MutableState object instead of a delegated var so it can be handed to
    // ShareActionCardContent, which can raise it and so trigger the paywall at the end of this
    // function.
    val showingMembership = remember { mutableStateOf(false) }
    val editorState = session.editorState
    val lifecycle = editorState?.projectLifecycle
    // Null when there is no editor state or no project with this id; the title then falls back to
    // the lifecycle name, then to "未命名设计".
    val project = lifecycle?.projects?.firstOrNull { it.projectId == projectId }
    val title = project?.name ?: lifecycle?.name ?: "未命名设计"
    val ready = session.status is EngineSession.Status.Ready
    // A null lifecycle gives null == projectId, which is false, so nothing counts as open until
    // the editor reports this exact project.
    val matchingOpenProject = lifecycle?.openProjectId == projectId
    // Gates the image rows and the video card; the make cards use canRenderMake further down,
    // which drops the presentation requirement.
    val canRenderVideo = presentation != null && matchingOpenProject && ready
    // 分享链接所用封面：项目封面，加上最近一次工作室背景导出的前 7 张图。
    val videoFrames = remember(project, presentation?.state, canRenderVideo) {
        val urls = mutableListOf<ByteArray>()
        // The cover goes first, and only if its file exists; runCatching drops a failed read
        // silently, so an unreadable cover just leaves the list shorter.
        project?.cover?.path?.let { p -> File(p).takeIf { it.exists() }?.let { runCatching { urls.add(it.readBytes()) } } }
        if (canRenderVideo) {
            val last = presentation?.state?.viewSet?.last
            // Only a studio-background export contributes: if the last export wrote 10 studio
            // files and the cover exists, the list holds 1 + 7 = 8 byte arrays; a transparent
            // export adds none.
            if (last?.background == "studio") {
                last.writtenFiles.take(7).forEach { file ->
                    if (file.exists()) runCatching { urls.add(file.readBytes()) }
                }
            }
        }
        // May be empty when there is no cover and no studio export; ShareLinkPage receives it as
        // covers either way.
        urls
    }
    // Keyed on projectId, so switching projects reloads the share state; ShareLinkPage repeats the
    // same load when shown.
    LaunchedEffect(projectId) { session.share.load(projectId) }
    // Reruns whenever the presentation's videoKey changes; with no presentation the key is null
    // and the safe call does nothing.
    LaunchedEffect(presentation?.videoKey) { presentation?.encodeVideoIfNeeded() }
    // Reruns whenever canRenderVideo flips, but only the transition to true opens the make model.
    LaunchedEffect(canRenderVideo) {
        if (canRenderVideo) make?.openIfNeeded()
    }
    // The return skips everything below, including the paywall, so a pending paywall flag stays
    // set until this page is closed.
    if (showLinkPage) {
        // onLogin first closes the share center, then asks the account model to show its sheet.
        ShareLinkPage(
            model = session.share,
            projectId = projectId,
            covers = videoFrames,
            onBack = { showLinkPage = false },
            onLogin = { onClose(); session.account.showAccount = true },
            modifier = modifier,
        )
        // Nothing below runs while the link page is showing.
        return
    }
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("shareCenter"),
        topBar = {
            TopAppBar(
                title = { Text("分享") },
                navigationIcon = { IconButton(onClose) { Text("完成", color = Theme.accent) } },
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
                .padding(Theme.pagePadding),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // 分享组件窗口。
            ShareActionCard(
                title = "分享组件窗口",
                subtitle = "复制或导出符合 iOS 嵌入组件格式的分享内容。",
                modifier = Modifier.testTag("shareCenter.widget"),
                trailing = {
                    Button(
                        modifier = Modifier
                            .testTag("share.open")
                            .testTag("shareCenter.widget.settings"),
                        onClick = {
                            session.account.showAccount = false
                            linkRequested = true
                            showLinkPage = true
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Theme.accent,
                            contentColor = Theme.canvas,
                        ),
                    ) { Text("组件设置", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                    ShareCenterPublishedBadge(session, projectId)
                },
            )

            // 分享图片。
            ImageRow(
                title = "原工程",
                subtitle = project?.cover?.path ?: "线稿导出后可分享",
                background = "transparent",
                id = "transparent",
                presentation = presentation,
                canRenderVideo = canRenderVideo,
                ready = ready,
                onOpen = onClose,
                context = context,
            )
            // This row also uses the transparent background, so it lists the same written files
            // and triggers the same export call as the "原工程" row; only its title, subtitle and
            // test ids differ.
            ImageRow(
                title = "画面导出",
                subtitle = "工作区静态画面",
                background = "transparent",
                id = "product",
                presentation = presentation,
                canRenderVideo = canRenderVideo,
                ready = ready,
                onOpen = onClose,
                context = context,
            )
            // The only row matching the studio background, which is also the background
            // videoFrames draws extra covers from.
            ImageRow(
                title = "工作室氛围导出",
                subtitle = "工作室氛围下的分享图",
                background = "studio",
                id = "studio",
                presentation = presentation,
                canRenderVideo = canRenderVideo,
                ready = ready,
                onOpen = onClose,
                context = context,
            )

            // 纸样、制作包、视频与封面。
            val canRenderMake = matchingOpenProject && ready
            ShareActionCard(title = "纸样 PDF", subtitle = "1:1 打印纸样", modifier = Modifier.testTag("shareCenter.pattern")) {
                // Receives the nullable make model together with both readiness flags.
                ShareCenterPatternActions(make, canRenderMake, context, session, projectId, ready)
            }
            ShareActionCard(title = "制作包", subtitle = "纸样、裁片清单与制作说明", modifier = Modifier.testTag("shareCenter.package")) {
                // The membership check runs on each composition, so the card follows membership
                // changes; showingMembership lets the card open the paywall.
                ShareActionCardContent(
                    session.membership.has(MembershipKeys.exportMakePackage), make, canRenderMake,
                    context, session, projectId, ready, showingMembership,
                )
            }
            // Uses the same canRenderVideo gate as the image rows.
            ShareActionCard(title = "旋转视频", subtitle = "360° 展示视频", modifier = Modifier.testTag("shareCenter.video")) {
                ShareCenterVideoActions(presentation, canRenderVideo, context, session, projectId, ready)
            }
            ShareActionCard(title = "封面图", subtitle = "项目封面", modifier = Modifier.testTag("shareCenter.coverCard")) {
                // Passes null when the cover path is missing or its file no longer exists on disk.
                ShareCenterCoverActions(project?.cover?.path?.let(::File)?.takeIf { it.exists() }, context)
            }
        }
    }
    // Drawn after the Scaffold so it sits above the page; dismissing it clears the shared flag.
    if (showingMembership.value) PaywallView(session.membership) { showingMembership.value = false }
}

/// 图片导出行：生成、重新生成并分享指定背景的导出图。
@Composable
private fun ImageRow(
    title: String,
    subtitle: String,
    background: String,
    id: String,
    presentation: PresentationPresetModel?,
    canRenderVideo: Boolean,
    ready: Boolean,
    onOpen: () -> Unit,
    context: Context,
) {
    // Every branch renders inside the same card; only the trailing controls change with export
    // state.
    ShareActionCard(
        title = title,
        subtitle = subtitle,
        trailing = {
            if (presentation != null && canRenderVideo) {
                // Files count only when the last export used this row's background; for example,
                // after a studio export both transparent rows see an empty list and offer "生成".
                val files = if (presentation.state?.viewSet?.last?.background != background) emptyList() else presentation.state?.viewSet?.last?.writtenFiles.orEmpty()
                // Elvis binds tighter than >, so this reads (pending ?: 0) > 0; a missing view set
                // counts as zero pending, and the spinner shows while exporting or while any view
                // is still pending.
                if (presentation.exporting || presentation.state?.viewSet?.pending ?: 0 > 0) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Theme.accent)
                } else {
                    // The share button appears only when there are files for this background, and
                    // its label carries their count.
                    if (files.isNotEmpty()) {
                        CompactButton(
                            "分享 ${files.size}",
                            onClick = { shareFiles(context, files, "image/*", "分享$title") },
                            modifier = Modifier.testTag("shareCenter.$id.share"),
                            primary = false,
                        )
                    }
                    // With no files the label is "生成" in primary style; otherwise it becomes
                    // "重新生成" in secondary style.
                    CompactButton(
                        if (files.isEmpty()) "生成" else "重新生成",
                        onClick = { presentation.exportViewSet(if (background != "transparent") null else "transparent") },
                        primary = files.isEmpty(),
                        modifier = Modifier.testTag("shareCenter.$id.generate"),
                    )
                }
            } else {
                // Without a matching open project and a presentation model, the row only closes
                // the share center, and the button stays disabled until the engine is ready.
                CompactButton("去生成", onClick = onOpen, primary = false, enabled = ready, modifier = Modifier.testTag("shareCenter.$id.open"))
            }
        },
    )
}

/// 分享组件窗口：链接、发布、复制、系统分享、更新内容、撤销。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareLinkPage(
    model: ShareModel,
    projectId: String,
    covers: List<ByteArray> = emptyList(),
    onBack: () -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Keyed on projectId; when opened from ShareCenterView this repeats the load that screen
    // already started on the same model.
    LaunchedEffect(projectId) { model.load(projectId) }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("分享组件大小") },
                navigationIcon = { IconButton(onBack) { Text("返回", color = Theme.accent) } },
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
            // The login prompt takes precedence over any link state.
            if (model.needsLogin) {
                EmptyStateView(
                    icon = "person.crop.circle.badge.checkmark",
                    title = "登录后生成分享链接",
                    actionTitle = "登录",
                    modifier = Modifier.testTag("share.login"),
                    onAction = onLogin,
                )
            } else {
                val link = model.current
                // The generate panel also shows when the model's current link belongs to another
                // project, so a link left over from an earlier load is never displayed for this
                // one.
                if (link == null || link.revoked || model.currentProjectId != projectId) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .panelCard(padding = 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(Theme.accent.copy(alpha = 0.08f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            AppIcon("link", modifier = Modifier.size(30.dp), color = Theme.accent)
                        }
                        // The label switches to "重新生成链接" only when a revoked link exists; the
                        // launch uses the page's scope, which is cancelled when the page leaves
                        // composition.
                        PrimaryButton(
                            if (link?.revoked == true) "重新生成链接" else "生成链接",
                            modifier = Modifier.testTag("share.publish"),
                            enabled = !model.busy,
                            onClick = {
                                scope.launch { publishShareLink(model, projectId, covers) }
                            },
                        )
                    }
                } else {
                    // The displayed, shared and copied text all come from this one value.
                    val url = model.publicURL(link)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .panelCard(padding = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(Theme.controlRadius))
                                .background(Theme.field)
                                .padding(12.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // A monospace font keeps the full URL readable inside the field box.
                            Text(
                                url,
                                modifier = Modifier.testTag("share.url"),
                                color = Theme.ink,
                                fontSize = 14.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        // Sends the URL as plain text through the system chooser.
                        PrimaryButton(
                            "分享",
                            modifier = Modifier.testTag("share.system"),
                            icon = "square.and.arrow.up",
                            onClick = {
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, url)
                                }
                                context.startActivity(Intent.createChooser(intent, "分享链接"))
                            },
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Copies the same url string shown above to the clipboard.
                            SecondaryButton(
                                "复制链接",
                                modifier = Modifier.weight(1f).testTag("share.copy"),
                                onClick = { clipboard.setText(AnnotatedString(url)) },
                            )
                            // Sends the covers gathered by ShareCenterView again for the existing
                            // link; disabled while the model is busy.
                            SecondaryButton(
                                "更新内容",
                                modifier = Modifier.weight(1f).testTag("share.update"),
                                enabled = !model.busy,
                                onClick = {
                                    scope.launch { publishShareLinkCovers(model, projectId, covers) }
                                },
                            )
                        }
                        // Disabled while busy; the disabled colors lower the danger tint's alpha
                        // so the state stays visible.
                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = Theme.buttonHeight)
                                .testTag("share.revoke"),
                            onClick = {
                                scope.launch { revokeShareLink(model, projectId) }
                            },
                            enabled = !model.busy,
                            shape = RoundedCornerShape(Theme.controlRadius),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Theme.danger.copy(alpha = 0.1f),
                                contentColor = Theme.danger,
                                disabledContainerColor = Theme.danger.copy(alpha = 0.05f),
                                disabledContentColor = Theme.danger.copy(alpha = 0.35f),
                            ),
                        ) {
                            Text("撤销", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            // The loading view is added below the current content instead of replacing it.
            if (model.busy) {
                LoadingStateView(
                    "正在处理",
                )
            }
            // Shown under everything else whenever the model holds a message, whichever branch is
            // active above.
            model.message?.let {
                StatusBanner(
                    it,
                    true,
                    modifier = Modifier.testTag("share.message"),
                )
            }
        }
    }
}
