/*
 * Tests the account screens (LoginView, AccountView, ProfileEditView, AvatarView) and the
 * AccountSession behind them against BackendStub. It also provides the helpers that other test
 * files import: unique emails, sign-in by email code, test PNGs and a reset for FileProvider
 * roots. Each test starts the app's EngineSession with startedSession. It then signs in through
 * the model with the code BackendStub recorded, and either calls the model's suspend functions
 * through await or hosts one composable in a bare ComponentActivity and taps it. Replies arrive on
 * backend threads, so the tests mostly wait on model fields, such as resendAfter, message, session
 * and busy, rather than on the UI.
 */
package xin.dwy520ryj.bagdesign.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.app.EngineSession
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

fun uniqueEmail(tag: String = "user") = "$tag-${UUID.randomUUID().toString().take(8)}@example.com"

/** Signs [email] in through the model with the code the stand-in delivered. */
fun signIn(session: EngineSession, backend: BackendRule, email: String = uniqueEmail()): AccountSession {
    // The steps run in order: the code has to be sent before emailCode can read it, and emailCode
    // throws if BackendStub delivered none to this address.
    val account = session.account
    account.email = email
    await { account.sendEmailCode() }
    account.code = backend.emailCode(email)
    await { account.completeEmailSignIn() }
    account.resendAfter = 0 // the sign-in code's countdown has run out
    // A null session means the sign-in failed, and the error carries the model's message when it
    // has one.
    return account.session ?: error(account.message ?: "not signed in")
}

/** FileProvider keeps its roots in a static map across tests: drop the previous test's app folders. */
fun freshFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * An 8×8 bitmap filled with one colour. PNG is lossless, so the quality argument has no effect.
 */
fun pngBytes(color: Int = Color.RED): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** Account jobs on LoginView, AccountView and ProfileEditView, against the backend stand-in (the sheet from MainActivity in StartJobsTest). */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    // Order 0 starts BackendStub before the compose rule launches its activity.
    @get:Rule(order = 0) val backend = BackendRule()
    // A bare ComponentActivity, so each test's setContent hosts one screen on its own rather than
    // MainActivity's shell.
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    // Scrolls the node into view first, for items below the visible part of scrolling pages such
    // as AccountView.
    private fun scrollTap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** [waitFor] that also lets the screen recompose, for conditions its effects decide. */
    private fun settle(condition: () -> Boolean) = waitFor { rule.waitForIdle(); condition() }

    @Test
    fun u1SignInWithEmailCode() {
        val session = startedSession()
        var closed = false
        rule.setContent { LoginView(session.account) { closed = true } }
        val email = uniqueEmail("u1")
        rule.onNodeWithTag("account.email").performTextInput(email)
        tap("获取验证码")
        waitFor { session.account.resendAfter > 0 }
        rule.onNodeWithTag("account.sendCode").assertIsNotEnabled()
        // A wrong code is refused and shown; the right one signs in and closes the sheet.
        rule.onNodeWithTag("account.code").performTextInput("000000")
        tap("继续")
        // The refusal arrives from the backend asynchronously, so the test waits for the model's
        // message before checking the text.
        waitFor { session.account.message != null }
        rule.onNodeWithText("验证码不正确或已过期").assertExists()
        rule.onNodeWithTag("account.code").performTextReplacement(backend.emailCode(email))
        tap("继续")
        // settle also lets the screen recompose, so the onClose callback that sets closed gets to
        // run.
        settle { closed }
        assertEquals(email, session.account.session?.email)
    }

    @Test
    fun u2RefreshTokenThenSignOutOn401() {
        val session = startedSession()
        val account = session.account
        // A 30 s lifetime leaves the new token under the 60 s refresh threshold. The finally block
        // restores 3600 so other tests do not keep refreshing.
        BackendStub.accessTokenSeconds = 30
        try {
            val first = signIn(session, backend)
            // Less than 60 s left: the next call refreshes the session first.
            val token = await { account.accessToken() }
            // A refreshed token must differ from the one sign-in returned while still belonging to
            // the same account.
            assertNotEquals(first.accessToken, token)
            assertEquals(first.accountId, account.session?.accountId)
        } finally {
            BackendStub.accessTokenSeconds = 3600
        }
        // The server ends the session elsewhere: the next call gets a 401 and signs out here.
        val token = await { account.accessToken() }
        // A separate AccountClient ends the session on the server, and the model still holds the
        // token it issued.
        await { AccountClient(AppEnvironment.current).logout(token) }
        // The next authenticated call gets a 401. The model then clears its session and shows the
        // Unauthorized message.
        await { account.updateDisplayName("x") }
        assertNull(account.session)
        assertEquals(AccountFailure.Unauthorized.displayMessage, account.message)
    }

    @Test
    fun u4ChangeAndRemoveAvatar() {
        val session = startedSession()
        signIn(session, backend)
        rule.setContent { ProfileEditView(session.account) {} }
        tap("更换头像")
        // The file is written before the picker result is delivered, so the Uri in the result
        // points at real PNG bytes.
        val file = File(rule.activity.cacheDir, "avatar.png").apply { writeBytes(pngBytes()) }
        val activity = shadowOf(rule.activity)
        // Robolectric records the picker request instead of showing it. The result goes back to
        // that same request with a file Uri.
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The hash appears only after the upload succeeds, and then the preview must show.
        waitFor { session.account.avatarSha256 != null }
        rule.onNodeWithTag("profile.avatar.preview").assertExists()
        tap("移除头像")
        // The wait also needs busy to be false, so the removal call has finished before the UI is
        // checked.
        waitFor { session.account.avatarSha256 == null && !session.account.busy }
        rule.onNodeWithTag("profile.avatar.preview").assertDoesNotExist()
        rule.onNodeWithText("移除头像").assertDoesNotExist()
    }

    @Test
    fun u5ShowAvatar() {
        val session = startedSession()
        val signed = signIn(session, backend)
        // The avatar is uploaded through the model first, so AvatarView gets an account id and
        // hash that BackendStub can serve.
        await { session.account.updateAvatar(pngBytes(Color.BLUE), "image/png") }
        val sha = session.account.avatarSha256!!
        rule.setContent { AvatarView(signed.accountId, sha, fallbackInitial = "Z") }
        // The initial shows until the avatar arrives from GET v1/accounts/{id}/avatar (no auth).
        waitFor { rule.onAllNodesWithText("Z").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun u6LogOut() {
        val session = startedSession()
        signIn(session, backend)
        var closed = false
        rule.setContent { AccountView(session) { closed = true } }
        // Logging out must call onClose and clear the model's session.
        scrollTap("退出登录")
        settle { closed }
        assertNull(session.account.session)
    }

    @Test
    fun u7DeleteAccount() {
        val session = startedSession()
        val email = uniqueEmail("u7")
        signIn(session, backend, email)
        val account = session.account
        // The content switches on isSignedIn, so once deletion signs the account out, LoginView
        // replaces AccountView.
        rule.setContent { if (account.isSignedIn) AccountView(session) {} else LoginView(account) {} }
        scrollTap("获取注销验证码")
        waitFor { account.resendAfter > 0 }
        rule.onNodeWithTag("account.deletionCode").performTextInput(backend.emailCode(email))
        // The delete button opens a confirmation, and "注销" in it submits the request.
        rule.onNodeWithTag("account.delete").performScrollTo().performClick()
        tap("注销")
        // Deletion signs the account out and records a pending deletion. LoginView then shows a
        // notice, matched as a substring because the rest of its text varies.
        waitFor { account.session == null && account.pendingDeletion != null }
        waitFor { rule.onAllNodesWithText("账号将于", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun u8CancelPendingDeletion() {
        val session = startedSession()
        val email = uniqueEmail("u8")
        signIn(session, backend, email)
        val account = session.account
        // The deletion is requested through the model, so the test starts from the signed-out
        // state with a pending deletion.
        await { account.sendDeletionCode() }
        await { account.requestDeletion(backend.emailCode(email)) }
        assertNull(account.session)
        rule.setContent { LoginView(account) {} }
        account.resendAfter = 0 // the deletion code's countdown has run out
        // On LoginView with a pending deletion, this button sends the code that the cancel field
        // expects.
        tap("获取验证码")
        waitFor { account.resendAfter > 0 }
        rule.onNodeWithTag("account.cancelCode").performTextInput(backend.emailCode(email))
        tap("撤销注销")
        // Cancelling signs the account back in and clears the pending deletion.
        waitFor { account.session != null }
        assertNull(account.pendingDeletion)
    }

    @Test
    fun u9ExportData() {
        val session = startedSession()
        val email = uniqueEmail("u9")
        signIn(session, backend, email)
        // Without this, FileProvider would resolve the export file against an earlier test's
        // cached roots.
        freshFileProviderRoots()
        rule.setContent { AccountView(session) {} }
        scrollTap("导出数据")
        waitFor { session.account.exportFile != null }
        // The exported JSON must contain the signed-in email.
        assertTrue(session.account.exportFile!!.readText().contains(email))
        scrollTap("分享导出文件")
        // Sharing starts a chooser. Its EXTRA_INTENT is the send intent, which must carry JSON as
        // a content Uri rather than a file path.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/json", send.type)
        assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
    }

    @Test
    fun u10RedeemCode() {
        val session = startedSession()
        signIn(session, backend)
        rule.setContent { AccountView(session) {} }
        rule.onNodeWithTag("account.redeem").performClick()
        // Selects the text field inside the redeem dialog rather than any other editable field on
        // the page.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("BD-NOPE-0000")
        tap("兑换")
        // The stand-in knows no valid code: its message is shown and the plan stays free.
        waitFor { session.membership.message != null }
        rule.onNodeWithText("兑换码无效").assertExists()
        // A refused code must leave the plan on the free label.
        assertEquals("免费版", session.membership.planLabel)
    }
}
