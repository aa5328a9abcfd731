/*
 * Shows the user's own parts and Logos as two-column card grids, each screen opened by a
 * cloud-sync row. Each card keeps its own menu state and hands menu choices up to its screen
 * through callbacks. The screen turns those choices into nullable state: an item being edited or
 * published, a pending dialog, or a creation flag. Overlays such as editors, the publish view and
 * dialogs are composed after the grid whenever that state is set, and their close handlers reset
 * it. Library calls that throw are caught, and their message replaces the library's own
 * `lastError` in the red error line.
 */
package xin.dwy520ryj.bagdesign.library

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DecimalFormat
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assembly.PartEditorView
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.assembly.PartVariant
import xin.dwy520ryj.bagdesign.assembly.PersonalPart
import xin.dwy520ryj.bagdesign.community.CommunityLibraryPublishView
import xin.dwy520ryj.bagdesign.shell.AppDialog
import xin.dwy520ryj.bagdesign.shell.AppDialogAction
import xin.dwy520ryj.bagdesign.shell.AppDialogHost
import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.StatusBadge
import xin.dwy520ryj.bagdesign.shell.Theme
import xin.dwy520ryj.bagdesign.shell.panelCard

/**
 * Divides by 1024 until the amount drops below 1024 or the unit reaches TB. For example, 1536
 * gives "1.5 KB", 2048 gives "2 KB" because "#.#" drops a trailing zero, and 157286400 gives "150
 * MB". Values under 1024, including negative ones, are printed as raw bytes.
 */
private fun bytes(value: Long): String {
    if (value < 1024) return "$value B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var amount = value.toDouble() / 1024.0
    var unit = 0
    // The `unit < lastIndex` bound stops at TB, so amounts beyond 1024 TB stay in TB as a larger
    // number instead of indexing past the array.
    while (amount >= 1024.0 && unit < units.lastIndex) {
        amount /= 1024.0
        unit++
    }
    // From 100 upward the decimal is dropped, so the number has no more than three integer digits
    // plus the unit. Smaller amounts keep one optional decimal.
    val format = if (amount >= 100.0) DecimalFormat("#") else DecimalFormat("#.#")
    return "${format.format(amount)} ${units[unit]}"
}

/**
 * Shared by both library screens. The switch shows `session.library.enabled` and never holds its
 * own state. Any change goes through the callback below, so a refused or unconfirmed "on" leaves
 * the switch where it was.
 */
@Composable
fun LibrarySyncRow(session: EngineSession) {
    var confirmation by remember { mutableStateOf<AppDialog?>(null) }
    Column(Modifier.panelCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("云同步", Modifier.weight(1f), color = Theme.ink, fontSize = 15.sp)
            Switch(
                session.library.enabled,
                {
                    // Turning sync off takes effect at once. Turning it on needs a signed-in
                    // account; otherwise the account sheet opens and sync stays off. When signed
                    // in, sync is enabled only from the confirm dialog's prominent action, because
                    // uploads use cloud quota.
                    if (!it) {
                        session.library.setEnabled(false)
                    } else if (!session.account.isSignedIn) {
                        session.account.showAccount = true
                    } else {
                        confirmation = AppDialog(
                            "开启云同步？",
                            "部件和 Logo 会上传到云端，占用云空间额度。",
                            actions = listOf(
                                AppDialogAction("取消"),
                                AppDialogAction("开启", prominent = true) { session.library.setEnabled(true) }
                            )
                        )
                    }
                },
                Modifier.testTag("library.syncToggle"),
                colors = SwitchDefaults.colors(checkedTrackColor = Theme.accent)
            )
        }
        // Usage and the syncing label show only while sync is enabled. Library-specific usage is
        // preferred, with the general sync usage as fallback. If both are null, no usage line
        // appears.
        if (session.library.enabled) {
            (session.library.usage ?: session.sync.usage)?.let {
                Text("已用 ${bytes(it.usedBytes)} / ${bytes(it.quotaBytes)}", color = Theme.ink.copy(alpha = 0.55f), fontSize = 14.sp)
            }
            if (session.library.syncing) Text("正在同步", color = Theme.ink.copy(alpha = 0.55f), fontSize = 14.sp)
        }
        // This error is shown whether or not sync is enabled, so a failure from turning sync off
        // is still visible.
        session.library.lastError?.let { Text(it, color = Theme.danger, fontSize = 14.sp) }
    }
    // The host's dismiss callback clears `confirmation`, which stops the dialog from being
    // composed again.
    AppDialogHost(confirmation) { confirmation = null }
}

/**
 * Lists the user's parts from the shared `PartLibrary`. Each card's menu sets one of `editing`,
 * `published` or `pendingDelete`, and the matching overlay below reads it. Duplicate is handled
 * inline with no overlay.
 */
@Composable
fun PersonalPartLibraryView(session: EngineSession) {
    val library = PartLibrary.shared
    var editing by remember { mutableStateOf<PersonalPart?>(null) }
    var creating by remember { mutableStateOf(false) }
    var published by remember { mutableStateOf<PersonalPart?>(null) }
    var pendingDelete by remember { mutableStateOf<AppDialog?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on `Unit`, so a sync starts once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { session.library.syncNow() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Theme.pagePadding, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        LibrarySyncRow(session)
        (error ?: library.lastError)?.let { Text(it, color = Theme.danger, fontSize = 14.sp) }
        if (library.personal.isEmpty()) {
            EmptyStateView("puzzlepiece.extension", "还没有自己的部件", actionTitle = "自定义部件", onAction = { creating = true })
        } else {
            // Pairs the parts into rows. Five parts give three rows, and the last holds one card.
            library.personal.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    pair.forEach { part ->
                        PartCard(
                            part, library,
                            { editing = part },
                            {
                                try {
                                    // Duplicates the part by saving a copy of its variant under
                                    // "official.copy" with a title from `LogoLibrary.copyName`,
                                    // together with the original reference bytes. Failures go to
                                    // `error` instead of crashing the composition.
                                    library.save(part.variant.copy("official.copy", LogoLibrary.copyName(part.variant.title)), part.referenceBytes())
                                } catch (e: Exception) {
                                    error = e.message
                                }
                            },
                            { published = part },
                            {
                                // Deleting needs confirmation. The destructive action deletes by
                                // variant key, and a failure is shown through `error`.
                                pendingDelete = AppDialog(
                                    "删除部件「${part.variant.title}」？",
                                    actions = listOf(
                                        AppDialogAction("取消"),
                                        AppDialogAction("删除", destructive = true) {
                                            try {
                                                library.delete(part.variant.key)
                                            } catch (e: Exception) {
                                                error = e.message
                                            }
                                        }
                                    )
                                )
                            },
                            Modifier.weight(1f)
                        )
                    }
                    // A half-empty row gets a weighted spacer, so a lone card keeps half the width
                    // instead of stretching across the row.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
    // The editor gets the part's current variant and reference bytes. `editing` is cleared after
    // the save attempt whether it succeeded or failed, so the editor closes and any error appears
    // on the list.
    editing?.let { part ->
        PartEditorView(part.variant, part.referenceBytes(), session.environment, onSave = { variant, png ->
            try {
                library.save(variant, png)
            } catch (e: Exception) {
                error = e.message
            }
            editing = null
        }, onClose = { editing = null })
    }
    // Opens the part studio from the empty-state action. Its close callback resets the flag.
    if (creating) PartStudioView(session.environment) { creating = false }
    // Publishes the part to the community under its variant key as the asset id.
    published?.let { part ->
        CommunityLibraryPublishView(session, session.community, AssetKind.PART, part.variant.key, onClose = { published = null })
    }
    AppDialogHost(pendingDelete) { pendingDelete = null }
}

/**
 * Looks up the first official variant in the same part family to get its title, falling back to
 * the raw family string when none matches. The final label is formatted by
 * `PartStudioView.familyTitle`.
 */
private fun familyTitle(variant: PartVariant): String {
    val family = variant.part
    val title = PartLibrary.shared.official.firstOrNull { it.part == family }?.title ?: family
    return PartStudioView.familyTitle(family, title)
}

/**
 * Each card owns its menu-open flag. Every menu item closes the menu before calling the parent
 * callback, so the menu is gone before any overlay opens.
 */
@Composable
private fun PartCard(part: PersonalPart, library: PartLibrary, onEdit: () -> Unit, onDuplicate: () -> Unit, onPublish: () -> Unit, onDelete: () -> Unit, modifier: Modifier = Modifier) {
    var menu by remember { mutableStateOf(false) }
    Column(
        modifier.clip(RoundedCornerShape(Theme.cardRadius)).background(Theme.card).padding(12.dp).testTag("templates.mine.parts.${part.variant.key}"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The preview's height is kept between 90 and 110 dp, and `Fit` keeps the whole image
        // visible without distortion.
        Image(
            library.image(part.variant).asImageBitmap(),
            part.variant.title,
            Modifier.fillMaxWidth().heightIn(min = 90.dp, max = 110.dp),
            contentScale = ContentScale.Fit
        )
        Text(part.variant.title, color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge shows the part's family title resolved from the official library.
            StatusBadge(familyTitle(part.variant))
            Spacer(Modifier.weight(1f))
            Box {
                Box(Modifier.size(30.dp).clickable { menu = true }, Alignment.Center) {
                    AppIcon("ellipsis", color = Theme.ink.copy(alpha = 0.55f), modifier = Modifier.size(16.dp))
                }
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text("编辑") }, { menu = false; onEdit() })
                    DropdownMenuItem({ Text("复制") }, { menu = false; onDuplicate() })
                    DropdownMenuItem({ Text("发布到社区") }, { menu = false; onPublish() })
                    DropdownMenuItem({ Text("删除") }, { menu = false; onDelete() })
                }
            }
        }
    }
}

/**
 * Same layout as the part screen, backed by a `LogoLibrary` obtained from the context. The library
 * is remembered, so one instance is used for the life of this composition.
 */
@Composable
fun PersonalLogoLibraryView(session: EngineSession) {
    val context = LocalContext.current
    // `remember` without keys means a different context later would not produce a new library
    // here.
    val library = remember { LogoLibrary.shared(context) }
    var editing by remember { mutableStateOf<LogoAsset?>(null) }
    var creating by remember { mutableStateOf(false) }
    var published by remember { mutableStateOf<LogoAsset?>(null) }
    var renaming by remember { mutableStateOf<LogoAsset?>(null) }
    // `renameText` holds the typed name between recompositions. The dialog's save action reads it
    // when clicked, not when the dialog was built.
    var renameText by remember { mutableStateOf("") }
    var dialog by remember { mutableStateOf<AppDialog?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { session.library.syncNow() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Theme.pagePadding, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        LibrarySyncRow(session)
        (error ?: library.lastError)?.let { Text(it, color = Theme.danger, fontSize = 14.sp) }
        if (library.logos.isEmpty()) {
            EmptyStateView("seal", "还没有自己的 Logo", actionTitle = "自定义 Logo", onAction = { creating = true })
        } else {
            library.logos.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    pair.forEach { asset ->
                        LogoCard(
                            asset, library,
                            onEdit = { editing = asset },
                            onRename = {
                                renaming = asset
                                renameText = asset.name
                                dialog = AppDialog(
                                    "重命名 Logo",
                                    field = AppDialog.Field("例如：小鱼工作室圆章", mutableStateOf(renameText)) { renameText = it },
                                    actions = listOf(AppDialogAction("取消"), AppDialogAction("保存", prominent = true) {
                                        // The save action renames whichever Logo `renaming` points
                                        // to at click time, using the latest `renameText`.
                                        renaming?.let { target ->
                                            try {
                                                library.rename(target.id, renameText)
                                            } catch (e: Exception) {
                                                error = e.message
                                            }
                                        }
                                    })
                                )
                            },
                            onDuplicate = {
                                try {
                                    // Duplicating needs no confirmation. A failure message goes to
                                    // `error`.
                                    library.duplicate(asset.id)
                                } catch (e: Exception) {
                                    error = e.message
                                }
                            },
                            onPublish = { published = asset },
                            onDelete = {
                                dialog = AppDialog(
                                    "删除 Logo「${asset.name}」？",
                                    actions = listOf(
                                        AppDialogAction("取消"),
                                        AppDialogAction("删除", destructive = true) {
                                            try {
                                                // The delete dialog uses the same `dialog` slot as
                                                // rename, so only one of the two can be open at a
                                                // time.
                                                library.delete(asset.id)
                                            } catch (e: Exception) {
                                                error = e.message
                                            }
                                        }
                                    )
                                )
                            },
                            Modifier.weight(1f)
                        )
                    }
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
    // With an asset the studio edits that Logo; without one it creates a new Logo. Each close
    // callback resets only its own state.
    editing?.let { LogoStudioView(it) { editing = null } }
    if (creating) LogoStudioView { creating = false }
    published?.let { asset ->
        CommunityLibraryPublishView(session, session.community, AssetKind.LOGO, asset.id, onClose = { published = null })
    }
    AppDialogHost(dialog) { dialog = null }
}

/**
 * Like `PartCard`, with an extra rename item and a badge for community-sourced Logos.
 */
@Composable
private fun LogoCard(asset: LogoAsset, library: LogoLibrary, onEdit: () -> Unit, onRename: () -> Unit, onDuplicate: () -> Unit, onPublish: () -> Unit, onDelete: () -> Unit, modifier: Modifier = Modifier) {
    var menu by remember { mutableStateOf(false) }
    Column(modifier.clip(RoundedCornerShape(Theme.cardRadius)).background(Theme.card).padding(12.dp).testTag("templates.mine.logos.${asset.id}"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The rounded clip also trims checkerboard cells that run past the box edge.
        Box(Modifier.fillMaxWidth().heightIn(min = 90.dp, max = 110.dp).clip(RoundedCornerShape(10.dp)), contentAlignment = Alignment.TopStart) {
            // The checkerboard is drawn first, so transparent areas of the Logo show the pattern
            // behind them.
            CheckerboardView(9.dp)
            // The image is nullable here. When it is null, the card shows only the checkerboard.
            library.image(asset)?.let {
                Image(it.asImageBitmap(), asset.name, Modifier.fillMaxSize().padding(10.dp), contentScale = ContentScale.Fit)
            }
        }
        Text(asset.name, color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only an `origin` exactly equal to "community" shows the badge.
            if (asset.origin == "community") StatusBadge("来自社区")
            Spacer(Modifier.weight(1f))
            Box {
                Box(Modifier.size(30.dp).clickable { menu = true }, Alignment.Center) {
                    AppIcon("ellipsis", color = Theme.ink.copy(alpha = 0.55f), modifier = Modifier.size(16.dp))
                }
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text("编辑") }, { menu = false; onEdit() })
                    DropdownMenuItem({ Text("重命名") }, { menu = false; onRename() })
                    DropdownMenuItem({ Text("复制") }, { menu = false; onDuplicate() })
                    DropdownMenuItem({ Text("发布到社区") }, { menu = false; onPublish() })
                    DropdownMenuItem({ Text("删除") }, { menu = false; onDelete() })
                }
            }
        }
    }
}

/**
 * Fills its bounds with faint squares in every other cell. The start column alternates by row to
 * form the checker pattern.
 */
@Composable
fun CheckerboardView(cell: Dp) {
    Canvas(Modifier.fillMaxSize()) {
        // For example, a 9 dp cell at density 2 gives an 18 px step. Row 0 draws at x = 0, 36,
        // 72…, row 1 at x = 18, 54…, and rows move down 18 px each.
        val step = cell.toPx()
        var y = 0f
        var row = 0
        while (y < size.height) {
            // Odd rows start one cell to the right, which offsets the pattern.
            var x = if (row % 2 == 0) 0f else step
            while (x < size.width) {
                drawRect(Color.Black.copy(alpha = 0.06f), Offset(x, y), Size(step, step))
                // Advancing by two cells leaves the gap in between undrawn, showing the
                // background.
                x += step * 2
            }
            // The last row and column can extend past the canvas. The caller's clip decides
            // whether that overflow is visible.
            y += step
            row++
        }
    }
}
