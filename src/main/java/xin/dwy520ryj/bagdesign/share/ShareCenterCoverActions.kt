/*
 * Fills a row slot for the project's cover image. When a cover file exists, it shows a share
 * button that hands the file to shareFile as an image type. Otherwise it shows a status badge.
 */
package xin.dwy520ryj.bagdesign.share

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.io.File
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.StatusBadge

@Composable
internal fun RowScope.ShareCenterCoverActions(
    coverFile: File?,
    context: Context,
) {
    // A null file means no cover exists yet, so there is nothing to share.
    if (coverFile != null) {
        CompactButton(
            "分享",
            onClick = { shareFile(context, coverFile, "image/*", "分享封面图") },
            modifier = Modifier.testTag("shareCenter.cover"),
            primary = false,
        )
    } else {
        StatusBadge("未生成")
    }
}
