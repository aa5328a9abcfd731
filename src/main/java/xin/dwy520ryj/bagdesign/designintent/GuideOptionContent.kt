/*
 * Renders one bag-type choice as a single row: a sparkle icon when the choice is recommended, then
 * its title. The selected flag only changes the icon tint.
 */
package xin.dwy520ryj.bagdesign.designintent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import xin.dwy520ryj.bagdesign.shell.AppIcon
import xin.dwy520ryj.bagdesign.shell.Theme

/** 推荐项前缀 sparkle 图标 + 文本,单行超出省略。 */
@Composable
fun GuideOptionContent(recommended: Boolean, selected: Boolean, choice: BagTypeChoice) {
    // Items sit 4dp apart and are centered vertically so the 13dp icon lines up with the 14sp
    // title.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (recommended) {
            // Only recommended choices get the icon, tinted white when selected and Theme.ink
            // otherwise.
            AppIcon(
                "sparkle",
                modifier = Modifier.size(13.dp),
                color = if (selected) Color.White else Theme.ink,
            )
        }
        // The title is held to one line and cut with an ellipsis when too long, so a long title
        // never wraps the row.
        Text(
            text = choice.title,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
