package xin.dwy520ryj.bagdesign.artwork

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import xin.dwy520ryj.bagdesign.shell.Theme

/** 可拖动/缩放的放置画布：底图为区域框；Logo 预览图可拖动、双指缩放、四角缩放，并按旋转角显示。 */
@Composable
private fun LogoPlacementPad(
    selected: ArtworkPanelState.Selected,
    minSizeMm: Double,
    onPreviewMove: (List<Double>) -> Unit,
    onPreviewSize: (Double, Double) -> Unit,
    onPreviewScale: (Double) -> Unit,
    onEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val previewUri = selected.previewUri
    // The file is decoded again only when previewUri changes. A null URI or a missing file falls
    // back to the tinted placeholder.
    val bmp = remember(previewUri) {
        if (previewUri == null) null else {
            val f = File(ctx.filesDir, previewUri)
            if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
        }
    }
    // If the region box isn't four values, the usable box is used instead.
    val box = if (selected.regionBoxMm.size == 4) selected.regionBoxMm else selected.usableBoxMm
    // 画布按区域框长宽比；区域框未就绪时退化为横向 3:2 占位
    val aspect = if (box.size == 4 && box[2] > box[0] && box[3] > box[1])
        ((box[2] - box[0]) / (box[3] - box[1])).toFloat() else 1.5f

    // 拖动/缩放进行中的累计基准（在拖动开始时抓取）
    var startCenter by remember { mutableStateOf<List<Double>>(emptyList()) }
    var startSize by remember { mutableStateOf<List<Double>>(emptyList()) }
    var acc by remember { mutableStateOf(Offset.Zero) }
    var pinch by remember { mutableDoubleStateOf(1.0) }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(aspect)
            .clip(RoundedCornerShape(8.dp))
            .background(Theme.field)
            .testTag("logo.placement"),
    ) {
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()
        val bw = if (box.size == 4) (box[2] - box[0]).toFloat() else 0f
        val bh = if (box.size == 4) (box[3] - box[1]).toFloat() else 0f
        val center = selected.centerMm

        // If the box is empty or the centre or size isn't a pair, only the background is drawn and
        // no gestures are attached.
        if (bw <= 0f || bh <= 0f || center == null || center.size != 2 || selected.sizeMm.size != 2) return@BoxWithConstraints

        // 区域框 mm → 画布 px（Y 向下；区域框底边在 mm 下方）
        val sizePxW = (selected.sizeMm[0] / bw * cw).toFloat()
        val sizePxH = (selected.sizeMm[1] / bh * ch).toFloat()
        val cxPx = (((center[0] - box[0]) / bw) * cw).toFloat()
        // Millimetre Y grows upward but canvas Y grows downward, so the offset is flipped. With
        // box [0,0,100,50] on a 300×150 canvas, centre [50,10] lands at x 150, y (1−10/50)·150 =
        // 120.
        val cyPx = (((1 - (center[1] - box[1]) / bh) * ch)).toFloat()

        // Logo 预览图：按 mm 尺寸换算成 dp，平移到中心并旋转；拖动移动、双指缩放
        Box(
            Modifier
                .size(with(density) { sizePxW.toDp() }, with(density) { sizePxH.toDp() })
                .graphicsLayer {
                    translationX = (cxPx - sizePxW / 2f)
                    translationY = (cyPx - sizePxH / 2f)
                    rotationZ = selected.rotationDeg.toFloat()
                }
                .pointerInput(center, selected.sizeMm) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the gesture start even if another handler
                        // already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        // The base values are captured once per gesture, so the callbacks that
                        // update the logo don't shift the reference mid-drag.
                        startCenter = center
                        startSize = selected.sizeMm
                        acc = Offset.Zero
                        pinch = 1.0
                        do {
                            val event = awaitPointerEvent()
                            val pan = event.calculatePan()
                            val zoom = event.calculateZoom()
                            acc += pan
                            // pinch is the product of every zoom since touch-down, so
                            // onPreviewScale receives a factor relative to the gesture's start
                            // size.
                            pinch *= zoom
                            // A multi-pointer event with a real zoom counts as a pinch. Anything
                            // else, including two-finger pans, moves the logo.
                            if (event.changes.size > 1 && zoom != 1f) {
                                onPreviewScale(pinch)
                            } else {
                                // 画布 px 位移 → 区域框 mm（Y 轴翻转）
                                val dxMm = acc.x / cw * bw
                                // The sign is negated to match the Y flip, so dragging up raises
                                // the centre in mm.
                                val dyMm = -acc.y / ch * bh
                                // The position is rebuilt from the centre captured at touch-down
                                // plus the total pan, so repeated events don't compound.
                                onPreviewMove(listOf(startCenter[0] + dxMm, startCenter[1] + dyMm))
                            }
                            // Every change is consumed so that enclosing handlers that respect
                            // consumption don't also scroll or drag.
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                        // This is reached once all pointers are lifted.
                        onEnd()
                    }
                },
        ) {
            if (bmp != null) {
                Image(bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize())
            } else {
                Box(Modifier.fillMaxSize().background(Theme.accent.copy(alpha = 0.25f)))
            }
        }

        // 四角缩放圆点（加大可触区）
        val handleR = 11.dp
        val corners = listOf(
            Offset(cxPx - sizePxW / 2f, cyPx - sizePxH / 2f), // LT
            Offset(cxPx + sizePxW / 2f, cyPx - sizePxH / 2f), // RT
            Offset(cxPx - sizePxW / 2f, cyPx + sizePxH / 2f), // LB
            Offset(cxPx + sizePxW / 2f, cyPx + sizePxH / 2f), // RB
        )
        corners.forEachIndexed { index, corner ->
            Box(
                Modifier
                    .size(handleR * 2)
                    .graphicsLayer {
                        // The handle is shifted by its radius so that its centre sits exactly on
                        // the corner.
                        translationX = corner.x - handleR.toPx()
                        translationY = corner.y - handleR.toPx()
                    }
                    .clip(CircleShape)
                    .background(Theme.accent)
                    .pointerInput(index, selected.sizeMm) {
                        detectDragGestures(
                            onDragStart = {
                                startSize = selected.sizeMm
                                acc = Offset.Zero
                            },
                            onDragEnd = { onEnd() },
                            onDragCancel = { onEnd() },
                        ) { change, drag ->
                            change.consume()
                            acc += drag
                            // 左侧角点向左拖动放大，上侧角点向上拖动放大
                            val sx = if (index % 2 == 0) -1 else 1
                            val sy = if (index < 2) -1 else 1
                            // The logo stays centred while resizing, so moving one corner by d
                            // changes the full width by 2d. With bw 100 mm on a 300 px canvas,
                            // dragging the left-top corner 30 px left adds 2·30/300·100 = 20 mm.
                            // The minimum size is applied per axis.
                            val w = (startSize[0] + 2 * sx * acc.x / cw * bw).coerceAtLeast(minSizeMm)
                            val h = (startSize[1] + 2 * sy * acc.y / ch * bh).coerceAtLeast(minSizeMm)
                            onPreviewSize(w, h)
                        }
                    },
            )
        }
    }
}
