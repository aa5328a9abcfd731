/*
 * Renders the body of a part library screen in Compose: a two-segment official/personal toggle, an
 * optional error line, an empty-state placeholder and a two-column grid of part cards.
 * PartLibraryViewBody reads and writes MutableState objects that the caller owns. The toggle
 * writes personalOnly, the choose button reports a part through onChoose and then calls onClose,
 * and the edit button hands the part over by setting editing.
 */
package xin.dwy520ryj.bagdesign.assembly

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.Theme

/**
 * Holds no state of its own. Every MutableState comes from the caller, so the caller sees any
 * write made here. A null onChoose hides the choose button, and a null availableParts places no
 * restriction on which parts can be chosen.
 */
internal class PartLibraryViewBody(
    private val library: PartLibrary,
    private val entries: List<PartVariant>,
    private val personalOnly: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onChoose: ((PartVariant) -> Unit)?,
    private val availableParts: Set<String>?,
    private val onClose: () -> Unit,
    private val editing: MutableState<PartVariant?>
) {
    /**
     * Emits its children with no wrapping layout, so how they stack depends on the caller's parent
     * layout. A local error takes precedence over library.lastError, and if both are null no error
     * text is shown.
     */
    @Composable
    fun Content() {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // The segment row and the grid share one personalOnly flag, so tapping a segment
            // recomposes every card's edit label.
            PartLibraryViewPersonalContent(personalOnly)
        }
        (error.value ?: library.lastError)?.let { msg ->
            Text(msg, fontSize = 14.sp, color = Theme.danger)
        }
        // With no entries the loop below draws nothing, so the placeholder is the only content.
        if (entries.isEmpty()) EmptyStateView("square.stack.3d.up", "还没有部件")
        // Two cards per row
        entries.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { p ->
                    Column(
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                            .background(Theme.card).padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Scales the bitmap to fit within a height of 100 dp, keeping its aspect
                        // ratio.
                        Image(
                            bitmap = library.image(p).asImageBitmap(),
                            contentDescription = p.title,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.height(100.dp)
                        )
                        Text(p.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            color = Theme.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            onChoose?.let {
                                // Example: if availableParts is {"strap"} and p.recipePart is
                                // "flap", the part counts as a mismatch and its button reads 不适用
                                // and is disabled. If availableParts is null, every part can be
                                // chosen.
                                val mismatch = availableParts != null && p.recipePart !in availableParts
                                val label = if (mismatch) "不适用" else "选择"
                                // Keying remember on onChoose, p and onClose rebuilds the click
                                // lambda whenever any of them changes. The lambda calls onChoose
                                // before onClose.
                                CompactButton(label, enabled = !mismatch,
                                    onClick = remember(onChoose, p, onClose) { { onChoose(p); onClose() } })
                            }
                            // Both labels set editing to the same part. Only the label text
                            // depends on personalOnly.
                            CompactButton(if (personalOnly.value) "编辑" else "制作 DIY",
                                primary = false,
                                onClick = remember(p) { { editing.value = p } })
                        }
                    }
                }
                // Keep a lone last card at half width
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** 官方 / 我的 两段切换：选「我的」时只列出个人部件。 */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.PartLibraryViewPersonalContent(personalOnly: MutableState<Boolean>) {
    // Each segment's selected state is the opposite of the other's, so exactly one segment is
    // selected. The index and count values give the first and last segments their outer rounded
    // corners.
    SegmentedButton(
        selected = !personalOnly.value,
        onClick = { personalOnly.value = false },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)
    ) { Text("官方") }
    SegmentedButton(
        selected = personalOnly.value,
        onClick = { personalOnly.value = true },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)
    ) { Text("我的") }
}
