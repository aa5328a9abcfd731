package xin.dwy520ryj.bagdesign.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.dwy520ryj.bagdesign.shell.CompactButton
import xin.dwy520ryj.bagdesign.shell.EmptyStateView
import xin.dwy520ryj.bagdesign.shell.SecondaryButton
import xin.dwy520ryj.bagdesign.shell.Theme

// Lists the saved logos in rows of three and offers a way to make a new one.
@Composable
fun LogoPickerView(onPick: (LogoAsset) -> Unit, onClose: () -> Unit) {
    val library = LogoLibrary.shared(LocalContext.current)
    var showStudio by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(Theme.canvas),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CompactButton("关闭", onClose)
            Spacer(modifier = Modifier.weight(1f))
            Text("我的 Logo", color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.weight(1f))
            // This fixed 40dp space on the right offsets the close button on the left, so the two
            // equal weights place the title roughly in the middle.
            Spacer(modifier = Modifier.size(40.dp))
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // When the library is empty, the empty state offers the only way to start a new logo.
            // The bottom "new" button appears only once logos exist.
            if (library.logos.isEmpty()) {
                EmptyStateView("seal", "还没有自己的 Logo", actionTitle = "新建 Logo") { showStudio = true }
            } else {
                // Seven logos, for example, give rows of 3, 3 and 1.
                val chunksOf3 = library.logos.chunked(3)
                for (chunk in chunksOf3) {
                    val m = Modifier
                    val ha = Arrangement.spacedBy(12.dp)
                    val va = Alignment.Top
                    Row(
                        modifier = m,
                        horizontalArrangement = ha,
                        verticalAlignment = va
                    ) {
                        for (asset in chunk) {
                            // The handler is rebuilt only when the asset or either callback
                            // changes. A tap reports the pick first and then closes the picker, in
                            // that order.
                            val lambda = remember(asset, onPick, onClose) { { onPick(asset); onClose() } }
                            val m2 = Modifier
                                .weight(1f)
                                .clickable(onClick = lambda)
                                .testTag("logoPicker.${asset.id}")
                            val ha2 = Alignment.CenterHorizontally
                            val va3 = Arrangement.spacedBy(8.dp)
                            Column(
                                modifier = m2,
                                horizontalAlignment = ha2,
                                verticalArrangement = va3
                            ) {
                                val m3 = Modifier.aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                                val a = Alignment.TopStart
                                Box(modifier = m3, contentAlignment = a) {
                                    // The checkerboard is drawn first, so it sits behind the logo
                                    // and shows through any transparent parts.
                                    CheckerboardView(8.dp)
                                    // The image can be null. In that case the tile shows only the
                                    // checkerboard, and the name still appears below it.
                                    val bm = library.image(asset)
                                    if (bm != null) {
                                        Image(
                                            bitmap = bm.asImageBitmap(),
                                            contentDescription = asset.name,
                                            contentScale = ContentScale.Fit,
                                            modifier = Modifier.fillMaxSize().padding(8.dp)
                                        )
                                    }
                                }
                                Text(asset.name, color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }
                        // Fill the rest of a short last row so the tiles keep their width.
                        val spaces = 3 - chunk.size
                        // A last row holding one tile gets two spacers, so that tile keeps a third
                        // of the width instead of stretching across the row.
                        for (i in 0 until spaces) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
                SecondaryButton(
                    "新建 Logo",
                    { showStudio = true },
                    Modifier.testTag("logoPicker.new")
                )
            }
        }
    }
    // The studio is placed after the column, so it draws over the picker. Closing it only clears
    // the flag, and the picker stays open.
    if (showStudio) {
        LogoStudioView(
            onClose = { showStudio = false },
        )
    }
}
