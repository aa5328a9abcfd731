/*
 * Stand-in for the platform push service's token provider: this build has no push service, so this class hands the
 * registrar one device token per install (made once, kept in prefs "push"). It delivers no messages; a notification
 * tap still reaches PushRegistrar.open through the activity's intent.
 */
package xin.dwy520ryj.bagdesign.push

import android.content.Context
import java.util.UUID

class LocalPushTokenProvider(context: Context) : Function1<(String) -> Unit, Unit> {
    private val prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE)

    /** 交出本安装的设备令牌。 */
    override fun invoke(didRegister: (String) -> Unit) {
        val token = prefs.getString("push.token", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("push.token", it).apply() }
        didRegister(token)
    }
}
