/*
 * Declares the server calls PushRegistrar uses: register after a token arrives or the account
 * changes, and unregister on sign-out.
 */
package xin.dwy520ryj.bagdesign.push

import xin.dwy520ryj.bagdesign.account.AccountFailure

/** 推送设备令牌注册/退订；失败抛出 [AccountFailure.Network]。 */
interface PushServicing {
    @Throws(AccountFailure.Network::class)
    suspend fun register(token: String, environment: String, accessToken: String)

    @Throws(AccountFailure.Network::class)
    suspend fun unregister(token: String, accessToken: String)
}
