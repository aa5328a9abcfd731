/*
 * Hosts the bag design editor: a Unity canvas fills the screen behind a bottom sheet that holds a
 * header, a row of panel tabs and the selected panel, with modal sheets for sharing, account,
 * assistant, review and AI images stacked on top. EditorShellView owns the shared state (the
 * selected panel, the preview-collapsed flag and one model per panel) and passes it down to
 * EditorSheetContent, which changes it through the MutableState values it receives. Most
 * project-scoped modals appear only when their presented project id equals the one open in
 * session.editorState. The header and the history bar read project lifecycle and undo/redo flags
 * straight from the engine session on every recomposition.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.account.AccountView
import xin.dwy520ryj.bagdesign.account.LoginView
import xin.dwy520ryj.bagdesign.aiimage.AIImageView
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.app.ShareCenterRequest
import xin.dwy520ryj.bagdesign.assistant.AssistantSheet
import xin.dwy520ryj.bagdesign.assistant.ReviewSheet
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.canvas.UnityCanvasView
import xin.dwy520ryj.bagdesign.inspector.ShapeInspectorModel
import xin.dwy520ryj.bagdesign.make.MakeModeModel
import xin.dwy520ryj.bagdesign.materials.MaterialPickerModel
import xin.dwy520ryj.bagdesign.presentation.PresentationPresetModel
import xin.dwy520ryj.bagdesign.share.ShareCenterView
import xin.dwy520ryj.bagdesign.viewer.CameraPanelModel
import xin.dwy520ryj.bagdesign.artwork.LogoEditorModel
import xin.dwy520ryj.bagdesign.assembly.AssemblyTreeModel
import xin.dwy520ryj.bagdesign.artwork.LogoEditorView
import xin.dwy520ryj.bagdesign.assembly.AssemblyTreeView
import xin.dwy520ryj.bagdesign.canvas.EnginePreviewView
import xin.dwy520ryj.bagdesign.inspector.ShapeInspectorView
import xin.dwy520ryj.bagdesign.make.MakeModeView
import xin.dwy520ryj.bagdesign.materials.MaterialPickerView
import xin.dwy520ryj.bagdesign.presentation.PresentationPresetView
import xin.dwy520ryj.bagdesign.viewer.CameraPanelView

// ---- Editor Shell ----

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorShellView(session: EngineSession, modifier: Modifier = Modifier) {
    // A null editor state or lifecycle also counts as no open project, so the shell shows the
    // empty state and nothing below runs.
    val openProjectId = session.editorState?.projectLifecycle?.openProjectId
    if (openProjectId == null) {
        EmptyStateView(
            icon = "bag",
            title = "没有打开的项目",
            actionTitle = "查看项目",
            onAction = { session.route = AppRoute.PROJECTS },
            modifier = modifier.fillMaxSize(),
        )
        // The early return comes before any remember call, so all the state below starts fresh
        // each time a project becomes open again.
        return
    }
    // Because the hidden state is skipped, the sheet can only be Expanded or PartiallyExpanded,
    // and it starts at the 360 dp peek height.
    val sheetState = rememberBottomSheetScaffoldState(
        bottomSheetState = rememberStandardBottomSheetState(
            initialValue = SheetValue.PartiallyExpanded,
            skipHiddenState = true,
        ),
    )
    // Panel selection defaults to the shape inspector. Both flags survive recomposition but are
    // discarded when the shell goes back to the empty state.
    val selection = remember { mutableStateOf(EditorPanel.SHAPE) }
    val suppressedSheet = remember { mutableStateOf(false) }
    // Each panel model is keyed on the session, so a new EngineSession gets a new set of models
    // while panel switches keep the same instances.
    val inspectorModel = remember(session) { ShapeInspectorModel(session) }
    val materialModel = remember(session) { MaterialPickerModel(session) }
    val artworkModel = remember(session) { LogoEditorModel(session) }
    val assemblyModel = remember(session) { AssemblyTreeModel(session) }
    val viewerModel = remember(session) { CameraPanelModel(session) }
    val presetModel = remember(session) { PresentationPresetModel(session) }
    val makeModeModel = remember(session) { MakeModeModel(session) }

    // design_open：每打开一个项目记一次（记录器按项目去重）。
    LaunchedEffect(openProjectId) { AnalyticsRecorder.shared?.designOpened(openProjectId) }

    val currentPanel = selection.value
    // Runs on the first composition and again on each tab change. Any panel other than
    // PRESENTATION closes an open preset, and each switch to MAKE records one make-open event.
    LaunchedEffect(currentPanel) {
        if (selection.value != EditorPanel.PRESENTATION) presetModel.closeIfOpen()
        if (selection.value == EditorPanel.MAKE) AnalyticsRecorder.shared?.makeOpened(openProjectId)
    }

    // Derived from the settled sheet value, so it changes only after a drag or animation finishes.
    val panelExpanded = sheetState.bottomSheetState.currentValue == SheetValue.Expanded
    // The preview gate is true only while the sheet is expanded, the engine host has a root view
    // and the user has not collapsed the preview. For example, expanded with a root view and no
    // collapse gives true; tapping the collapse button flips it to false.
    val showSnapshotGate = panelExpanded && session.host.rootView != null && !suppressedSheet.value

    // Keyed on the sheet value, so the occlusion is pushed once per settle: Expanded sends bottom
    // 0.0 and PartiallyExpanded sends 0.45, with force set so the value is sent even if the host
    // thinks it is unchanged.
    LaunchedEffect(sheetState.bottomSheetState.currentValue) {
        session.setCanvasOcclusion(bottom = if (panelExpanded) 0.0 else 0.45, force = true)
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
        // The sheet content receives the same MutableState objects the shell created, so tab and
        // preview changes made inside the sheet recompose the shell.
        BottomSheetScaffold(
            scaffoldState = sheetState,
            sheetPeekHeight = 360.dp,
            sheetShape = shape,
            sheetContainerColor = Theme.canvas,
            sheetContentColor = Theme.ink,
            sheetDragHandle = { BottomSheetDefaults.DragHandle() },
            sheetContent = {
                EditorSheetContent(
                    assembly = assemblyModel, picker = materialModel, session = session,
                    previewing = showSnapshotGate, isExpanded = panelExpanded,
                    previewCollapsed = suppressedSheet, currentPanel = selection,
                    inspector = inspectorModel, logoEditor = artworkModel, openProjectId = openProjectId,
                    camera = viewerModel, presentation = presetModel, make = makeModeModel,
                )
            },
        ) { innerPadding ->
            UnityCanvasView(
                host = session.host,
                keepAlive = !showSnapshotGate,
                modifier = Modifier.fillMaxSize().padding(innerPadding),
            )
        }

        // 分享中心
        session.shareCenter?.takeIf { it.projectId == openProjectId }?.let { presented ->
            val shareSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            // The sheet state is created inside the let block, so it exists only while a matching
            // request is present. A request for a different project is left in session.shareCenter
            // but nothing is shown for it.
            ModalBottomSheet(
                onDismissRequest = { session.shareCenter = null },
                sheetState = shareSheetState,
                containerColor = Theme.canvas,
            ) {
                // The share center gets the same preset and make models the editor panels use, so
                // it sees their current state.
                ShareCenterView(
                    session = session, projectId = presented.projectId,
                    presentation = presetModel, make = makeModeModel,
                    onClose = { session.shareCenter = null },
                )
            }
        }

        // 账号
        if (session.account.showAccount) {
            // The account sheet is not tied to the open project; dismissing it or finishing either
            // view clears the same showAccount flag.
            ModalBottomSheet(
                onDismissRequest = { session.account.showAccount = false },
                containerColor = Theme.canvas,
            ) {
                // The signed-in check decides which view fills the sheet, and it is re-evaluated
                // on recomposition while the sheet is open.
                if (session.account.isSignedIn) {
                    AccountView(session) { session.account.showAccount = false }
                } else {
                    LoginView(session.account) { session.account.showAccount = false }
                }
            }
        }

        // 设计助手
        session.assistant.presentedProject?.takeIf { it == openProjectId }?.let {
            // The assistant is shown only for the open project, and it receives the same preview
            // gate that controls the header preview.
            ModalBottomSheet(
                onDismissRequest = { session.assistant.dismiss() },
                containerColor = Theme.canvas,
            ) {
                AssistantSheet(
                    model = session.assistant,
                    membership = session.membership,
                    host = session.host,
                    showPreview = showSnapshotGate,
                    onClose = { session.assistant.dismiss() },
                )
            }
        }

        // 设计审查
        session.review.presentedProject?.takeIf { it == openProjectId }?.let {
            ModalBottomSheet(
                onDismissRequest = { session.review.dismiss() },
                containerColor = Theme.canvas,
            ) {
                // The revision id is read afresh from the editor state and may be null even though
                // the project id is not.
                ReviewSheet(
                    model = session.review,
                    assistant = session.assistant,
                    membership = session.membership,
                    revisionId = session.editorState?.projectLifecycle?.revisionId,
                    projectId = openProjectId,
                    onClose = { session.review.dismiss() },
                )
            }
        }

        // AI 生图
        session.aiImage.presentedProject?.takeIf { it == openProjectId }?.let { projectId ->
            ModalBottomSheet(
                onDismissRequest = { session.aiImage.dismiss() },
                containerColor = Theme.canvas,
            ) {
                // The project id passed here is the presented one, which the takeIf has already
                // matched to the open project.
                AIImageView(
                    model = session.aiImage,
                    membership = session.membership,
                    projectId = projectId,
                    onClose = { session.aiImage.dismiss() },
                )
            }
        }
    }
}

/**
 * 编辑器底部 sheet 的内容：顶栏、面板 tab 与当前面板。自身不持有状态，面板选择与预览收起
 * 都在传入的 MutableState 里。
 */
@Composable
fun EditorSheetContent(
    session: EngineSession,
    isExpanded: Boolean,
    openProjectId: String,
    previewing: Boolean,
    previewCollapsed: MutableState<Boolean>,
    currentPanel: MutableState<EditorPanel>,
    assembly: AssemblyTreeModel,
    inspector: ShapeInspectorModel,
    logoEditor: LogoEditorModel,
    picker: MaterialPickerModel,
    camera: CameraPanelModel,
    presentation: PresentationPresetModel,
    make: MakeModeModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back action sets the same route as the empty-state button.
                EditorHeader(session = session, onBack = { session.route = AppRoute.PROJECTS })
                // There are three header cases. Previewing shows a 100 dp live preview with a
                // close button. Expanded with a root view but not previewing means the preview was
                // collapsed, so an expand button is shown. Any other case, such as a partially
                // expanded sheet, shows neither.
                if (previewing) {
                    Box(modifier = Modifier.size(100.dp), contentAlignment = Alignment.TopStart) {
                        // Only while this preview is shown does the main canvas run with keepAlive
                        // false, so a single live view of the engine is visible at a time.
                        EnginePreviewView(hostState = session.host, modifier = Modifier.fillMaxSize())
                        IconButton(
                            onClick = { previewCollapsed.value = true },
                            modifier = Modifier.align(Alignment.TopEnd).size(24.dp).testTag("canvas.preview.collapse"),
                        ) { CircleIcon("xmark", 12f) }
                    }
                } else if (isExpanded && session.host.rootView != null) {
                    // Clearing the flag turns the preview gate back on on the next recomposition,
                    // as long as the sheet is still expanded.
                    CircleIconButton(onClick = { previewCollapsed.value = false }, modifier = Modifier.testTag("canvas.preview.expand"), icon = "cube")
                }
            }
            EditorTabBar(
                selection = currentPanel.value,
                onSelect = { panel ->
                    if (panel == EditorPanel.MATERIAL) {
                        // Choosing the Material tab first points the picker at the component
                        // selected in the assembly tree, using componentId when present and
                        // otherwise the node id. With no selection, the picker keeps its previous
                        // component.
                        assembly.state?.selection?.let { sel ->
                            picker.selectComponent(sel.componentId ?: sel.id, sel.name)
                        }
                    }
                    currentPanel.value = panel
                },
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            // A weight with fill set to false lets the panel be as short as its content but never
            // taller than the space left in the sheet column.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false).padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                when (currentPanel.value) {
                    // Channels other than material, shape and artwork are ignored, so the current
                    // panel stays as it is.
                    EditorPanel.COMPONENTS -> AssemblyTreeView(
                        model = assembly,
                        onEdit = { channel, componentId ->
                            // Route the chip's channel to the matching editor panel
                            when (channel) {
                                "material" -> {
                                    // A material edit without a component id still switches to the
                                    // Material panel, and the picker keeps whatever component it
                                    // had before.
                                    if (componentId != null) {
                                        picker.selectComponent(componentId, assembly.state?.selection?.name)
                                    }
                                    currentPanel.value = EditorPanel.MATERIAL
                                }
                                "shape" -> currentPanel.value = EditorPanel.SHAPE
                                "artwork" -> currentPanel.value = EditorPanel.LOGO
                            }
                        },
                        onCommand = { part -> session.assistant.present(openProjectId, focus = DisplayName.zh(part)) },
                    )
                    EditorPanel.MATERIAL -> MaterialPickerView(model = picker)
                    EditorPanel.SHAPE -> ShapeInspectorView(
                        model = inspector,
                        onMakeBagClick = { currentPanel.value = EditorPanel.MAKE },
                    )
                    EditorPanel.LOGO -> LogoEditorView(model = logoEditor)
                    EditorPanel.CAMERA -> CameraPanelView(model = camera)
                    EditorPanel.PRESENTATION -> PresentationPresetView(model = presentation)
                    // Only the Make panel also receives the session's membership.
                    EditorPanel.MAKE -> MakeModeView(model = make, membership = session.membership)
                }
            }
        }
}

/** 圆底小图标，[size] 为图标边长（dp）。 */
@Composable
private fun CircleIcon(name: String, size: Float) {
    // The circle is 8 dp wider than the icon. For example, size 12f gives a 20 dp circle around a
    // 12 dp icon, leaving a 4 dp ring on each side.
    Box(
        Modifier.size((size + 8f).dp).clip(CircleShape).background(Theme.card),
        contentAlignment = Alignment.Center,
    ) { AppIcon(name, Modifier.size(size.dp)) }
}

/** 编辑器面板 tab：图标 + 标题，选中项带卡片底色与阴影 */
@Composable
fun EditorTabBar(
    selection: EditorPanel,
    onSelect: (EditorPanel) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Theme.field)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs follow the enum's declaration order and share the width equally through weight 1f,
        // so adding an entry narrows every tab. Each tab is tagged "panel." plus the entry's id.
        for (panel in EditorPanel.entries) {
            val isSelected = panel == selection
            // The shadow comes before the clip and background, and clickable comes before padding,
            // so the touch target covers the whole rounded tile and not just the inner content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (isSelected) Modifier.shadow(3.dp, RoundedCornerShape(12.dp)) else Modifier,
                    )
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) Theme.card else Color.Transparent)
                    .clickable { onSelect(panel) }
                    .padding(vertical = 7.dp)
                    .testTag("panel.${panel.id}"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    panel.icon, contentDescription = panel.title, modifier = Modifier.size(20.dp),
                    tint = if (isSelected) Theme.accent else Color.Gray,
                )
                // A single line with an 11 sp font keeps every tab the same height when titles
                // differ in length.
                Text(
                    panel.title, fontSize = 11.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (isSelected) Theme.accent else Color.Gray,
                    maxLines = 1,
                )
            }
        }
    }
}

/** 编辑器顶栏——返回/项目菜单/撤销重做/助手/分享 */
@Composable
fun EditorHeader(session: EngineSession, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Both values are null when the editor state is missing. The menu depends on the lifecycle
    // object, while the assistant and share buttons depend on the id.
    val openProjectId = session.editorState?.projectLifecycle?.openProjectId
    val projectLifecycle = session.editorState?.projectLifecycle
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 所有项目
        CircleIconButton(
            icon = "chevron.left", onClick = onBack,
            modifier = Modifier.testTag("project.all"),
        )

        // 项目菜单
        projectLifecycle?.let { ProjectMenu(session, it) }

        Spacer(Modifier.width(4.dp))
        HistoryBar(session)

        // The assistant is opened without a focus here, unlike the part command in the component
        // tree. Sharing stores a request that the shell shows only if its project id is the open
        // one.
        openProjectId?.let {
            // AI 助手
            CircleIconButton(
                icon = "sparkles", onClick = { session.assistant.present(openProjectId) },
                modifier = Modifier.testTag("editor.assistant"),
            )
            // 分享
            CircleIconButton(
                icon = "square.and.arrow.up",
                onClick = { session.shareCenter = ShareCenterRequest(openProjectId) },
                modifier = Modifier.testTag("editor.share"),
            )
        }
    }
}

/** 撤销/重做：历史可用且未在输入形状数值时才可点 */
@Composable
fun HistoryBar(session: EngineSession, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Looks up assembly, then history, in the engine parameters. A missing key at any level gives
    // null, which counts as unavailable.
    val history = session.editorState?.parameters?.get("assembly")?.get("history")
    // Both buttons are disabled while a shape value is being typed. For example, canUndo true with
    // typingShapeValue true still leaves undo disabled.
    val canUndo = history?.get("canUndo")?.boolValue == true && !session.typingShapeValue
    val canRedo = history?.get("canRedo")?.boolValue == true && !session.typingShapeValue
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The undo call runs in a coroutine tied to this composable, so it is cancelled if the
        // history bar leaves composition before it finishes.
        IconButton(
            onClick = { scope.launch { undoHistory(session) } },
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Theme.field)
                .testTag("history.undo"),
            enabled = canUndo,
        ) {
            // The tint follows the same flag as enabled, so a disabled button is drawn light gray.
            Icon(
                Icons.AutoMirrored.Filled.Undo, contentDescription = "撤销",
                modifier = Modifier.size(18.dp),
                tint = if (canUndo) Theme.ink else Color.LightGray,
            )
        }
        // Redo mirrors undo: same size, shape and background, gated by the canRedo flag.
        IconButton(
            onClick = { scope.launch { redoHistory(session) } },
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Theme.field)
                .testTag("history.redo"),
            enabled = canRedo,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.Redo, contentDescription = "重做",
                modifier = Modifier.size(18.dp),
                tint = if (canRedo) Theme.ink else Color.LightGray,
            )
        }
    }
}
