/*
 * Tests push handling against the backend stub. A signed-in session registers its device token
 * under its account and environment and drops it on logout. Opening an AI-image job payload routes
 * the session to that job's project and focuses the job. Both tests start a session with
 * startedSession() and poll with waitFor until the asynchronous work settles.
 */
package xin.dwy520ryj.bagdesign.push

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.AppRoute
import xin.dwy520ryj.bagdesign.assistant.openBlank
import xin.dwy520ryj.bagdesign.assistant.signIn
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** Push registration and push links. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule(order = 0) val backend = BackendRule()

    @Test
    fun signedInDeviceRegistersAndSignOutUnregisters() {
        // The permission is granted before the session starts, so the session already has it when
        // it tries to register after sign-in.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val session = startedSession()
        session.signIn("push-${UUID.randomUUID()}@example.com", backend)
        val account = session.account.session!!.accountId.toString()
        waitFor { session.push.registeredFor != null }
        val token = session.push.deviceToken!!
        // The stub maps each token to a pair of account id and environment name.
        assertEquals(account to session.environment.name, BackendStub.backend.pushDevices[token])
        await { session.account.logout() }
        // Logout is awaited, but the stub may drop the token later, so this polls.
        waitFor { BackendStub.backend.pushDevices[token] == null }
    }

    @Test
    fun aiImageLinkOpensItsProjectAndTheImages() {
        val session = startedSession()
        val first = session.openBlank("推送的项目")
        // A second project is opened after the first, so the push has to switch back to the first
        // project instead of keeping the one that is open.
        session.openBlank("另一个项目")
        val job = UUID.randomUUID()
        session.push.open(mapOf("kind" to "job", "jobId" to job.toString(), "jobType" to "ai.image", "projectId" to first))
        waitFor { session.aiImage.presentedProject == first }
        assertEquals(first, session.editorState?.projectLifecycle?.openProjectId)
        // Comparing the two pairs checks the route and the focused job in one assertion.
        assertEquals(AppRoute.AUTO to job, session.route to session.aiImage.focusedJob)
    }
}
