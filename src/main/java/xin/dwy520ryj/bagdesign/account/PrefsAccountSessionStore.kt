/*
 * Saves one account session per account string as JSON in private shared preferences, using the
 * shared bridge JSON setup for encoding and decoding.
 */
package xin.dwy520ryj.bagdesign.account

import android.content.Context
import android.content.SharedPreferences
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment

class PrefsAccountSessionStore(
    context: Context,
    private val account: String
) : AccountSessionStoring {
    private val prefs: SharedPreferences = context.getSharedPreferences("bagdesign.secure", Context.MODE_PRIVATE)

    /**
     * The account string joins the environment's name and API base URL, so each backend keeps its
     * own saved session.
     */
    constructor(environment: AppEnvironment, context: Context) : this(
        context = context,
        account = "${environment.name}|${environment.apiBaseURL}"
    )

    // A stored session that no longer decodes is treated as absent.
    override fun load(): AccountSession? =
        prefs.getString(key(), null)?.let {
            runCatching { BridgeCoding.json.decodeFromString(AccountSession.serializer(), it) }.getOrNull()
        }

    override fun save(session: AccountSession) {
        // apply writes to disk in the background, so a failed disk write is not reported to the
        // caller.
        prefs.edit()
            .putString(key(), BridgeCoding.json.encodeToString(AccountSession.serializer(), session))
            .apply()
    }

    override fun delete() {
        prefs.edit().remove(key()).apply()
    }

    /**
     * Load, save and delete all use this key, so each store touches only its own entry.
     */
    private fun key(): String = "account|$account"
}
