/*
 * Checks the service rules below the screens. The install credential is cached and registered
 * again after a 401. ApiClient asks for AI data-sharing consent only on gated POSTs and refuses
 * them locally without it. Jobs are idempotent by key and can be polled, cancelled and retried. No
 * compose rule is used: calls run through await on the main-thread coroutines against BackendStub,
 * whose job timing and failures the tests set and the @After step resets.
 */
package xin.dwy520ryj.bagdesign.api

import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.assistant.grantAi
import xin.dwy520ryj.bagdesign.assistant.openBlank
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.tasks.JobsAPIClient
import xin.dwy520ryj.bagdesign.tasks.ServerJob
import xin.dwy520ryj.bagdesign.waitFor

/** The rules every AI call rests on: the install token, the consent gate and the job protocol. */
@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {
    /**
     * Only BackendStub is needed, because these tests call the clients directly and show no UI.
     */
    @get:Rule(order = 0) val backend = BackendRule()

    @After fun jobsRunAsUsual() { BackendStub.jobMillis = 300 }

    @Test
    fun installRegistersOnceAndAgainAfterA401() {
        val session = startedSession()
        // A second call returns an equal credential, so the install is registered once and then
        // kept.
        val first = await { session.identity.credential() }
        assertEquals(first, await { session.identity.credential() })
        // The stand-in forgets the install: the next call gets a 401, registers anew and is retried once.
        synchronized(BackendStub.backend) { BackendStub.backend.installs.remove(first.installToken) }
        val project = session.openBlank()
        // The returned project id shows that openSession recovered from the 401 and retried once.
        assertEquals(project, await { session.assistantService.openSession(project) }.projectId)
        val second = await { session.identity.credential() }
        assertNotEquals(first.installToken, second.installToken)
        // The new token maps to a registered install whose id is the credential's new install id.
        assertEquals(second.installId, BackendStub.backend.installs[second.installToken]?.id)
    }

    @Test
    fun consentGateAsksOnlyForGatedPostsAndRefusesWithout() {
        val session = startedSession()
        val token = await { session.identity.credential() }.installToken
        var answer = false
        var asked = 0
        // The callback counts each consent question and returns whatever answer is set at that
        // moment.
        val api = ApiClient(session.environment.apiBaseURL, askAiSharing = { asked++; answer })
        val open = await { api.sendRaw("v1/assistant/sessions", "POST", token, """{"projectId":"p-gate"}""".encodeToByteArray()) }
        // Opening an assistant session is not gated, so no consent is asked.
        assertEquals(200 to 0, open.statusCode to asked)
        val sid = JSONValue.parse(open.data.decodeToString())["sessionId"]!!.stringValue
        val turn = """{"text":"介绍一下"}""".encodeToByteArray()
        val turns = BackendStub.backend.turns.size

        val refused = await { api.sendRaw("v1/assistant/sessions/$sid/turns", "POST", token, turn) }
        // A turn is gated. The refusal asks once, answers 403 with the code
        // AI_DATA_SHARING_REQUIRED, and no turn reaches the backend.
        assertEquals(403 to 1, refused.statusCode to asked)
        assertEquals("AI_DATA_SHARING_REQUIRED", APIErrorBody.decode(refused.data)?.code)
        assertEquals(turns, BackendStub.backend.turns.size)

        answer = true
        // After a yes, the count reaches 2, and the next turn leaves it at 2, so consent is not
        // asked again.
        assertEquals(200 to 2, await { api.sendRaw("v1/assistant/sessions/$sid/turns", "POST", token, turn) }.statusCode to asked)
        assertEquals(200 to 2, await { api.sendRaw("v1/assistant/sessions/$sid/turns", "POST", token, turn) }.statusCode to asked)
    }

    @Test
    fun jobsAreIdempotentPolledCancelledAndRetried() {
        val session = startedSession()
        session.grantAi()
        val jobs = JobsAPIClient(session.environment, session.identity)
        val body = JSONValue.Obj(mapOf("text" to JSONValue.Str("做一个托特包")))
        val key = UUID.randomUUID().toString()
        val job = await { jobs.submit("v1/design-intent/jobs/text", body, key) }
        // A second submit with the same idempotency key returns the same job id.
        assertEquals(job.id, await { jobs.submit("v1/design-intent/jobs/text", body, key) }.id)
        // Polls jobs.job on each waitFor round until the job is finished, then returns its last
        // state.
        fun settled(id: UUID): ServerJob { var j: ServerJob? = null; waitFor { j = await { jobs.job(id) }; j!!.isFinished }; return j!! }
        assertEquals("SUCCEEDED", settled(job.id).status)

        // A 20 s job is still running when the cancel is requested, and it then ends CANCELLED.
        BackendStub.jobMillis = 20_000
        val long = await { jobs.submit("v1/design-intent/jobs/text", body, UUID.randomUUID().toString()) }
        assertEquals(true, await { jobs.cancel(long.id) }.cancelRequested)
        assertEquals("CANCELLED", settled(long.id).status)

        BackendStub.jobMillis = 300
        // One failed job must be retryable. After the retry, the same id ends SUCCEEDED with the
        // normal 300 ms run time.
        BackendStub.failNextJobs(1)
        val busy = await { jobs.submit("v1/design-intent/jobs/text", body, UUID.randomUUID().toString()) }
        assertEquals(true, settled(busy.id).failure?.retryable)
        await { jobs.retry(busy.id) }
        assertEquals("SUCCEEDED", settled(busy.id).status)
    }
}
