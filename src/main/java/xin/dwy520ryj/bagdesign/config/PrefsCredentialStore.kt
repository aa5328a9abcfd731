/*
 * Keeps one install credential as JSON text in a private shared-preferences file, one entry per
 * account string. load, save and delete all work on the key built from that account.
 */
package xin.dwy520ryj.bagdesign.config

import android.content.Context
import android.content.SharedPreferences

import xin.dwy520ryj.bagdesign.bridge.BridgeCoding

/**
 * 安装凭据存储。按"环境名|API 基址"隔离；
 * 无法解码的凭据一律按"无凭据"处理，迫使重新注册。
 */
class PrefsCredentialStore(context: Context, private val account: String) : InstallCredentialStore {
    private val prefs = context.getSharedPreferences("bagdesign.secure", Context.MODE_PRIVATE)

    constructor(environment: AppEnvironment, context: Context) : this(
        context, "${environment.name}|${environment.apiBaseURL}"
    )

    override fun load(): InstallCredential? {
        val raw = prefs.getString(key(account), null) ?: return null
        return runCatching {
            BridgeCoding.json.decodeFromString(InstallCredential.serializer(), raw)
        }.getOrNull()
    }

    override fun save(credential: InstallCredential) {
        // apply writes to disk in the background, so save returns before the write is finished.
        prefs.edit().putString(key(account), BridgeCoding.json.encodeToString(InstallCredential.serializer(), credential)).apply()
    }

    override fun delete() {
        prefs.edit().remove(key(account)).apply()
    }

    /**
     * For example, account "prod|base" gives the key "install|prod|base".
     */
    private fun key(account: String) = "install|$account"
}
