/*
 * Picks one of three control sets for the row. Entitlement is checked first, so non-entitled users
 * see only the upgrade button even when a make model could render. Entitled users with a
 * renderable make model get export and share controls driven by MakeModeModel state. All other
 * cases fall back to a button that opens the project through the engine session.
 */
package xin.dwy520ryj.bagdesign.share

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.make.MakeModeModel
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.Theme

/**
 * Action panel for a package. Non-members get an inline upgrade entry.
 * Members may export/re-export the package; once a file exists, the saved
 * file can be shared directly.
 */
@Composable
internal fun RowScope.ShareActionCardContent(
    entitled: Boolean,
    make: MakeModeModel?,
    canRender: Boolean,
    context: Context,
    session: EngineSession,
    projectId: String,
    isReady: Boolean,
    showingMembership: MutableState<Boolean>,
) = if (!entitled) {
    // Only sets the flag; the caller owns showingMembership and decides what to show when it turns
    // true.
    CompactButton("升级", { showingMembership.value = true }, primary = true, modifier = Modifier.testTag("shareCenter.package.upgrade"))
} else if (make != null && canRender) {
    // While an export runs, a 16dp spinner replaces both buttons, so no second export can be
    // started here.
    if (make.exporting) CircularProgressIndicator(Modifier.size(16.dp), color = Theme.accent)
    else {
        // A null anywhere along this chain means no saved package file, which selects the
        // first-export labels below.
        val existing = make.state?.home?.makePackage?.filePath
        // The share button appears only when a saved path exists, and it sends that file as a zip.
        if (existing != null) CompactButton("分享", { shareFile(context, File(existing), "application/zip", "分享制作包") }, primary = false, modifier = Modifier.testTag("shareCenter.package.share"))
        // The button is primary only before the first export, and make.allows decides whether it
        // is enabled.
        CompactButton(
            text = if (existing == null) "导出" else "重新导出",
            primary = existing == null,
            enabled = make.allows("make.exportPackage"),
            onClick = { make.exportPackage() },
            modifier = Modifier.testTag("shareCenter.package.export"),
        )
    }
} else {
    // Reached when make is null or canRender is false; the button stays disabled until isReady is
    // true.
    CompactButton("去生成", { session.openForSharing(projectId) }, primary = false, enabled = isReady, modifier = Modifier.testTag("shareCenter.package.open"))
}
