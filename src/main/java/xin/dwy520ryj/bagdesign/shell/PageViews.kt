/*
 * Shared pieces for the shell's pages: a scrolling page column, a glyph on a tinted tile, a bare
 * glyph and a one-line search field. The search field keeps no state of its own. It writes every
 * keystroke into the caller's MutableState, and the clear button writes an empty string into it.
 * The placeholder and the clear button are both worked out from that value on each recomposition,
 * so they always match what was typed.
 */
package xin.dwy520ryj.bagdesign.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A main tab's scrolling page on the canvas colour; children are [spacing] apart. */
@Composable
fun AppPage(spacing: Dp, content: @Composable ColumnScope.() -> Unit) {
    // Background comes before verticalScroll so the canvas colour fills the whole viewport, not
    // just the content. Padding comes after it, so the 12 dp top and bottom margins scroll with
    // the content instead of staying fixed.
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.canvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Theme.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** A row's leading glyph on a tinted rounded tile, like the icons of [ListRow]. */
@Composable
fun RowIcon(symbol: String, color: Color = Theme.accent) {
    // The 36 dp tile around a 20 dp glyph leaves 8 dp on each side. The tile is the glyph's own
    // colour at 12% alpha, so the two always match when a caller passes another colour.
    Box(
        Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(symbol, Modifier.size(20.dp), color)
    }
}

/** A bare [AppIcons] glyph [size] dp square in the surrounding content colour (a tab bar's selected tint, say). */
@Composable
fun SymbolIcon(name: String, size: Int) {
    // Passing no tint lets Icon use the ambient content colour. With a null contentDescription,
    // accessibility services skip the glyph.
    Icon(AppIcons.of(name), contentDescription = null, modifier = Modifier.size(size.dp))
}

/** A one-line search box bound to [text]; the cross clears it. */
@Composable
fun SearchField(placeholder: String, text: MutableState<String>, modifier: Modifier = Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Theme.controlRadius))
            .background(Theme.field)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon("magnifyingglass", Modifier.size(16.dp), Theme.ink.copy(alpha = 0.45f))
        // Weight(1f) gives the text area whatever the icons leave. When the clear button appears,
        // the field narrows by its 20 dp plus spacing.
        Box(Modifier.weight(1f)) {
            // The placeholder and the text field share one Box, so the placeholder is drawn
            // underneath the empty field rather than beside it. It disappears as soon as one
            // character is typed.
            if (text.value.isEmpty()) Text(placeholder, color = Theme.ink.copy(alpha = 0.4f), fontSize = 15.sp, maxLines = 1)
            // BasicTextField draws no background or border of its own, so the Row's rounded field
            // colour is what the user sees as the box.
            BasicTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(color = Theme.ink, fontSize = 15.sp),
            )
        }
        // The cross exists only while there is text. Tapping it empties the state, which removes
        // the cross again and brings the placeholder back in the same recomposition.
        if (text.value.isNotEmpty()) {
            Box(Modifier.size(20.dp).clickable { text.value = "" }, contentAlignment = Alignment.Center) {
                AppIcon("xmark.circle.fill", Modifier.size(16.dp), Theme.ink.copy(alpha = 0.35f))
            }
        }
    }
}
