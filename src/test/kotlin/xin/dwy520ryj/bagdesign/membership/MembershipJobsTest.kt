/*
 * Checks membership under Robolectric. paywall() starts a session, signs in against the backend
 * rule, renders PaywallView over the session's MembershipModel, and waits for both a status and a
 * product list. The screen tests check the paywall's labels and that subscribing or restoring
 * leaves the account unpaid. The last two tests build a MembershipModel by hand from a fake
 * storefront, and in one case a client that logs submissions. They check which owned purchases
 * resume() sends, and that a purchase the backend will not confirm is neither granted nor
 * finished.
 */
package xin.dwy520ryj.bagdesign.membership

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.util.UUID
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.dwy520ryj.bagdesign.BackendRule
import xin.dwy520ryj.bagdesign.account.signIn
import xin.dwy520ryj.bagdesign.await
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.startedSession
import xin.dwy520ryj.bagdesign.waitFor

/** Membership jobs on PaywallView; there is no Play store here, so every account stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class MembershipJobsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /** A store that owns [owned] and records what is finished (tests only). */
    private class OwnedStore(val owned: List<SignedPurchase>) : MembershipStorefront {
        val finished = mutableListOf<ULong>()
        override suspend fun products(ids: List<String>) = emptyList<MembershipProduct>()
        override suspend fun purchase(productId: String, accountToken: UUID) = PurchaseResult.Cancelled
        override suspend fun currentEntitlements() = owned
        override suspend fun finish(transactionId: ULong) { finished += transactionId }
        override fun updates() = emptyFlow<SignedPurchase>()
        override suspend fun sync() {}
    }

    /**
     * Every call is delegated to `inner` except submit, which logs the purchase before forwarding
     * it.
     */
    private class Recording(val inner: MembershipServicing) : MembershipServicing by inner {
        val submitted = mutableListOf<SignedPurchase>()
        override suspend fun submit(purchase: SignedPurchase, accessToken: String): MembershipStatus {
            submitted += purchase
            return inner.submit(purchase, accessToken)
        }
    }

    /**
     * Each purchase is for the first product id, with a payload built from `id`. `account` may be
     * null to model a purchase made without an account.
     */
    private fun purchase(id: ULong, account: UUID?) = SignedPurchase(
        id, MembershipKeys.productIds[0], account,
        """{"productId":"${MembershipKeys.productIds[0]}","purchaseToken":"tok-$id","purchaseState":0}""", "sig",
    )

    private fun paywall(): MembershipModel {
        val session = startedSession()
        signIn(session, backend)
        rule.setContent { PaywallView(session.membership) {} }
        // Both a status and products are needed before the free and Pro columns can render.
        waitFor { session.membership.status != null && session.membership.products.isNotEmpty() }
        return session.membership
    }

    @Test
    fun u11CheckMembership() {
        val membership = paywall()
        // Free column from the account's own status, Pro column from the offered product; cached per account.
        rule.onNodeWithText("升级 Bag Design Pro").assertExists()
        rule.onNodeWithText("20 次").assertExists()
        rule.onNodeWithText("200 次").assertExists()
        val id = membership.account.session!!.accountId
        val prefs = rule.activity.getSharedPreferences("bagdesign.app", Context.MODE_PRIVATE)
        // The status is cached in shared preferences under a key that includes the account id.
        assertNotNull(prefs.getString("bagdesign.membership.$id", null))
    }

    @Test
    fun u12OpenPaywallWithDefaultProducts() {
        paywall()
        // No Play store answers here: the offline catalogue is shown.
        rule.onNodeWithText("Pro 月度").assertExists()
        rule.onNodeWithText("US$24.99 每年").assertExists()
    }

    @Test
    fun u13SubscribeEndsUnpaid() {
        val membership = paywall()
        // The subscribe button's label has no space between the price and 每年, unlike the catalogue
        // line.
        rule.onNodeWithText("订阅 US$24.99每年").performClick()
        // purchasing returning to null together with a message means the purchase flow has ended.
        waitFor { membership.purchasing == null && membership.message != null }
        rule.onNodeWithText(membership.message!!).assertExists()
        assertFalse(membership.current!!.isPaid)
        rule.onNodeWithText("升级 Bag Design Pro").assertExists()
    }

    @Test
    fun u14RestorePurchases() {
        val membership = paywall()
        // The subscribe bar floats over the page's foot, so the button is tapped by its click action.
        rule.onNodeWithText("恢复购买").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { !membership.restoring && membership.message != null }
        rule.onNodeWithText("无法连接应用商店").assertExists()
        assertFalse(membership.current!!.isPaid)
    }

    @Test
    fun u15ResumeSubmitsOwnPurchasesOnly() {
        val session = startedSession()
        val accountId = signIn(session, backend).accountId
        val client = Recording(MembershipClient(AppEnvironment.current))
        // There are three purchases: one tied to the signed-in account, one tied to a random other
        // account, and one with no account.
        val store = OwnedStore(listOf(purchase(1u, accountId), purchase(2u, UUID.randomUUID()), purchase(3u, null)))
        val model = MembershipModel(session.account, client, store, rule.activity)
        await { model.resume() }
        // Only 1 and 3 are sent. The purchase tied to another account is skipped, while the one
        // without an account is still submitted.
        assertEquals(listOf(1uL, 3uL), client.submitted.map { it.transactionId })
        // None of the submissions made the plan paid.
        assertEquals("free", model.current!!.plan)
    }

    @Test
    fun resubmittedPurchaseIsRefusedAndStaysUnpaid() {
        val session = startedSession()
        val accountId = signIn(session, backend).accountId
        val store = OwnedStore(emptyList())
        val model = MembershipModel(session.account, MembershipClient(AppEnvironment.current), store, rule.activity)
        await { model.refresh() }
        val bought = purchase(7u, accountId)
        // The same purchase is submitted twice. Both calls return false, so a repeat is refused
        // too.
        repeat(2) { assertFalse(await { model.submit(bought, surfaceErrors = true) }) }
        // The stand-in cannot verify it with the store: no membership, and the purchase is left unacknowledged.
        assertTrue(model.message!!.contains("会员未开通"))
        assertFalse(model.current!!.isPaid)
        // An empty `finished` list shows the model never calls finish on the store when submission
        // fails.
        assertTrue(store.finished.isEmpty())
    }
}
