/*
 * Shows a full-screen gallery of part families from the shared part library, two cards per row,
 * and opens an editor when a card is tapped. The selected variant and a local error message live
 * in remembered Compose state. Tapping a card sets the selection, which makes the editor
 * composable appear after the gallery column. Saving from the editor passes the variant and data
 * to the library and closes the studio on success, or stores the exception message so the gallery
 * shows it above the cards.
 */
package xin.dwy520ryj.bagdesign.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import xin.dwy520ryj.bagdesign.assembly.PartEditorView
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.assembly.PartVariant
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.Theme

object PartStudioView {
    @Composable
    operator fun invoke(environment: AppEnvironment = AppEnvironment.current, onClose: () -> Unit = {}) {
        val library = PartLibrary.shared
        // A null value shows only the gallery, and a non-null variant also composes the editor for
        // it.
        val selected = remember { mutableStateOf<PartVariant?>(null) }
        // Only a failed save sets this value, and it takes priority over the library's own last
        // error when the gallery shows a message.
        val error = remember { mutableStateOf<String?>(null) }
        // One entry per part family, keeping the first official variant of each
        val families = remember { library.official.distinctBy { it.part } }

        Column(modifier = Modifier.fillMaxSize().background(Theme.canvas)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CompactButton("\u5173\u95ed", onClose, primary = false)
                // The two equal-weight spacers split the free width, so the title sits between the
                // close button and the fixed 40dp spacer on the trailing side.
                Spacer(modifier = Modifier.weight(1f))
                Text("\u81ea\u5b9a\u4e49\u90e8\u4ef6", color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.padding(start = 40.dp))
            }
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The local error is shown first and the library's last error is the fallback. If
                // both are null, no message row is composed.
                val errorMessage = error.value ?: library.lastError
                errorMessage?.let {
                    Text(it, color = Theme.danger, fontSize = 14.sp)
                }
                // The families are split into pairs. For example, five families give rows of 2, 2
                // and 1 cards.
                families.chunked(2).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { family ->
                            Column(
                                modifier = Modifier.weight(1f)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Theme.card)
                                    .clickable { selected.value = family }
                                    .padding(12.dp)
                                    .testTag("partStudio.family." + family.part),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Image(
                                    bitmap = library.image(family).asImageBitmap(),
                                    contentDescription = family.title,
                                    modifier = Modifier.height(100.dp),
                                    contentScale = ContentScale.Fit,
                                )
                                Text(familyTitle(family.part, family.title), color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // In a row with one card, an equal-weight spacer fills the second slot so
                        // the card keeps half the width instead of stretching across the row.
                        if (row.size == 1) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        // This block is emitted after the gallery column whenever a variant is selected, so the
        // gallery stays composed beneath it.
        selected.value?.let {
            PartEditorView(
                variant = it,
                null,
                environment = environment,
                onSave = { variant, data ->
                    try {
                        // If the save throws, the studio does not close and the selection is
                        // unchanged, so the editor stays open while the message is recorded.
                        library.save(variant, data)
                        onClose()
                    } catch (e: Exception) {
                        // If the exception has no message, the stored value is null and the
                        // display falls back to the library's last error.
                        error.value = e.message
                    }
                },
                onClose = { selected.value = null },
            )
        }
    }

    /**
     * Only the "flap-button" part gets a fixed label. Every other part shows the title passed in,
     * which is the variant's own title at the call above.
     */
    fun familyTitle(part: String, fallback: String): String = if (part == "flap-button") {
        "\u6263\u5b50"
    } else {
        fallback
    }
}
