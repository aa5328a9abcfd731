/*
 * Hosts the single Compose screen and relays app-level lifecycle changes to analytics, crash
 * reporting and the task center. The activity takes the engine from BagDesignApp and hands it to
 * RootView. It forwards notification extras to the engine's push handler when it is first created
 * and on each new intent. RootView picks onboarding, a launch placeholder, the editor shell or the
 * main tabs from the session's status, route and open project. Over that it stacks the task pill
 * and the share, account and task-list sheets, with the launch intro overlay on top until it
 * reports finished.
 */
package xin.dwy520ryj.bagdesign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.account.AccountView
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.account.LoginView
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.designintent.DesignIntentAPIClient
import xin.dwy520ryj.bagdesign.designintent.NewDesignModel
import xin.dwy520ryj.bagdesign.diagnostics.CrashReporter
import xin.dwy520ryj.bagdesign.privacy.AiDataSharingPrompt
import xin.dwy520ryj.bagdesign.push.PushLink
import xin.dwy520ryj.bagdesign.share.ShareCenterView
import xin.dwy520ryj.bagdesign.shell.EditorShellView
import xin.dwy520ryj.bagdesign.shell.LaunchIntroView
import xin.dwy520ryj.bagdesign.shell.MainTabView
import xin.dwy520ryj.bagdesign.shell.OnboardingView
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.tasks.BackgroundTaskKind
import xin.dwy520ryj.bagdesign.tasks.TaskCenter
import xin.dwy520ryj.bagdesign.tasks.TaskListView
import xin.dwy520ryj.bagdesign.tasks.TaskPill

class MainActivity : ComponentActivity() {
    // Process-wide: an activity made anew after the last one stopped still brings the app back.
    private companion object { var backgrounded = false }

    override fun onStart() {
        super.onStart()
        // Back from the background: app_open again, a report flush, and task polling in the foreground.
        if (backgrounded) {
            AnalyticsRecorder.shared?.appBecameActive()
            CrashReporter.shared?.appBecameActive()
            TaskCenter.shared.enteredForeground()
        }
        // This is cleared on every start, so only the first start after a non-configuration stop
        // counts as a return from the background.
        backgrounded = false
    }

    override fun onStop() {
        // A rotation stops and recreates the activity. Skipping it here keeps a configuration
        // change from being treated as leaving the app.
        if (!isChangingConfigurations) {
            backgrounded = true
            TaskCenter.shared.enteredBackground()
        }
        super.onStop()
    }

    // A notification tap brings its link in the launch intent's extras (see TaskCenter.notify).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openPushLink(intent)
    }

    private fun openPushLink(intent: Intent?) {
        // With no intent or no extras, nothing is opened.
        val extras = intent?.extras ?: return
        // Only extras with string values are kept. For example, an Int extra maps to null through
        // getString and is dropped before the push handler sees the map.
        val userInfo = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
        (application as BagDesignApp).engine.push.open(userInfo)
    }

    override fun onResume() {
        super.onResume()
        // 每次回到前台时重新登记当前活动，以弱引用持有。
        AiDataSharingPrompt.activity = WeakReference(this)
    }

    override fun onPause() {
        // This is the counterpart of the registration in onResume, and it is called with this
        // activity as it leaves the foreground.
        AiDataSharingPrompt.detach(this)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = (application as BagDesignApp).engine
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    RootView(engine)
                }
            }
        }
        // The check runs only on a fresh creation, because a recreated activity still carries the
        // same launch intent and would replay its link.
        if (savedInstanceState == null) openPushLink(intent)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RootView(session: EngineSession, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The onboarded key in this file is read once on composition and written back when either
    // onboarding button is pressed.
    val prefs = remember { context.getSharedPreferences("bagdesign_prefs", Context.MODE_PRIVATE) }
    // 首次启动引导:onboarded 之前完成过一次后不再展示。
    var onboarded by remember { mutableStateOf(prefs.getBoolean("onboarded", false)) }
    var showTasks by remember { mutableStateOf(false) }
    // This turns true only through LaunchIntroView's onFinished and is never reset afterwards.
    // Until then, onboarding cannot show.
    var introDone by remember { mutableStateOf(false) }
    // The model is built once per session. Building it also replaces TaskCenter.shared.onOpen, so
    // the most recently composed RootView decides what opening a finished task does.
    val newDesign = remember(session) {
        NewDesignModel(session, DesignIntentAPIClient(session.environment, session.identity)).also { model ->
            model.onOpenEditor = { session.route = AppRoute.AUTO }
            // 打开已完成的任务：设计方案回到制作页重现；评审回到它的项目并展开评审。
            TaskCenter.shared.onOpen = { item ->
                val projectId = item.projectId
                when (item.kind) {
                    BackgroundTaskKind.DESIGN_PHOTO, BackgroundTaskKind.DESIGN_TEXT -> {
                        session.route = AppRoute.NEW_DESIGN
                        model.showResult(item)
                    }
                    // A review task without a project id does nothing. Because session.open is
                    // awaited before present, the review is shown only after the link is handled,
                    // using the recorded revision or null when there is no record.
                    BackgroundTaskKind.REVIEW -> if (projectId != null) scope.launch {
                        session.open(PushLink("job", item.id, item.kind.wire, projectId, null))
                        session.review.present(projectId, session.review.records[projectId]?.revisionId)
                    }
                    else -> {}
                }
            }
        }
    }

    // Because it is keyed on Unit, start runs when RootView enters composition, not on
    // recomposition. Later attempts come only from the intro's retry.
    LaunchedEffect(Unit) { session.start() }

    val status = session.status
    val editorState = session.editorState
    val currentProjectId = editorState?.projectLifecycle?.openProjectId
    // The AUTO route with no open project falls through to the main tabs rather than the editor.
    val editing = session.route == AppRoute.AUTO && currentProjectId != null

    // All conditions must hold. For example, a Ready session whose editor state is null gives null
    // == true, which is false, so onboarding waits until the project list is known and empty.
    val isFirstLaunch =
        !onboarded && introDone && status is EngineSession.Status.Ready &&
            session.editorState?.projectLifecycle?.projects?.isEmpty() == true

    Box(modifier.fillMaxSize()) {
        // Branches are tried in order. Onboarding comes before the status check, and the editor or
        // tabs appear only when the status is none of Idle, Starting or Failed.
        when {
            // 首次启动引导:仅在启动遮罩结束且尚无项目时展示。
            isFirstLaunch -> OnboardingView(
                onStart = {
                    onboarded = true
                    prefs.edit().putBoolean("onboarded", true).apply()
                },
                onSignIn = {
                    onboarded = true
                    prefs.edit().putBoolean("onboarded", true).apply()
                    session.account.showAccount = true
                }
            )
            status is EngineSession.Status.Idle
                || status is EngineSession.Status.Starting
                || status is EngineSession.Status.Failed -> {
                // 启动期间由 LaunchIntroView 遮罩承载(此处只留占位)。
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.launch_background))
                )
            }
            editing -> EditorShellView(session)
            else -> MainTabView(
                session = session,
                newDesign = newDesign,
                onShowTaskList = { showTasks = true }
            )
        }

        // 全局后台任务悬浮药丸:点击打开任务列表,单个已完成的设计/评审任务直接打开。
        if (status is EngineSession.Status.Ready && !isFirstLaunch) {
            val shared = TaskCenter.shared
            val pill = shared.pillItems
            if (pill.isNotEmpty()) {
                Box(
                    Modifier
                        .align(if (editing) Alignment.TopCenter else Alignment.BottomCenter)
                        .padding(
                            top = if (editing) 8.dp else 0.dp,
                            bottom = if (editing) 8.dp else 70.dp
                        )
                ) {
                    TaskPill(
                        shared,
                        onClick = {
                            if (pill.size == 1 && pill.first().status == TaskCenter.Status.SUCCEEDED &&
                                pill.first().kind in listOf(BackgroundTaskKind.DESIGN_PHOTO,
                                    BackgroundTaskKind.DESIGN_TEXT, BackgroundTaskKind.REVIEW)
                            ) {
                                shared.open(pill.first().id)
                            } else {
                                showTasks = true
                            }
                        }
                    )
                }
            }
        }

        // The sheet is hidden while editing, but shareCenter stays set, so it appears once the
        // editor closes. Both dismissing and the close button clear it.
        session.shareCenter?.let { req ->
            if (!editing) {
                ModalBottomSheet(
                    onDismissRequest = { session.shareCenter = null },
                    containerColor = Theme.canvas
                ) {
                    ShareCenterView(
                        session = session,
                        projectId = req.projectId,
                        onClose = { session.shareCenter = null }
                    )
                }
            }
        }

        // This follows the same rule as the share sheet. The content switches between account and
        // login on isSignedIn at each recomposition.
        if (session.account.showAccount && !editing) {
            ModalBottomSheet(
                onDismissRequest = { session.account.showAccount = false },
                containerColor = Theme.canvas
            ) {
                if (session.account.isSignedIn) {
                    AccountView(session, onClose = { session.account.showAccount = false })
                } else {
                    LoginView(session.account, onClose = { session.account.showAccount = false })
                }
            }
        }

        // This is raised either by the pill or by onShowTaskList from the main tabs.
        if (showTasks) {
            ModalBottomSheet(
                onDismissRequest = { showTasks = false },
                containerColor = Theme.canvas
            ) {
                TaskListView(TaskCenter.shared, onClose = { showTasks = false })
            }
        }

        // 启动遮罩:结束前覆盖在最上层,失败时可重试。
        if (!introDone) {
            // Once onFinished has fired, this overlay never returns, so a later Failed status
            // shows only the plain placeholder branch.
            LaunchIntroView(
                status = status,
                onRetry = { scope.launch { session.retryStart() } },
                onFinished = { introDone = true }
            )
        }
    }
}
