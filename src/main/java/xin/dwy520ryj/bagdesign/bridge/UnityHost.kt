package xin.dwy520ryj.bagdesign.bridge

import android.view.View

/** Unity 宿主抽象接口 */
interface UnityHost {
    val displayName: String
    /**
     * Android view that this host exposes for placement in a layout.
     */
    val rootView: View?

    /** 启动宿主 */
    suspend fun start()

    /** 发送指令 */
    fun send(json: String)

    /** 从 Unity 接收消息 */
    var onMessage: ((String) -> Unit)?
}
