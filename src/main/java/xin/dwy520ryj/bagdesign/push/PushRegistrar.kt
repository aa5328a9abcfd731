/*
 * Keeps the device push token and the account it was last registered for, both as Compose state.
 * Tokens arrive through didRegister, which stores the token and launches upload; accountChanged
 * clears the registered account and uploads again. upload waits for any running upload, then
 * registers only when a token, a session account id and a change of account are all present, and
 * records the account on success. willSignOut unregisters the token and clears the record.
 */
package xin.dwy520ryj.bagdesign.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.account.AccountModel
import xin.dwy520ryj.bagdesign.config.BagDesignLog

/**
 * 推送注册：持有设备令牌，按 [AccountModel.session] 的当前账户向服务端注册；登出时退订。
 *
 * 设备令牌由平台回调（[didRegister]）进入。[start] / [requestPermission] 仅在
 * [context] 非空且通知权限已授予时才通过 [tokenProvider] 请求令牌；[requestToken] 自身不设门。
 * 上传在 [scope] 上串行执行（新的上传先等待进行中的上传结束）。
 */
class PushRegistrar(
    private val account: AccountModel,
    private val client: PushServicing,
    /** 用于检查通知权限；为 null 时不请求令牌。 */
    private val context: Context? = null,
    private val environment: String = "production",
    /** 注册上传所用的协程域。 */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /**
     * Only start and requestPermission check this flag; requestToken, didRegister and upload still
     * run when it is true.
     */
    var disabled = false

    /** 设备令牌获取回调（平台层挂接：系统 token 获取完成后调用）。 */
    var tokenProvider: ((didRegister: (String) -> Unit) -> Unit)? = null

    /** 深链路由回调（平台层/导航层挂接）。 */
    var onOpen: ((PushLink) -> Unit)? = null

    var deviceToken: String? by mutableStateOf(null)
        private set

    var registeredFor: UUID? by mutableStateOf(null)
        private set

    /**
     * Holds the in-flight registration job, so a later upload can join it before deciding whether
     * to register.
     */
    private var uploading: Job? = null

    /** 仅在未禁用且通知权限已授予时请求令牌（与 [start] 相同）。 */
    fun requestPermission() {
        if (disabled || context == null) return
        if (!notificationPermissionGranted()) return
        requestToken()
    }

    /** 应用初始化调用；门控同 [requestPermission]。 */
    fun start() {
        if (disabled || context == null) return
        if (!notificationPermissionGranted()) return
        requestToken()
    }

    /** API 33 以下无需运行时权限；否则检查 `POST_NOTIFICATIONS`。 */
    private fun notificationPermissionGranted(): Boolean {
        val ctx = context ?: return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    /** 发起令牌获取（不设权限门）。 */
    fun requestToken() {
        tokenProvider?.invoke { token -> didRegister(token) }
    }

    /** 平台回调：令牌就绪后保存并上传。 */
    fun didRegister(token: String) {
        deviceToken = token
        scope.launch { upload() }
    }

    fun accountChanged() {
        registeredFor = null
        scope.launch { upload() }
    }

    /** 登出退订；退订失败被忽略。 */
    suspend fun willSignOut(accessToken: String) {
        val tk = deviceToken ?: return
        try {
            client.unregister(tk, accessToken)
        } catch (_: Throwable) {
            // 尽力而为，失败忽略
        }
        // Cleared even when unregistering failed, so the next upload registers again.
        registeredFor = null
    }

    /**
     * 点击推送打开：解析合法则回调 [onOpen]；解析不合法 → 静默丢弃。
     */
    fun open(userInfo: Map<String, String>) {
        val link = PushLink.of(userInfo) ?: return
        onOpen?.invoke(link)
    }

    suspend fun upload() {
        // Waiting first lets the check below see registeredFor as set by the previous upload.
        uploading?.join()
        val tk = deviceToken ?: return
        val session = account.session ?: return
        val accountId = session.accountId ?: return
        // Example: the token is registered for account A. After accountChanged clears this field,
        // the same token is registered again for the session's current account.
        if (registeredFor == accountId) return

        // Registration runs as its own job on scope so concurrent callers can join it through
        // uploading; a failure leaves registeredFor unchanged.
        val job = scope.launch {
            try {
                val accessToken = account.accessToken()
                client.register(tk, environment, accessToken)
                registeredFor = accountId
            } catch (e: Exception) {
                BagDesignLog.bridge.info("push registration failed: $e")
                // 令牌保留；下次 upload 重试
            }
        }
        uploading = job
        job.join()
        uploading = null
    }
}
