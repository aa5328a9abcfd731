package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.artwork.LogoEditorModel
import xin.dwy520ryj.bagdesign.artwork.LogoEditorView
import xin.dwy520ryj.bagdesign.assembly.AssemblyTreeModel
import xin.dwy520ryj.bagdesign.assembly.AssemblyTreeView
import xin.dwy520ryj.bagdesign.canvas.EnginePreviewView
import xin.dwy520ryj.bagdesign.inspector.ShapeInspectorModel
import xin.dwy520ryj.bagdesign.inspector.ShapeInspectorView
import xin.dwy520ryj.bagdesign.make.MakeModeModel
import xin.dwy520ryj.bagdesign.make.MakeModeView
import xin.dwy520ryj.bagdesign.materials.MaterialPickerModel
import xin.dwy520ryj.bagdesign.materials.MaterialPickerView
import xin.dwy520ryj.bagdesign.presentation.PresentationPresetModel
import xin.dwy520ryj.bagdesign.presentation.PresentationPresetView
import xin.dwy520ryj.bagdesign.viewer.CameraPanelModel
import xin.dwy520ryj.bagdesign.viewer.CameraPanelView

/**
 * Owns no state of its own. The panel choice and preview collapse live in the MutableState values
 * passed in.
 */
private class EditorShellViewContent(
    private val session: EngineSession,
    private val isExpanded: Boolean,
    private val openProjectId: String,
    private val previewing: Boolean,
    private val previewCollapsed: MutableState<Boolean>,
    private val currentPanel: MutableState<EditorPanel>,
    private val assembly: AssemblyTreeModel,
    private val inspector: ShapeInspectorModel,
    private val logoEditor: LogoEditorModel,
    private val picker: MaterialPickerModel,
    private val camera: CameraPanelModel,
    private val presentation: PresentationPresetModel,
    private val make: MakeModeModel,
) {

        @Composable
        fun invoke(context: ColumnScope) {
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
                        // Back only changes the session route. The panel models are left as they
                        // are.
                        EditorHeader(session = session, onBack = { session.route = AppRoute.PROJECTS })
                        // The preview thumbnail and the expand button never show together. When
                        // not expanded, or when the host has no root view yet, neither one shows.
                        if (previewing) {
                            Box(modifier = Modifier.size(100.dp), contentAlignment = Alignment.TopStart) {
                                EnginePreviewView(hostState = session.host, modifier = Modifier.fillMaxSize())
                                // Collapsing only writes previewCollapsed, so the owner of that
                                // state decides when the thumbnail goes away.
                                IconButton(
                                    onClick = { previewCollapsed.value = true },
                                    modifier = Modifier.align(Alignment.TopEnd).size(24.dp).testTag("canvas.preview.collapse"),
                                ) { CircleIcon("close", 12f) }
                            }
                        } else if (isExpanded && session.host.rootView != null) {
                            CircleIconButton(onClick = { previewCollapsed.value = false }, modifier = Modifier.testTag("canvas.preview.expand"), icon = "view_in_ar")
                        }
                    }
                    EditorTabBar(
                        selected = currentPanel.value,
                        onSelect = { panel ->
                            if (panel == EditorPanel.MATERIAL) {
                                // Before switching to the material tab, point the picker at the
                                // component selected in the tree, using its id when there is no
                                // componentId. With no selection the picker keeps whatever
                                // component it had before.
                                assembly.state?.selection?.let { sel ->
                                    picker.selectComponent(sel.componentId ?: sel.id, sel.name)
                                }
                            }
                            currentPanel.value = panel
                        },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                    // The weight with fill = false lets the panel take at most the height left
                    // below the header and tab bar, and shrink to its content when that is
                    // shorter.
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f, fill = false).padding(horizontal = 16.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Only the current panel is composed. Each view reads its own model, so
                        // state that must survive a tab switch lives in the model, not in the
                        // view.
                        when (currentPanel.value) {
                            // Any channel other than material, shape or artwork is ignored and the
                            // panel stays on the component tree.
                            EditorPanel.COMPONENTS -> AssemblyTreeView(
                                model = assembly,
                                onShapePropertiesClick = { channel, componentId ->
                                    // Route the chip's channel to the matching editor panel
                                    when (channel) {
                                        "material" -> {
                                            // A null componentId leaves the picker's target
                                            // unchanged, but the tab still switches to the
                                            // material panel.
                                            if (componentId != null) {
                                                picker.selectComponent(componentId, assembly.state?.selection?.name)
                                            }
                                            currentPanel.value = EditorPanel.MATERIAL
                                        }
                                        "shape" -> currentPanel.value = EditorPanel.SHAPE
                                        "artwork" -> currentPanel.value = EditorPanel.LOGO
                                    }
                                },
                                onProxyMaterialClick = { part -> session.assistant.present(openProjectId, DisplayName.zh(part)) },
                            )
                            EditorPanel.MATERIAL -> MaterialPickerView(model = picker)
                            EditorPanel.SHAPE -> ShapeInspectorView(
                                model = inspector,
                                onMakeBagClick = { currentPanel.value = EditorPanel.MAKE },
                            )
                            EditorPanel.LOGO -> LogoEditorView(model = logoEditor)
                            EditorPanel.CAMERA -> CameraPanelView(model = camera)
                            EditorPanel.PRESENTATION -> PresentationPresetView(model = presentation)
                            EditorPanel.MAKE -> MakeModeView(model = make, membership = session.membership)
                        }
                    }
                }
        }
}
