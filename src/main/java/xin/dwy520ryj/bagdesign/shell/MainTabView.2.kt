package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.bridge.loopback.ShapeTemplateSummary
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.community.CommunityLibraryView
import xin.dwy520ryj.bagdesign.library.AssetKind
import xin.dwy520ryj.bagdesign.library.PersonalLogoLibraryView
import xin.dwy520ryj.bagdesign.library.PersonalPartLibraryView
import xin.dwy520ryj.bagdesign.membership.PaywallView

/**
 * Shows the template centre screen: the section picker, the shortcut, library and
 * official or community content for the chosen section, and the paywall when it is open.
 */
@Composable
fun TemplateCenterView(session: EngineSession) {
    val lifecycle = session.editorState?.projectLifecycle
    val templates = lifecycle?.templates.orEmpty()
    // The BAG kind under MINE lists only non-official templates. Official ones are reached through
    // the OFFICIAL section.
    val myTemplates = templates.filterNot { it.isOfficial }
    val shortcuts = session.templateShortcuts
    // Shortcut entries are resolved against the current template list. Without editor state that
    // list is empty, so the shortcuts section is hidden.
    val hasShortcutEntries = shortcuts.favoriteTemplates(templates).isNotEmpty() ||
        shortcuts.recentTemplates(templates).isNotEmpty()

    // Every section is listed except SHORTCUTS, which appears only when there is at least one
    // favourite or recent entry.
    val availableSections = TemplateCenterSection.values()
        .filter { it != TemplateCenterSection.SHORTCUTS || hasShortcutEntries }
    var selected by remember { mutableStateOf<TemplateCenterSection?>(null) }
    // A remembered choice is dropped while its section is hidden, e.g. shortcuts after the last
    // favourite and recent entry go away. It returns if the section comes back. With no valid
    // choice, shortcuts open first when they have entries, otherwise MINE.
    val current = selected?.takeIf { it in availableSections }
        ?: if (hasShortcutEntries) TemplateCenterSection.SHORTCUTS else TemplateCenterSection.MINE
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
                        label = { Text(section.label()) },
                    )
                }
            }
            // The kind chips apply only to MINE. The chosen kind stays remembered while other
            // sections are shown.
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
                // Shortcut cards use the full template list, including official templates.
                TemplateCenterSection.SHORTCUTS ->
                    TemplateShortcutsView(session, shortcuts, templates)
                TemplateCenterSection.MINE -> when (assetKind) {
                    AssetKind.BAG -> PersonalTemplateLibraryView(session, myTemplates)
                    AssetKind.PART -> PersonalPartLibraryView(session)
                    AssetKind.LOGO -> PersonalLogoLibraryView(session)
                }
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
    // onDismiss.
    if (showPaywall) {
        PaywallView(model = session.membership, onClose = { showPaywall = false })
    }
}

@Composable
fun TemplateShortcutsView(
    session: EngineSession,
    shortcuts: TemplateShortcuts,
    templates: List<ShapeTemplateSummary>,
) {
    // These are the same lists the center checked to decide whether this section is shown.
    val favorites = shortcuts.favoriteTemplates(templates)
    val recents = shortcuts.recentTemplates(templates)
    LazyColumn(
        contentPadding = PaddingValues(
            horizontal = Theme.pagePadding,
            vertical = Theme.pagePadding,
        ),
        verticalArrangement = Arrangement.spacedBy(Theme.gap),
        modifier = Modifier.testTag("templates.shortcuts")
            .fillMaxSize()
            .background(Theme.canvas),
    ) {
        // A group header is emitted only when its group has entries, so an empty group leaves no
        // heading.
        if (favorites.isNotEmpty()) {
            item { ToolPanel("收藏模板") }
            items(favorites, key = { it.templateId }) { item ->
                TemplateShortcutCard(session, item)
            }
        }
        if (recents.isNotEmpty()) {
            item { ToolPanel("最近使用") }
            items(recents, key = { it.templateId }) { item ->
                TemplateShortcutCard(session, item)
            }
        }
    }
}

@Composable
private fun TemplateShortcutCard(session: EngineSession, item: ShapeTemplateSummary) {
    ToolCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    // Descendants are merged so the card is read as one node. The name is followed
                    // directly by the traits text with no separator.
                    this.contentDescription = "${item.name}${item.mainTemplateTraitsText()}"
                },
        ) {
            ToolCardHeader(
                title = item.name,
                subtitle = item.mainTemplateTraitsText(),
                actions = {
                    MainTemplateUseButton(session, item)
                },
            )
        }
    }
}

@Composable
private fun MainTemplateUseButton(session: EngineSession, item: ShapeTemplateSummary) {
    val scope = rememberCoroutineScope()
    PrimaryIconButton(
        imageVector = Icons.Outlined.AddCircle,
        contentDescription = "使用模板",
        tileSize = 44.dp,
        iconSize = 22.dp,
        // useTemplate opens the editor on the new project once the engine has created it.
        onClick = { scope.launch { session.useTemplate(item.templateId, item.name) } },
        modifier = Modifier.testTag("templates.render.${item.templateId}.use"),
    )
}
