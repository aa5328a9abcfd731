/*
 * Keeps one project's share state in Compose-observable fields and fills it by calling the
 * injected ShareServicing with the session's access token. load, publish and revoke follow the
 * same pattern. Each sets busy around its requests and clears message on success. Any failure
 * becomes display text, while cancellation is rethrown unchanged. publish also asks CloudSyncModel
 * about the project first and syncs once if needed, so only a synced project reaches the server.
 */
package xin.dwy520ryj.bagdesign.share

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.cancellation.CancellationException
import xin.dwy520ryj.bagdesign.account.AccountModel
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.sync.CloudSyncModel

/**
 * 分享状态机：工程 → [publish] → 公开链接。
 * 只能分享已同步的云工程 —— publish 复用 [CloudSyncModel.stateFor]：非 Synced 时先补同步一次，
 * 同步后仍未达 Synced（冲突/网络）才拒绝发布。
 */
class ShareModel(
    private val account: AccountModel,
    private val sync: CloudSyncModel,
    private val client: ShareServicing,
    val environment: AppEnvironment,
) {
    /**
     * Null means there is no share, including after get reports NotFound; otherwise it is the
     * latest server response.
     */
    var current by mutableStateOf<ProjectShare?>(null)
        private set
    /**
     * Names the project that current belongs to, so load can tell when the caller has switched
     * projects.
     */
    var currentProjectId by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    /** 最近一次失败的可读文案；null 表示无事。 */
    var message by mutableStateOf<String?>(null)
    /**
     * Set whenever a call finds no session token. load clears it once a token exists and publish
     * clears it after success, but revoke never clears it.
     */
    var needsLogin by mutableStateOf(false)

    /** 活分享的公开链接。 */
    fun publicURL(share: ProjectShare): String =
        "${environment.apiBaseURL}/s/${share.token}"

    /** 查该工程的活 share（无则 null；未登录则 needsLogin）。 */
    suspend fun load(projectId: String) {
        val token = account.session?.accessToken
        if (token == null) { current = null; needsLogin = true; return }
        needsLogin = false
        // On a project switch the old share and error are dropped before the request, so nothing
        // from the previous project is shown in the meantime.
        if (currentProjectId != projectId) { current = null; message = null }
        currentProjectId = projectId
        busy = true
        try {
            current = client.get(projectId, token); message = null
        } catch (e: ShareFailure.NotFound) {
            current = null; message = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions that are not a ShareFailure fall back to the generic server text, taken
            // from Server built with an empty string.
            message = (e as? ShareFailure)?.displayMessage ?: ShareFailure.Server("").displayMessage
        } finally {
            busy = false
        }
    }

    /**
     * 发布：先确保已同步，再 publish；给了封面时随后替换为这些封面。
     */
    suspend fun publish(projectId: String, covers: List<ByteArray> = emptyList()) {
        if (account.session == null) { needsLogin = true; message = "请先登录"; return }
        // The state is read again after syncNow. For example, an unsynced project that syncs
        // cleanly goes on to publish, and one that lands in Conflict gets the conflict text.
        if (sync.stateFor(projectId) !is CloudSyncModel.ProjectStateMark.Synced) {
            sync.syncNow()   // 先补同步
        }
        when (val mark = sync.stateFor(projectId)) {
            is CloudSyncModel.ProjectStateMark.Synced -> Unit
            is CloudSyncModel.ProjectStateMark.Conflict -> { message = ShareFailure.Conflict.displayMessage; return }
            else -> {
                // 同步完仍未达 Synced（网络失败/未入云）：拒绝发布，不创建/不更新 share。
                message = sync.lastError ?: ShareFailure.NotSynced.displayMessage
                return
            }
        }
        // The session is read again after the suspending sync, and a missing token here stops
        // publishing just like the first check.
        val token = account.session?.accessToken
        if (token == null) { needsLogin = true; message = "请先登录"; return }
        busy = true
        try {
            // With covers, each addCover result replaces share. For example, with two covers the
            // order is clear, add, add, and current ends up as the second addCover response.
            var share = client.publish(projectId, token)
            // 有封面时先清空再逐张追加
            if (covers.isNotEmpty()) {
                client.clearCovers(projectId, token)   // 替换式
                for (cover in covers) { share = client.addCover(projectId, cover, token) }
            }
            current = share; currentProjectId = projectId
            message = null; needsLogin = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = (e as? ShareFailure)?.displayMessage ?: ShareFailure.Server("").displayMessage
        } finally {
            busy = false
        }
    }

    /** 撤销分享；current 换成服务器返回的撤销后状态。 */
    suspend fun revoke(projectId: String) {
        val token = account.session?.accessToken
        if (token == null) { needsLogin = true; message = "请先登录"; return }
        busy = true
        try {
            // current becomes the server's revoked-state share rather than null.
            current = client.revoke(projectId, token)
            currentProjectId = projectId
            message = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = (e as? ShareFailure)?.displayMessage ?: ShareFailure.Server("").displayMessage
        } finally {
            busy = false
        }
    }
}
