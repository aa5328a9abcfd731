/*
 * Builds the process-wide services once in onCreate and keeps the resulting EngineSession for
 * activities to read through engine. The part library and task center are installed first. A
 * single credential store then backs the identity provider shared by crash reporting and
 * analytics, and is also handed to the engine as its identity store.
 */
package xin.dwy520ryj.bagdesign

import android.app.Application
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.assembly.PartLibrary
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.InstallIdentityProvider
import xin.dwy520ryj.bagdesign.config.PrefsCredentialStore
import xin.dwy520ryj.bagdesign.diagnostics.CrashReporter
import xin.dwy520ryj.bagdesign.tasks.TaskCenter

class BagDesignApp : Application() {
    /**
     * This is assigned only as the last step of onCreate, so reading it earlier throws because it
     * is lateinit.
     */
    lateinit var engine: EngineSession
        private set

    override fun onCreate() {
        super.onCreate()
        val environment = AppEnvironment.current
        PartLibrary.install(this)
        TaskCenter.install(this)
        val credentialStore = PrefsCredentialStore(environment, this)
        val identityProvider = InstallIdentityProvider(environment, credentialStore)
        // 崩溃上报先于引擎创建安装，随后挂接到引擎的桥接上。
        val crashReporter = CrashReporter.install(environment, this, identityProvider)
        AnalyticsRecorder.install(environment, this, identityProvider)
        val session = EngineSession(
            environment = environment,
            context = this,
            identityStore = credentialStore,
        )
        crashReporter.attach(session.bridge)
        engine = session
    }
}
