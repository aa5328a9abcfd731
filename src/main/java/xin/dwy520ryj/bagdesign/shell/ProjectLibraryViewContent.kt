/*
 * Renders the project library page inside the caller's column: a header, an optional search field,
 * error and sync banners, a two-column grid of local project cards, and a list of cloud-only
 * projects that can be downloaded. All editable state arrives as MutableState holders owned by the
 * caller, and the card callbacks write into them (dialog, details, renameText, publishing,
 * templateSource, templateName) or start work on the given scope through helpers such as tapped,
 * askRename, duplicate and askDelete. The flag ready controls three things: the loading view,
 * whether cards may be modified, and whether cloud rows accept taps.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.app.ShareCenterRequest
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject
import xin.dwy520ryj.bagdesign.sync.CloudProjectSummary
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel

/**
 * Content of the project library page, composed into the page's column. `projects` is the
 * list actually shown as cards, while `allProjects` and `cloudProjects` only decide whether search
 * and the loading view appear.
 */
@Composable
fun ColumnScope.ProjectLibraryViewContent(
    allProjects: List<ProjectLifecycleProject>,
    cloudProjects: List<CloudProjectSummary>,
    session: EngineSession,
    query: MutableState<String>,
    scope: CoroutineScope,
    ready: Boolean,
    projects: List<ProjectLifecycleProject>,
    sort: MutableState<ProjectLibrarySort>,
    dialog: MutableState<AppDialog?>,
    details: MutableState<ProjectLifecycleProject?>,
    renameText: MutableState<String>,
    publishing: MutableState<ProjectLifecycleProject?>,
    templateSource: MutableState<ProjectLifecycleProject?>,
    templateName: MutableState<String>,
) {
    AppPageHeader(title = "项目") { ProjectLibraryHeaderActions(session) }

    // The search field appears only when at least one local or cloud project exists, so an empty
    // library shows no search box.
    if (allProjects.isNotEmpty() || cloudProjects.isNotEmpty()) {
        // The local text is seeded from query.value only on first composition; later changes to
        // query made elsewhere do not flow back into this field.
        val libraryQuery = remember { mutableStateOf(query.value) }
        // Keyed on the typed text, so every change cancels the running effect and starts
        // projectLibrarySearch again with the local and shared query holders.
        LaunchedEffect(libraryQuery.value) {
            projectLibrarySearch(libraryQuery, query)
        }
        SearchField(
            placeholder = "搜索项目，例如：通勤 Tote",
            text = libraryQuery,
            modifier = Modifier.testTag("projects.search")
        )
    }

    // Copying into a local val lets the null check smart-cast it to a non-null String for the
    // banner.
    val lifecycleError = session.lifecycleError
    if (lifecycleError != null) {
        StatusBanner(message = lifecycleError, true)
    }
    // Sync errors and conflict warnings are shown only while signed in; when signed out these
    // banners are hidden whatever the sync state holds.
    if (session.sync.isSignedIn) {
        val lastError = session.sync.lastError
        if (lastError != null) {
            // The retry runs in the caller's scope, so it continues independently of this
            // composition's effects.
            StatusBanner(
                message = lastError,
                true,
                actionTitle = "重试",
                onAction = { scope.launch { syncRetry(session) } }
            )
        }
        // With conflictCount 3 the banner reads "3 个项目在其他设备也改过"; at zero it is omitted.
        if (session.sync.conflictCount > 0) {
            Box(modifier = Modifier.testTag("projects.conflicts")) {
                StatusBanner(
                    message = "${session.sync.conflictCount}" + " 个项目在其他设备也改过",
                    true
                )
            }
        }
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The title follows the shared query rather than the text being typed, so it changes only
        // once the search helper has updated query.
        SectionHeader(
            title = if (query.value.isEmpty()) "全部项目" else "搜索结果",
            action = { ProjectLibrarySectionActions(projects, sort) }
        )

        // The loading view is shown only while not ready and no local projects are known; if
        // projects already exist they render even before ready, but with canModify false.
        if (!ready && allProjects.isEmpty()) {
            LoadingStateView(title = "正在读取项目")
        } else {
            // An empty list means either no projects at all or no matches, which is told apart by
            // whether the shared query is empty.
            if (projects.isEmpty()) {
                if (query.value.isEmpty()) {
                    Box(modifier = Modifier.testTag("projects.empty")) {
                        EmptyStateView(
                            icon = "bag",
                            title = "还没有项目",
                            actionTitle = "开始制作",
                            onAction = { session.route = AppRoute.NEW_DESIGN }
                        )
                    }
                } else {
                    // For query "Tote" with no hits the title becomes 没有找到「Tote」, and no action
                    // button is offered.
                    EmptyStateView(
                        icon = "magnifyingglass",
                        title = "没有找到「" + query.value + "」"
                    )
                }
            } else {
                // Two project cards per row
                for (row in projects.chunked(2)) {
                    // chunked(2) splits, for example, 5 projects into rows of 2, 2 and 1 cards.
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        for (project in row) {
                            // Equal weight gives each card half the row width.
                            Box(modifier = Modifier.weight(1f)) {
                                // The badge tone puts cloud sync marks first: Conflict or Failed
                                // gives WARNING even if the local save failed; otherwise a
                                // saveStatus of "failed" gives DANGER, and anything else NEUTRAL.
                                ProjectCard(
                                    project = project,
                                    status = projectRowStatus(project, session.sync),
                                    badgeTone = when (session.sync.stateFor(project.projectId)) {
                                        is CloudSyncModel.ProjectStateMark.Conflict, is CloudSyncModel.ProjectStateMark.Failed -> BadgeTone.WARNING
                                        else -> {
                                            // saveStatus is compared as a plain string, so only
                                            // the exact value "failed" selects DANGER.
                                            if (project.saveStatus == "failed") {
                                                BadgeTone.DANGER
                                            } else {
                                                BadgeTone.NEUTRAL
                                            }
                                        }
                                    },
                                    metric = projectTimestamp(project.updatedAt),
                                    canModify = ready,
                                    onClick = {
                                        tapped(
                                            session,
                                            scope,
                                            dialog,
                                            project
                                        )
                                    },
                                    onDetail = { details.value = project },
                                    onRename = { askRename(renameText, scope, session, dialog, project) },
                                    onDuplicate = { duplicate(scope, session, project) },
                                    onShare = { session.shareCenter = ShareCenterRequest(project.projectId) },
                                    onPublish = { publishCommunity(session, publishing, project) },
                                    onSaveTemplate = {
                                        askSaveTemplate(
                                            templateSource,
                                            templateName,
                                            scope,
                                            session,
                                            dialog,
                                            project
                                        )
                                    },
                                    onDelete = { askDelete(scope, session, dialog, project) }
                                )
                            }
                        }
                        // A weighted spacer fills the empty slot of an odd last row, keeping the
                        // lone card at half width instead of stretching across the row.
                        if (row.size == 1) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }

    // Cloud-only projects are listed only when signed in and the list is non-empty.
    if (session.sync.isSignedIn && cloudProjects.isNotEmpty()) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Rows below are grouped in one panel card with no inner padding, and each row
            // supplies its own padding.
            SectionHeader(title = "仅在云端")
            Column(
                modifier = Modifier.panelCard(0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                for ((index, cloudProject) in cloudProjects.withIndex()) {
                    // A divider goes before every row except the first, inset from the start so it
                    // lines up after the icon.
                    if (index > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 70.dp),
                            color = Theme.hairline
                        )
                    }
                    // The row is clickable only when ready and the project is not in busyProjects,
                    // which blocks a second restore while one is running for the same project.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                enabled = ready && !session.sync.busyProjects.contains(cloudProject.projectId),
                                onClick = {
                                    scope.launch { restoreCloudProject(session, cloudProject) }
                                    Unit
                                }
                            )
                            .padding(
                                horizontal = 14.dp,
                                vertical = 12.dp
                            )
                            .testTag("cloud.restore." + cloudProject.name),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // The leading icon is the same cloud symbol for every row.
                        RowIcon(
                            symbol = "icloud"
                        )
                        // Weight 1f lets the name take the space left over and truncate to one
                        // line with an ellipsis, keeping the trailing label visible.
                        Text(
                            text = cloudProject.name,
                            modifier = Modifier.weight(1f),
                            color = Theme.ink,
                            fontSize = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // This checks the same busyProjects set as the click guard, so a row shows
                        // the spinner exactly while its taps are disabled, and the 下载 label
                        // otherwise.
                        if (session.sync.busyProjects.contains(cloudProject.projectId)) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Theme.accent,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = "下载",
                                color = Theme.accent,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}
