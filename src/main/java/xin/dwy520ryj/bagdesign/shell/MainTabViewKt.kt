package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ShapeTemplateSummary

// Lays out the favorite and recently used template sections as two-column grids of template cards.
@Composable
fun TemplateShortcutsView(session: EngineSession, shortcuts: TemplateShortcuts, templates: List<ShapeTemplateSummary>) {
    val favorites = shortcuts.favoriteTemplates(templates)
    val recent = shortcuts.recentTemplates(templates)
    // Coroutines launched from card taps are cancelled when this view leaves the composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Theme.pagePadding)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Theme.sectionSpacing),
    ) {
        // The empty state appears only when both lists are empty. Otherwise each empty section is
        // skipped on its own below.
        if (favorites.isEmpty() && recent.isEmpty()) {
            EmptyStateView("star", "\u8fd8\u6ca1\u6709\u6536\u85cf\u6216\u7528\u8fc7\u7684\u6a21\u677f")
        }
        for (section in listOf("\u6536\u85cf" to favorites, "\u6700\u8fd1\u4f7f\u7528" to recent)) {
            // An empty section gets no header.
            if (section.second.isEmpty()) continue
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader(section.first)
                // chunked(2) yields rows of two, with a single card in the last row when the count
                // is odd: 5 templates give rows of 2, 2 and 1.
                for (row in section.second.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        for (summary in row) {
                            // weight(1f) gives each card an equal share of the row. Both sections
                            // use the same tag prefix, so a template in both favorites and recent
                            // gets the same tag twice.
                            val cellModifier = Modifier
                                .weight(1f)
                                .testTag("templates.shortcut.${summary.templateId}")
                            Box(modifier = cellModifier, contentAlignment = Alignment.TopStart) {
                                ShapeTemplateGridCard(
                                    summary = summary,
                                    isFavorite = shortcuts.isFavorite(summary.templateId),
                                    onCustomize = { launchTemplate(scope, session, summary) },
                                    onToggleFavorite = { toggleFavorite(shortcuts, summary) },
                                    tagKey = "templates.shortcut.use.${summary.templateId}",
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
