/*
 * Tests the crash, engine-error and analytics reports, and what each outbox does with success,
 * transport failure and rejection. Outboxes live in fresh directories, and reporters and recorders
 * are built over either `down`, whose sends fail in transport, or a client on the session's base
 * URL that reaches the backend stub. Each test enqueues or records, flushes, then reads the
 * outbox's pending list and what the stub stored. The order is fixed: a failing flush first shows
 * the item kept, and a later flush on the working client shows it delivered or dropped.
 */
package xin.dwy520ryj.bagdesign.diagnostics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.analytics.AnalyticsAPIClient
import xin.dwy520ryj.bagdesign.analytics.AnalyticsEventName
import xin.dwy520ryj.bagdesign.analytics.AnalyticsOutbox
import xin.dwy520ryj.bagdesign.analytics.AnalyticsRecorder
import xin.dwy520ryj.bagdesign.api.ApiClient
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.config.BagDesignLog
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** Crash and engine-error reports, analytics, and what their outboxes do with each answer. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @get:Rule(order = 0) val backend = BackendRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The random suffix gives each outbox an empty directory of its own.
     */
    private fun dir(name: String) = File(app.filesDir, "$name-${UUID.randomUUID()}")
    /** A server that is not there: every send fails in transport. */
    private val down = ApiClient("http://127.0.0.1:9")

    /**
     * A crash reporter over the given client and outbox, with the current device context and the
     * app's shared breadcrumb log.
     */
    private fun crashes(session: EngineSession, api: ApiClient, outbox: CrashReportOutbox) = CrashReporter(
        DeviceContext.current(session.environment), BreadcrumbLog.shared(app), outbox, CrashReportAPIClient(session.environment, session.identity, api))

    private fun analytics(session: EngineSession, api: ApiClient, outbox: AnalyticsOutbox) =
        AnalyticsRecorder("0.1.2", "15", outbox, AnalyticsAPIClient(session.environment, session.identity, api))

    @Test
    fun engineErrorIsReportedWithTheLogTrail() {
        val session = startedSession()
        // A unique warning logged just before the error, so the report can be matched by its
        // breadcrumbs.
        val mark = "before the engine error ${UUID.randomUUID()}"
        BagDesignLog.app.warn(mark)
        // The engine answers the self-test with a diag.error event instead of a reply.
        await { runCatching { session.bridge.request("diag.selfTest", null, 500) } }
        // Polls for up to 30 s for an unityError report whose breadcrumbs contain the mark. It
        // reads the stub's map under its lock, since reports arrive on other threads.
        waitFor(30_000) {
            synchronized(BackendStub.backend) {
                BackendStub.backend.crashReports.values.any { r ->
                    r.jsonObject["kind"]?.jsonPrimitive?.content == "unityError" &&
                        r.jsonObject["breadcrumbs"]!!.jsonArray.any { it.jsonObject["message"]?.jsonPrimitive?.content == mark }
                }
            }
        }
    }

    @Test
    fun crashOutboxDeliversKeepsForRetryAndDropsRejected() {
        val session = startedSession()
        val outbox = CrashReportOutbox(dir("crash"))
        val device = DeviceContext.current(session.environment)
        val good = device.report("crash", System.currentTimeMillis(), "jvm test", "boom", null, emptyList())
        outbox.enqueue(good)
        await { crashes(session, down, outbox).flush() }
        // A transport failure keeps the report queued under the same id.
        assertEquals(listOf(good.reportId), outbox.pending().map { it.report.reportId })
        await { crashes(session, ApiClient(session.environment.apiBaseURL), outbox).flush() }
        // Delivered through the working client, the report leaves the outbox and is stored by the
        // stub.
        assertTrue(outbox.pending().isEmpty() && good.reportId in BackendStub.backend.crashReports)

        val bad = device.report("other", System.currentTimeMillis(), "jvm test", "boom", null, emptyList())
        outbox.enqueue(bad)
        await { crashes(session, ApiClient(session.environment.apiBaseURL), outbox).flush() }
        // The stub refuses kind "other", and the outbox drops the report rather than keeping it
        // for retry.
        assertTrue(outbox.pending().isEmpty() && bad.reportId !in BackendStub.backend.crashReports)
    }

    @Test
    fun analyticsEventsAreKeptUntilDelivered() {
        val session = startedSession()
        val outbox = AnalyticsOutbox(dir("analytics"))
        // The flush to the unreachable server fails, so the project-open event must stay pending
        // as the only item.
        analytics(session, down, outbox).apply { projectOpened(); await { flush() } }
        val id = outbox.pending().single().event.eventId
        await { analytics(session, ApiClient(session.environment.apiBaseURL), outbox).flush() }
        assertTrue(outbox.pending().isEmpty())
        // Delivered under its own event id, with the wire name of PROJECT_OPEN.
        assertEquals(AnalyticsEventName.PROJECT_OPEN.wire, BackendStub.backend.analyticsEvents[id]!!.jsonObject["name"]!!.jsonPrimitive.content)
    }
}
