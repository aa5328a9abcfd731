/*
 * Picks what to draw in an engine area: a placeholder when the host offers no root view, otherwise
 * the host's one engine view moved into Compose. Both the main canvas and the preview window reach
 * EngineView, which detaches the view from its current parent before handing it to AndroidView. A
 * view can have only one parent, so each newly created AndroidView takes the view away from the
 * last one. keepAlive lets the canvas fall back to a plain background so that the preview can hold
 * the view.
 */
package xin.dwy520ryj.bagdesign.canvas

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import xin.dwy520ryj.bagdesign.bridge.UnityHost
import xin.dwy520ryj.bagdesign.shell.Theme

/**
 * 3D 画布：放入宿主的 rootView。keepAlive 为 false 时（预览小窗正占用引擎视图）只留底色。
 * 宿主没有 rootView（回环引擎）时显示占位说明。
 */
@Composable
fun UnityCanvasView(host: UnityHost, keepAlive: Boolean, modifier: Modifier = Modifier) {
    // The null check comes before keepAlive, so a host with no root view shows the placeholder
    // even when keepAlive is false.
    val view = host.rootView
    when {
        view == null -> EngineUnavailable(modifier.testTag("canvas.placeholder"))
        keepAlive -> EngineView(view, modifier.testTag("canvas"))
        else -> Box(modifier.background(Theme.field))
    }
}

/** 引擎预览小窗：同样放入宿主的 rootView；没有时显示占位说明。 */
@Composable
fun EnginePreviewView(hostState: UnityHost, modifier: Modifier = Modifier) {
    val view = hostState.rootView
    if (view == null) EngineUnavailable(modifier.testTag("canvas.preview.placeholder"))
    else EngineView(view, modifier.testTag("canvas.preview"))
}

/** 引擎视图只能有一个父视图：先从原处摘下，再放进这里。 */
@Composable
private fun EngineView(view: View, modifier: Modifier) {
    // The factory runs when this AndroidView is first created, so the engine view is detached and
    // re-attached once for each new placement.
    AndroidView(
        factory = {
            (view.parent as? ViewGroup)?.removeView(view)
            view
        },
        modifier = modifier,
    )
}

@Composable
private fun EngineUnavailable(modifier: Modifier) {
    Box(modifier.background(Theme.field), contentAlignment = Alignment.Center) {
        Text(
            "此处无法显示引擎预览",
            modifier = Modifier.padding(8.dp),
            color = Theme.ink.copy(alpha = 0.5f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
