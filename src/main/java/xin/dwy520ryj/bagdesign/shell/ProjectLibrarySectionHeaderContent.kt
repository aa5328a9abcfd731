package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.bridge.loopback.ProjectLifecycleProject

// Section header trailing content: project count with the current sort, plus a menu to change the sort.
@Composable
internal fun RowScope.ProjectLibrarySectionHeaderContent(
    projects: List<ProjectLifecycleProject>,
    sortState: MutableState<ProjectLibrarySort>
) {
    // With no projects the header shows neither count nor sort control; the menu state below is
    // created fresh whenever the list becomes non-empty again.
    if (projects.isEmpty()) {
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
