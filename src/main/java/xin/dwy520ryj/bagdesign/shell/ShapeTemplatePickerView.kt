/*
 * Shows a full-screen chooser for shape templates: a header row with a close button and a title,
 * above a scrolling list that lays the templates out two per row. The picker only adds the header
 * and passes its templates, label, loaded flag and pick callback on to the list. Each card reads
 * and toggles its favourite mark on the shared TemplateShortcuts, keyed by templateId. Tapping a
 * card's action hands that card's summary to onPick.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.bridge.loopback.ShapeTemplateSummary

/** Full-screen picker for choosing a shape template: a header bar with a close button above
 * the two-column [ShapeTemplateList]. */
@Composable
fun ShapeTemplatePickerView(
    templates: List<ShapeTemplateSummary>,
    shortcuts: TemplateShortcuts,
    actionLabel: String = "使用模板",
    loaded: Boolean = true,
    onPick: (ShapeTemplateSummary) -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Theme.canvas)) {
        // The header uses fixed padding, while the list below uses Theme.pagePadding.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CompactButton("关闭", onClose, Modifier.testTag("shapeTemplates.close"), false)
            Spacer(Modifier.weight(1f))
            Text("选择包型", color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // The two equal-weight spacers split the leftover width evenly, so the title sits
            // midway between the close button and this 1dp spacer.
            Spacer(Modifier.size(1.dp))
        }
        ShapeTemplateList(
            templates = templates,
            shortcuts = shortcuts,
            actionLabel = actionLabel,
            loaded = loaded,
            onPick = onPick,
        )
    }
}

/**
 * Chooses between a loading message, an empty message and the card grid, all inside one vertically
 * scrolling column.
 */
@Composable
fun ShapeTemplateList(
    templates: List<ShapeTemplateSummary>,
    shortcuts: TemplateShortcuts,
    actionLabel: String = "使用模板",
    loaded: Boolean = true,
    onPick: (ShapeTemplateSummary) -> Unit,
) {
    // A plain Column with verticalScroll composes every row at once, so all templates are laid out
    // up front.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = Theme.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Loading shows only while the list is empty and loading is unfinished. If templates are
        // present, the grid shows even when loaded is false.
        if (templates.isEmpty() && !loaded) {
            LoadingStateView("正在读取包型")
        } else if (templates.isEmpty()) {
            // Reached when loaded is true and no templates arrived.
            EmptyStateView(icon = "square.stack.3d.up", title = "还没有可用的包型")
        } else {
            // Two-column grid of template cards; each card can be picked or favourited.
            for (row in templates.chunked(2)) {
                // For example, 5 templates chunk into rows of 2, 2 and 1.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (card in row) {
                        // Equal weights give each card half the row. The tag embeds templateId, so
                        // two cards with the same id would share a tag.
                        Box(
                            Modifier.weight(1f).testTag("shapeTemplates.${card.templateId}"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Both lambdas capture this card, so picking or favouriting acts on
                            // this card's own template.
                            ShapeTemplateGridCard(
                                summary = card,
                                isFavorite = shortcuts.isFavorite(card.templateId),
                                onActivate = { onPick(card) },
                                onToggleFavorite = { shortcuts.toggleFavorite(card.templateId) },
                                actionLabel = actionLabel,
                                actionTag = "shapeTemplates.pick.${card.templateId}",
                            )
                        }
                    }
                    // A lone trailing card keeps half width instead of stretching full-row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
