package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.getProjectLifecycle
import xin.dwy520ryj.bagdesign.designintent.NewDesignModel
import xin.dwy520ryj.bagdesign.designintent.NewDesignView
import xin.dwy520ryj.bagdesign.tasks.TaskBanner
import xin.dwy520ryj.bagdesign.tasks.TaskCenter
import xin.dwy520ryj.bagdesign.tasks.TaskPill

@Composable
fun MainTabView(
    session: EngineSession,
    newDesign: NewDesignModel,
    onShowTaskList: () -> Unit,
) {
    val tabs = listOf(
        Triple("制作", "sparkles", AppRoute.NEW_DESIGN),
        Triple("项目", "square.grid.2x2", AppRoute.PROJECTS),
        Triple("模板", "square.stack.3d.up", AppRoute.CONTENT),
        Triple("我的", "person.crop.circle", AppRoute.PROFILE),
    )
    // AUTO opens the project list when there are saved projects, otherwise a new design
    val selected = if (session.route != AppRoute.AUTO) session.route else
        if (!session.editorState?.let { getProjectLifecycle(it) }?.projects.isNullOrEmpty()) AppRoute.PROJECTS else AppRoute.NEW_DESIGN
    // paddingValues keeps the content from sitting under the bottom bar.
    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = Theme.card,
            ) {
                // Tabs render in list order. A click replaces the route instead of stacking it,
                // and highlighting compares against the resolved route, so under AUTO the chosen
                // fallback tab is marked.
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
                // weight(1f) gives the tab content all the height left in the column.
                Box(Modifier.weight(1f)) {
                    // Branches on the resolved route, so AUTO never reaches here; PROJECTS and any
                    // route not listed fall through to the project library.
                    when (selected) {
                        AppRoute.NEW_DESIGN -> NewDesignView(newDesign)
                        AppRoute.CONTENT -> TemplateCenterView(session)
                        AppRoute.PROFILE -> ProfileHomeView(session)
                        else -> ProjectLibraryView(session)
                    }
                }
            }
            // Declared after the content so the pill floats above it, 12dp clear of the navigation
            // bar.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                Column(Modifier.padding(bottom = 12.dp)) {
                    TaskPill(TaskCenter.shared, onClick = onShowTaskList)
                }
            }
            // Drawn last so the banner overlays both the tab content and the task pill; nothing
            // shows while banner is null.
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
