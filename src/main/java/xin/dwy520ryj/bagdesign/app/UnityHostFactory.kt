/*
 * Supplies the engine host for the app; each make call builds a new LoopbackUnityHost bound to the
 * given context and coroutine scope.
 */
package xin.dwy520ryj.bagdesign.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import xin.dwy520ryj.bagdesign.bridge.UnityHost
import xin.dwy520ryj.bagdesign.bridge.loopback.LoopbackUnityHost

/** 创建引擎宿主：应用内置的本机闭环引擎（LoopbackUnityHost）。 */
object UnityHostFactory {
    fun make(context: Context, scope: CoroutineScope): UnityHost = LoopbackUnityHost(context, scope)
}
