/*
 * Dotted type names for envelope messages, grouped by prefix: bridge for the handshake, diag for
 * diagnostics and error reports, app for configuration, editor for editor traffic.
 */
package xin.dwy520ryj.bagdesign.bridge

/**
 * 公共 envelope 消息类型常量。
 */
object BridgeMessageTypes {
    // 握手
    const val hello = "bridge.hello"
    const val ready = "bridge.ready"
    const val ping = "bridge.ping"

    // 诊断与错误上报
    const val diagnosticsSelfTest = "diag.selfTest"
    const val diagnosticsError = "diag.error"

    // 应用配置
    const val appConfigure = "app.configure"

    // 编辑器
    const val editorState = "editor.state"
    const val editorCommand = "editor.command"
}
