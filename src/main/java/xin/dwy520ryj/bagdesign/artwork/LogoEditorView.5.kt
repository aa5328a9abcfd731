package xin.dwy520ryj.bagdesign.artwork

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import xin.dwy520ryj.bagdesign.shell.PrimaryButton
import xin.dwy520ryj.bagdesign.shell.SecondaryButton
import xin.dwy520ryj.bagdesign.shell.SectionHeader

/** 裁剪编辑器：显示原图或占位图标，并提供取消、复原和完成按钮。 */
@Composable
fun CropEditor(
    bitmap: Bitmap?,
    ratio: Double,
    crop: List<Double>,
    onPreview: (List<Double>) -> Unit,
    onDone: (applied: Boolean) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 四边裁剪值（左、上、右、下），缺省为整幅图
    val left = remember { mutableDoubleStateOf(crop.getOrElse(0) { 0.0 }) }
    // These states are seeded from crop only on first composition; remember has no key, so a later
    // crop argument does not reset them.
    val top = remember { mutableDoubleStateOf(crop.getOrElse(1) { 0.0 }) }
    // A missing right or bottom falls back to 1.0, so an empty crop list means the full image, 0
    // to 1 on each side.
    val right = remember { mutableDoubleStateOf(crop.getOrElse(2) { 1.0 }) }
    val bottom = remember { mutableDoubleStateOf(crop.getOrElse(3) { 1.0 }) }

    androidx.compose.foundation.layout.Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionHeader("裁剪")
        Box(
            modifier = Modifier.fillMaxWidth().height(220.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black.copy(alpha = 0.05f)),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(bitmap = bitmap.asImageBitmap(), contentDescription = "裁剪原图")
            } else {
                // With no bitmap, a decorative placeholder is shown instead.
                Icon(Icons.Filled.Photo, contentDescription = null, tint = Color.Gray)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cancel reports false without touching the four edge values.
            SecondaryButton(
                "取消", onClick = { onDone(false) },
            )
            // Local state is reset before the callbacks, so onPreview gets the same full-frame
            // values the editor now holds.
            SecondaryButton(
                "复原",
                onClick = {
                    left.doubleValue = 0.0
                    top.doubleValue = 0.0
                    right.doubleValue = 1.0
                    bottom.doubleValue = 1.0
                    onReset()
                    onPreview(listOf(0.0, 0.0, 1.0, 1.0))
                },
            )
            // The weighted spacer takes the leftover width, pushing Done to the right edge.
            Spacer(Modifier.weight(1f))
            PrimaryButton(
                "完成",
                onClick = { onDone(true) },
            )
        }
    }
}
