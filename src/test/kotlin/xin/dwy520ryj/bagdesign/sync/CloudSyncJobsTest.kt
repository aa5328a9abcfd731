/*
 * Runs cloud sync end to end under Robolectric. Each test starts an engine session and signs it in
 * against the backend that BackendRule serves. It then creates or edits projects through lifecycle
 * commands and checks the result in two places: the session's own sync model, and the cloud as
 * read directly by a separate CloudSyncClient using the same account's token. Every asynchronous
 * step is wrapped in await or followed by waitFor before the next check. pushFromElsewhere writes
 * to the cloud behind the session's back, which is how these tests produce changes from another
 * device.
 */
package xin.dwy520ryj.bagdesign.sync

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.account.AccountView
import xin.dwy520ryj.bagdesign.account.cloudUsageText
import xin.dwy520ryj.bagdesign.account.signIn
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.loopback.projectLifecycle
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.shell.resolveKeepBoth
import xin.dwy520ryj.bagdesign.shell.resolveUseCloud
import xin.dwy520ryj.bagdesign.shell.resolveUseLocal
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** Cloud sync jobs against the loopback engine and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncJobsTest {
    /**
     * Order 0 makes the backend the outer rule, so it is up before the compose rule starts its
     * activity and is torn down after it.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * This client is separate from the session's sync, so reads and pushes through it show what
     * the cloud really holds. It acts as the signed-in account because every call passes the
     * session's access token.
     */
    private val cloud = CloudSyncClient(AppEnvironment.current)

    /**
     * Gives an empty list while editorState or its project lifecycle is still null, so a waitFor
     * over it keeps waiting instead of throwing.
     */
    private fun projects(session: EngineSession) = session.editorState?.projectLifecycle?.projects.orEmpty()

    /**
     * Project names are unique within each test, so the id of the first project with the requested
     * name is the one just created.
     */
    private fun newProject(session: EngineSession, name: String): String {
        await { session.sendLifecycle("new", mapOf("templateId" to "golden-tote", "name" to name)) }
        waitFor { projects(session).any { it.name == name } }
        return projects(session).first { it.name == name }.projectId
    }

    /** Another device replaces the cloud copy's name ([CloudSyncClient] with the same account). */
    private fun pushFromElsewhere(session: EngineSession, projectId: String, name: String) {
        val token = await { session.account.accessToken() }
        // The cloud's current revision is read first so the push below builds on it, which moves
        // the cloud ahead of the session's last synced copy.
        val detail = await { cloud.project(projectId, token) }
        // Copies the cloud document and changes only its name. The cast throws if the stored
        // document is not a JSON object.
        val document = JSONValue.Obj((detail.document as JSONValue.Obj).value + ("name" to JSONValue.Str(name)))
        await { cloud.push(projectId, CloudPush(detail.revision, name, document, emptyList()), token) }
    }

    /** A pass started now, or the one already running, has finished. */
    private fun syncNow(session: EngineSession) {
        await { session.sync.syncNow() }
        // Waiting for isSyncing to turn false is what makes the pass count as finished, whether or
        // not this call started it.
        waitFor { !session.sync.isSyncing }
    }

    @Test
    fun c1SyncsASavedProjectAutomatically() {
        val session = startedSession()
        signIn(session, backend)
        // A short debounce lets the automatic pass run soon after the rename, because this test
        // never calls syncNow.
        session.sync.debounceMs = 100
        val id = newProject(session, "自动同步")
        await { session.sendLifecycle("rename", mapOf("projectId" to id, "name" to "自动同步 2")) }
        // Synced only reflects the session's view, so the cloud listing is checked as well. Its
        // single() throws if the id is missing or appears twice.
        waitFor { session.sync.stateFor(id) == CloudSyncModel.ProjectStateMark.Synced }
        val listed = await { cloud.list(session.account.accessToken()) }.projects.single { it.projectId == id }
        assertEquals("自动同步 2", listed.name)
    }

    @Test
    fun c2SyncNowFromTheAccountPage() {
        val session = startedSession()
        signIn(session, backend)
        val id = newProject(session, "立即同步")
        // The page is shown with an empty callback. The tap on its "立即同步" control is the only
        // thing that starts a pass here.
        rule.setContent { AccountView(session) {} }
        rule.onNodeWithText("立即同步").performScrollTo().performClick()
        waitFor { session.sync.stateFor(id) == CloudSyncModel.ProjectStateMark.Synced && !session.sync.isSyncing }
        // Usage must be set once the pass finishes, or !! throws. The page must show exactly the
        // text cloudUsageText makes from that value.
        rule.onNodeWithText(cloudUsageText(session.sync.usage!!)).assertExists()
    }

    @Test
    fun c3RestoresACloudOnlyProject() {
        val session = startedSession()
        signIn(session, backend)
        val token = await { session.account.accessToken() }
        // Builds a fixed id of 30 characters: "prj_" followed by "c3" repeated 13 times, which is
        // 26 characters.
        val id = "prj_" + "c3".repeat(13)
        val document = JSONValue.Obj(mapOf("projectId" to JSONValue.Str(id), "name" to JSONValue.Str("云端的包")))
        // Pushing at revision 0 creates the project in the cloud only. The session never had it
        // locally.
        await { cloud.push(id, CloudPush(0, "云端的包", document, emptyList()), token) }
        syncNow(session)
        // After one pass, the cloud-only list holds exactly this id and nothing else.
        assertEquals(listOf(id), session.sync.cloudOnly.map { it.projectId })
        await { session.sync.restore(id) }
        waitFor { projects(session).any { it.projectId == id && it.name == "云端的包" } }
        // Once the project is restored locally, it leaves the cloud-only list.
        assertTrue(session.sync.cloudOnly.isEmpty())
    }

    @Test
    fun c4ConflictAndItsThreeResolutions() {
        val session = startedSession()
        signIn(session, backend)
        session.sync.debounceMs = 60_000 // no automatic pass between the steps below
        // The three projects line up by index with the three resolutions below: use local, use
        // cloud and keep both.
        val ids = listOf("本机", "云端", "两份").map { newProject(session, it) }
        // This first pass gives every project a synced baseline, so the later edits on both sides
        // count as conflicts.
        syncNow(session)
        // Edited here and on another device since the last sync: each is a conflict.
        for (id in ids) {
            pushFromElsewhere(session, id, "云端改过")
            await { session.sendLifecycle("rename", mapOf("projectId" to id, "name" to "本机改过")) }
        }
        syncNow(session)
        assertEquals(3, session.sync.conflictCount)
        // Reads the project list afresh on each call, because the resolutions rename projects and
        // add a copy.
        fun project(id: String) = projects(session).first { it.projectId == id }

        await { resolveUseLocal(session, project(ids[0])) }
        await { resolveUseCloud(session, project(ids[1])) }
        await { resolveKeepBoth(session, project(ids[2])) }
        // Both use-cloud and keep-both must leave the original id carrying the cloud's name.
        waitFor { session.sync.conflictCount == 0 && project(ids[1]).name == "云端改过" && project(ids[2]).name == "云端改过" }
        val listed = await { cloud.list(session.account.accessToken()) }.projects.associateBy { it.projectId }
        assertEquals("本机改过", listed.getValue(ids[0]).name)
        // A value of 3 means use-local uploaded a new revision on top of the other device's push,
        // which itself followed the first sync's upload.
        assertEquals(3L, listed.getValue(ids[0]).revision)
        // Keep-both keeps the local edit in a separate copy, named with the suffix checked here.
        assertTrue(projects(session).any { it.name == "本机改过（本机副本）" })
        assertTrue(ids.all { session.sync.stateFor(it) == CloudSyncModel.ProjectStateMark.Synced })
    }
}
