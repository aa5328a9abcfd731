package xin.dwy520ryj.bagdesign.artwork

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.roundToInt
import xin.dwy520ryj.bagdesign.shell.Theme

@Composable
fun ArtworkThumbView(artworkUri: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Decoding reruns only when artworkUri changes. A null or empty value, a missing file, or an
    // undecodable file all yield null and show the photo icon.
    val bitmap = remember(artworkUri) {
        val file = artworkUri?.takeIf { it.isNotEmpty() }?.let { File(context.filesDir, it) } ?: return@remember null
        if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }
    Box(
        modifier = modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(Theme.field),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize())
        else Icon(Icons.Filled.Photo, null, Modifier.size(20.dp), tint = Color.Gray)
    }
}

// 原资产 URI（按扩展名依次查找已存在的原图）
private fun stagedThumbUri(context: Context, staged: ArtworkPanelState.Staged): String? {
    val id = staged.artworkKey.replace("asset.artwork.", "")
    // The first extension in this order whose file exists wins. The path is relative to filesDir,
    // the same base ArtworkThumbView resolves against.
    for (ext in listOf("png", "jpg", "webp", "heic")) {
        val rel = "artwork/$id/original.$ext"
        if (File(context.filesDir, rel).exists()) return rel
    }
    return null
}

// 已放置定位器长宽比（sizeMm 比例 ÷ 裁剪后源比例）
private fun artworkAspect(selected: ArtworkPanelState.Selected): Double {
    // Falls back to a square 1.0 unless both lists have their expected lengths and the crop's last
    // two entries are positive.
    if (selected.sizeMm.size == 2 && selected.crop.size == 4 && selected.crop[2] > 0.0 && selected.crop[3] > 0.0) {
        // Example: sizeMm [100, 50] gives 2.0, and crop[2] = 0.5, crop[3] = 1.0 gives 2.0 × (1.0 /
        // 0.5) = 4.0.
        return (selected.sizeMm[0] / selected.sizeMm[1]) * (selected.crop[3] / selected.crop[2])
    }
    return 1.0
}

private fun mm(v: Double?): String = v?.let { num(it) } ?: "–"
private fun num(v: Double): String {
    // Whole values drop the decimal, for example 12.0 gives "12" and 12.34 gives "12.3".
    if (v == v.roundToInt().toDouble()) return v.roundToInt().toString()
    return String.format("%.1f", v)
}
private fun modeName(m: String) = when (m) { "anchored" -> "锚点"; "fit" -> "适配"; "fill" -> "铺满"; "physical-mm" -> "毫米定位"; "normalized" -> "随区域缩放"; else -> m }
/**
 * Any unlisted status, including none, is shown as normal.
 */
private fun statusName(s: String) = when (s) { "missing-surface" -> "所在面没了"; "stale" -> "区域已过期"; "incompatible" -> "区域不再接受这类图"; "remapped" -> "已随几何重映射"; else -> "正常" }
private fun profileName(p: String) = when (p) { "advanced" -> "进阶"; "professional" -> "专业"; else -> "新手" }
