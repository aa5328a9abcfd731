/*
 * Renders the project tab. ProjectLibraryView reads the engine's project list from the session,
 * filters it by the query, sorts it, and passes everything on to ProjectLibraryViewContent. All
 * dialog, sheet and text state lives in remembered MutableStates that this view owns. The action
 * helpers below do not change projects directly: they fill one of those states, and the view then
 * shows it. Only a dialog's confirm action launches the engine or sync call, on the coroutine
 * scope passed in. Ordinary dialogs share a single slot, so a new one replaces whatever is
 * showing. The version sheet and the publish confirmation have their own states and can appear
 * alongside it.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject
import xin.dwy520ryj.bagdesign.bridge.loopback.lifecycleStatusLabel
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel
import xin.dwy520ryj.bagdesign.sync.cloudSyncLabel

// ---- 项目 tab ----

/**
 * The project library: the engine's projects (from `project.lifecycle`), filtered by the search
 * text and sorted, as two-column cards, then the projects that are only in the cloud.
 */
@Composable
fun ProjectLibraryView(session: EngineSession) {
    // Before the engine has sent a lifecycle report, editorState or projectLifecycle is null. The
    // list then falls back to empty, and ready below becomes false.
    val lifecycle = session.editorState?.projectLifecycle
    val allProjects = lifecycle?.projects.orEmpty()
    val query = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf(ProjectLibrarySort.RECENT) }
    val dialog = remember { mutableStateOf<AppDialog?>(null) }
    val details = remember { mutableStateOf<ProjectLifecycleProject?>(null) }
    val renameText = remember { mutableStateOf("") }
    val publishing = remember { mutableStateOf<ProjectLifecycleProject?>(null) }
    val templateSource = remember { mutableStateOf<ProjectLifecycleProject?>(null) }
    val templateName = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The match is a case-insensitive substring test, so "tote" finds "通勤 Tote". An empty query
    // keeps every project. The text is used exactly as stored; trimming happens in
    // projectLibrarySearch.
    val matching = allProjects.filter { query.value.isEmpty() || it.name.contains(query.value, ignoreCase = true) }
    val projects = when (sort.value) {
        // A missing or unparsable updatedAt counts as 0, so such projects sink to the end.
        // sortedByDescending is stable, so projects with equal times keep the engine's order.
        ProjectLibrarySort.RECENT -> matching.sortedByDescending { AppDateFormat.date(it.updatedAt)?.time ?: 0L }
        // This is plain String ordering by character code and not locale-aware, so "Zip" sorts
        // before "apple".
        ProjectLibrarySort.NAME -> matching.sortedBy { it.name }
    }

    // Filtering and sorting run again on every recomposition, so a new query, a new sort or a new
    // engine report immediately changes the cards.
    AppPage(spacing = 18.dp) {
        ProjectLibraryViewContent(
            allProjects = allProjects,
            cloudProjects = session.sync.cloudOnly,
            session = session,
            query = query,
            scope = scope,
            // The engine has reported its project list at least once.
            ready = lifecycle != null,
            projects = projects,
            sort = sort,
            dialog = dialog,
            details = details,
            renameText = renameText,
            publishing = publishing,
            templateSource = templateSource,
            templateName = templateName,
        )
    }

    // The version sheet shows while details holds a project. Closing the sheet clears it.
    details.value?.let { project ->
        ProjectDetailsView(session, project) { details.value = null }
    }
    // Publishing uses its own state rather than the shared dialog slot. That way the result can be
    // written into dialog after this confirmation has closed.
    publishing.value?.let { project ->
        AppDialogHost(
            AppDialog(
                title = "发布到社区",
                message = "「${project.name}」会先同步到云端，再出现在 模板 › 社区，别人可以复制一份来改。",
                actions = listOf(
                    AppDialogAction("取消"),
                    AppDialogAction("发布", prominent = true) {
                        // The launch runs on the view's scope, not the dialog's, so it still
                        // finishes after the confirmation is dismissed. Its outcome then appears
                        // as a new dialog.
                        scope.launch {
                            // The community post is credited to the display name, or to the
                            // account label when there is no display name.
                            val authorName = session.account.displayName ?: session.account.accountLabel
                            val published = session.community.publish(project.projectId, authorName, project.name, project.cover)
                            // On failure the dialog shows community.message if there is one, and a
                            // fixed "发布没有成功" otherwise.
                            dialog.value = AppDialog(
                                if (published) "已发布到社区" else session.community.message ?: "发布没有成功",
                                actions = listOf(AppDialogAction("好")),
                            )
                        }
                    },
                ),
            ),
        ) { publishing.value = null }
    }
    // This is the host for the shared slot that tapped, askRename, askSaveTemplate and askDelete
    // fill. Dismissing it sets the slot back to null.
    AppDialogHost(dialog.value) { dialog.value = null }
}

/** The page header's trailing end: a spinner while a sync runs, and a new design. */
@Composable
internal fun ProjectLibraryHeaderActions(session: EngineSession) {
    // isSyncing is read on each recomposition, so the spinner appears and disappears with the sync
    // state.
    if (session.sync.isSyncing) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Theme.accent, strokeWidth = 2.dp)
    }
    // The new-design button only changes the session route; no project is created here.
    CircleIconButton("plus", { session.route = AppRoute.NEW_DESIGN }, Modifier.testTag("projects.new"))
}

/** Hands the typed text on to the list's query once typing pauses for 300 ms. */
internal suspend fun projectLibrarySearch(libraryQuery: MutableState<String>, query: MutableState<String>) {
    // The pause works as a debounce only if the caller cancels this call when the text changes
    // again. A call that is not cancelled still writes after 300 ms.
    delay(300)
    // The list sees the trimmed text, so "  tote " filters the same as "tote".
    query.value = libraryQuery.value.trim()
}

/** The sync banner's "重试": one more sync pass now. */
internal suspend fun syncRetry(session: EngineSession) {
    session.sync.syncNow()
}

// Section header trailing content: project count with the current sort, plus a menu to change the sort.
@Composable
internal fun RowScope.ProjectLibrarySectionActions(
    projects: List<ProjectLifecycleProject>,
    sortState: MutableState<ProjectLibrarySort>
) {
    // With no projects the header shows neither count nor sort control; the menu state below is
    // created fresh whenever the list becomes non-empty again.
    if (projects.isEmpty()) {
        // Returning early from a composable drops the remembered menu flag below, so a reappearing
        // header always starts with the menu closed.
        return
    }
    // Only the open/closed flag is local; the chosen sort is written to the caller's sortState.
    var sortMenuExpanded by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the count row so the menu opens at the header.
    Box {
        Row(
            modifier = Modifier
                .clickable { sortMenuExpanded = true }
                .testTag("projects.sort"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For example, 12 projects render as "12 · " followed by the current sort's title.
            Text(
                "${projects.size} \u00b7 ${sortState.value.title}",
                color = Theme.accent,
                fontSize = 14.sp
            )
            AppIcon(
                "arrow.up.arrow.down",
                Modifier.size(12.dp),
                Theme.accent
            )
        }
        DropdownMenu(
            expanded = sortMenuExpanded,
            onDismissRequest = { sortMenuExpanded = false }
        ) {
            // Every sort is listed in declaration order, including the one already active.
            for (sort in ProjectLibrarySort.entries) {
                // Writing sortState triggers a recomposition of ProjectLibraryView, which reads it
                // to re-sort the cards.
                DropdownMenuItem(
                    text = { Text(sort.title) },
                    onClick = {
                        sortState.value = sort
                        sortMenuExpanded = false
                    }
                )
            }
        }
    }
}

/**
 * One project: its cover, name, [status] badge and [metric], and a menu with the project's
 * actions. The actions that change the project wait for [canModify].
 */
@Composable
internal fun ProjectCard(
    project: ProjectLifecycleProject,
    status: String,
    badgeTone: BadgeTone,
    metric: String,
    canModify: Boolean,
    onClick: () -> Unit,
    onDetail: () -> Unit,
    onRename: () -> Unit,
    onDuplicate: () -> Unit,
    onShare: () -> Unit,
    onPublish: () -> Unit,
    onSaveTemplate: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each card has its own menu flag, so opening one card's menu leaves the other cards' menus
    // alone.
    var menu by remember { mutableStateOf(false) }
    // Clip comes before background so the fill is rounded. Clickable comes before padding so the
    // 12 dp margin is part of the tap area too.
    Column(
        Modifier
            .clip(RoundedCornerShape(Theme.cardRadius))
            .background(Theme.card)
            .clickable(onClick = onClick)
            .padding(12.dp)
            .testTag("projects.card.${project.projectId}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A project without a cover passes two nulls, and CoverImage then shows its bag glyph.
        CoverImage(project.cover?.contentHash, project.cover?.path)
        Text(project.name, color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(metric, color = Theme.ink.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1)
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusBadge(status, badgeTone)
            Spacer(Modifier.weight(1f))
            Box {
                // The inner Box anchors the menu to the ellipsis. Its own clickable takes the tap,
                // so opening the menu does not also open the project through the card's onClick.
                Box(Modifier.size(30.dp).clickable { menu = true }.testTag("projects.menu.${project.projectId}"), Alignment.Center) {
                    AppIcon("ellipsis", Modifier.size(16.dp), Theme.ink.copy(alpha = 0.55f))
                }
                // Each item closes the menu before running its action, so the menu is not left
                // open behind a dialog or sheet.
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text("版本记录") }, { menu = false; onDetail() })
                    // When canModify is false, Rename, Duplicate, Save as template and Delete are
                    // still listed but disabled. Version history, Share and Publish stay
                    // available.
                    DropdownMenuItem({ Text("重命名") }, { menu = false; onRename() }, enabled = canModify)
                    DropdownMenuItem({ Text("创建副本") }, { menu = false; onDuplicate() }, enabled = canModify)
                    DropdownMenuItem({ Text("分享") }, { menu = false; onShare() })
                    DropdownMenuItem({ Text("发布到社区") }, { menu = false; onPublish() })
                    DropdownMenuItem({ Text("存为模板") }, { menu = false; onSaveTemplate() }, enabled = canModify)
                    DropdownMenuItem({ Text("删除") }, { menu = false; onDelete() }, enabled = canModify)
                }
            }
        }
    }
}

/** A project or template cover from the engine's cover file, or a bag glyph while there is none. */
@Composable
internal fun CoverImage(hash: String?, path: String?) {
    // Loading restarts whenever hash or path changes and starts from null, so the glyph shows
    // until the cache returns an image. A null result from the cache leaves the glyph in place.
    val image by produceState(null as androidx.compose.ui.graphics.ImageBitmap?, hash, path) {
        value = if (hash != null && path != null) ProjectCoverCache.image(hash, path) else null
    }
    // An aspect ratio of 1.2 makes the cover 1.2 times as wide as it is tall. The clip keeps
    // cropped pixels inside the rounded corners.
    Box(
        Modifier.fillMaxWidth().aspectRatio(1.2f).clip(RoundedCornerShape(Theme.coverRadius)).background(Theme.field),
        contentAlignment = Alignment.Center,
    ) {
        // Crop scales the bitmap to cover the box, so a tall cover loses its top and bottom rather
        // than leaving bars.
        image?.let { Image(it, null, Modifier.fillMaxWidth(), contentScale = ContentScale.Crop) }
            ?: AppIcon("bag", Modifier.size(36.dp), Theme.ink.copy(alpha = 0.25f))
    }
}

/** The card's badge text: a sync problem first, then an unsaved or failed save, else the sync state. */
internal fun projectRowStatus(project: ProjectLifecycleProject, sync: CloudSyncModel): String {
    val state = sync.stateFor(project.projectId)
    // A conflict or a failed sync always wins, even for unsaved work. A saved project shows its
    // sync state. Any other saveStatus shows the save label. For example, an unsaved project whose
    // sync Failed shows the sync failure, not "unsaved".
    if (state is CloudSyncModel.ProjectStateMark.Conflict || state is CloudSyncModel.ProjectStateMark.Failed || project.saveStatus == "saved") {
        return cloudSyncLabel(state)
    }
    return lifecycleStatusLabel(project.saveStatus)
}

/**
 * Just forwards to AppDateFormat.full, so the card and the version list format timestamps the same
 * way.
 */
internal fun projectTimestamp(updatedAt: String): String = AppDateFormat.full(updatedAt)

/** A tap opens the project in the editor; a project in conflict asks which copy to keep first. */
internal fun tapped(session: EngineSession, scope: CoroutineScope, dialog: MutableState<AppDialog?>, project: ProjectLifecycleProject) {
    // Only the conflict mark is checked here. Failed or pending sync states still open the project
    // normally.
    if (session.sync.stateFor(project.projectId) is CloudSyncModel.ProjectStateMark.Conflict) {
        dialog.value = AppDialog(
            title = "「${project.name}」在其他设备也改过",
            message = "选择保留哪一份。保留两份时，本机的改动另存为「${project.name}（本机副本）」。",
            actions = listOf(
                AppDialogAction("取消"),
                AppDialogAction("使用云端") { scope.launch { resolveUseCloud(session, project) } },
                AppDialogAction("使用本机") { scope.launch { resolveUseLocal(session, project) } },
                AppDialogAction("保留两份", prominent = true) { scope.launch { resolveKeepBoth(session, project) } },
            ),
        )
        // The conflicted project is not opened here. Each resolve choice runs on the scope and
        // does whatever opening it needs itself.
        return
    }
    scope.launch {
        // sendLifecycle suspends until the engine replies. Only then is lifecycleError checked, so
        // a failed open leaves the user on the library.
        session.sendLifecycle("open", mapOf("projectId" to project.projectId))
        if (session.lifecycleError == null) session.route = AppRoute.AUTO
    }
}

/** Asks for the new name; a blank name renames nothing. */
internal fun askRename(
    renameText: MutableState<String>,
    scope: CoroutineScope,
    session: EngineSession,
    dialog: MutableState<AppDialog?>,
    project: ProjectLifecycleProject,
) {
    // Because the dialog's field is bound to renameText, seeding it first shows the current name
    // ready to edit.
    renameText.value = project.name
    dialog.value = AppDialog(
        title = "重命名",
        field = AppDialog.Field("例如：通勤 Tote 改", renameText),
        actions = listOf(
            AppDialogAction("取消"),
            AppDialogAction("确定", prominent = true) {
                // The name is trimmed before checking, so an entry of only spaces launches
                // nothing, and "  Tote " becomes "Tote".
                val trimmed = renameText.value.trim()
                if (trimmed.isNotEmpty()) scope.launch { renameProject(session, project, trimmed) }
            },
        ),
    )
}

/**
 * Nothing is confirmed first. The copy is named by appending " 副本", so "Tote" becomes "Tote 副本".
 */
internal fun duplicate(scope: CoroutineScope, session: EngineSession, project: ProjectLifecycleProject) {
    scope.launch {
        session.sendLifecycle("duplicate", mapOf("projectId" to project.projectId, "name" to project.name + " 副本"))
    }
}

/** Publishing needs an account: signed out, this opens the login sheet instead. */
internal fun publishCommunity(session: EngineSession, publishing: MutableState<ProjectLifecycleProject?>, project: ProjectLifecycleProject) {
    // requireLogin decides whether the confirmation appears at all. A false result leaves
    // publishing untouched.
    if (session.community.requireLogin()) publishing.value = project
}

/** Asks for the template's name; a blank name is refused with "请填写包型名称". */
internal fun askSaveTemplate(
    templateSource: MutableState<ProjectLifecycleProject?>,
    templateName: MutableState<String>,
    scope: CoroutineScope,
    session: EngineSession,
    dialog: MutableState<AppDialog?>,
    project: ProjectLifecycleProject,
) {
    // The source is kept in state and not captured only in the action's closure, so the Save
    // action can tell whether it was already used.
    templateSource.value = project
    templateName.value = project.name
    dialog.value = AppDialog(
        title = "存为包型模板",
        message = "以后可在 模板 › 我的 › 包型 里用它新建项目。",
        field = AppDialog.Field("包型名称", templateName),
        actions = listOf(
            AppDialogAction("取消"),
            AppDialogAction("保存", prominent = true) {
                // Once templateSource has been cleared, a repeated Save does nothing.
                val source = templateSource.value ?: return@AppDialogAction
                val name = templateName.value.trim()
                if (name.isEmpty()) {
                    // This error replaces the naming dialog, and templateSource is still cleared
                    // below. The user therefore has to start again from the card's menu.
                    dialog.value = AppDialog("请填写包型名称", actions = listOf(AppDialogAction("好")))
                } else {
                    scope.launch { saveProjectTemplate(session, source, name) }
                }
                // This runs whether saving started or the name was refused.
                templateSource.value = null
            },
        ),
    )
}

/**
 * Nothing happens until Delete is pressed. The destructive flag only marks that action.
 */
internal fun askDelete(scope: CoroutineScope, session: EngineSession, dialog: MutableState<AppDialog?>, project: ProjectLifecycleProject) {
    dialog.value = AppDialog(
        title = "删除「${project.name}」？",
        message = "删除后本机不会再有这个项目的副本。",
        actions = listOf(
            AppDialogAction("取消"),
            AppDialogAction("删除", destructive = true) { scope.launch { deleteProject(session, project) } },
        ),
    )
}

/**
 * A project's saved versions ([ProjectDetailsModel]), newest first; "恢复" brings one back and
 * opens the project on it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProjectDetailsView(session: EngineSession, project: ProjectLifecycleProject, onClose: () -> Unit) {
    // Keying on projectId builds a fresh model when another project's sheet opens. The
    // LaunchedEffect then loads once for each model.
    val model = remember(project.projectId) { ProjectDetailsModel(session, project.projectId) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(model) { model.load() }
    // Swiping or tapping outside the sheet calls onClose, which the library uses to clear details.
    ModalBottomSheet(onDismissRequest = onClose, containerColor = Theme.canvas) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Theme.pagePadding)
                .padding(bottom = 24.dp)
                .testTag("projects.details"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(project.name, color = Theme.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            SectionHeader("版本记录")
            // A lifecycle error from an earlier restore or open is shown above the versions,
            // whatever phase the model is in.
            session.lifecycleError?.let { StatusBanner(it, true) }
            when (val phase = model.phase) {
                is ProjectDetailsModel.Phase.Loading -> LoadingStateView("正在读取版本")
                is ProjectDetailsModel.Phase.Failed ->
                    StatusBanner(phase.message, true, "重试", onAction = { scope.launch { model.load() } })
                is ProjectDetailsModel.Phase.Loaded -> Column(Modifier.panelCard(0.dp)) {
                    // A divider goes before every row except the first, so there are dividers only
                    // between versions.
                    phase.details.revisions.forEachIndexed { index, revision ->
                        if (index > 0) HorizontalDivider(Modifier.padding(start = 14.dp), color = Theme.hairline)
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(ProjectDetailsModel.summary(revision), color = Theme.ink, fontSize = 15.sp)
                                // A revision without createdAt shows no date line, just its
                                // summary.
                                revision.createdAt?.let {
                                    Text(AppDateFormat.full(it), color = Theme.ink.copy(alpha = 0.5f), fontSize = 12.sp)
                                }
                            }
                            when {
                                revision.current -> StatusBadge("当前", BadgeTone.ACCENT)
                                // restoring holds the id of the revision being restored, and that
                                // row shows a spinner. The other restore buttons are disabled
                                // until it ends, and so is any revision without an id. The sheet
                                // closes only when restore returns true.
                                model.restoring == revision.revisionId ->
                                    CircularProgressIndicator(Modifier.size(18.dp), color = Theme.accent, strokeWidth = 2.dp)
                                else -> CompactButton(
                                    "恢复",
                                    { scope.launch { if (model.restore(revision)) onClose() } },
                                    primary = false,
                                    enabled = model.restoring == null && revision.revisionId != null,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
