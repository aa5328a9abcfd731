/*
 * Holds the signed-in account's membership state for a Compose UI. It draws that state from a
 * backend service and an app store. Store purchases pass through submit, which sends them to the
 * service with an access token, finishes the transaction and hands the returned status to keep.
 * keep caches the status in SharedPreferences for each account, so init and accountChanged can
 * show it before the network answers. start must be called to begin collecting store updates and
 * resuming; calls after the first do nothing. current hides status once offlineUntil has passed,
 * so has, quota and planLabel fall back to free defaults.
 */
package xin.dwy520ryj.bagdesign.membership

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import xin.dwy520ryj.bagdesign.account.AccountFailure
import xin.dwy520ryj.bagdesign.account.AccountModel
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.config.AppEnvironment
import xin.dwy520ryj.bagdesign.config.BagDesignLog

/**
 * The default scope runs on the main dispatcher, so every Compose state write happens there. Its
 * SupervisorJob keeps one failed launch from cancelling the other.
 */
class MembershipModel(
    val account: AccountModel,
    private val client: MembershipServicing,
    private val store: MembershipStorefront,
    context: Context,
    val legal: AppEnvironment? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    companion object {
        const val productsUnavailable = "暂时无法获取订阅商品"
    }

    private var started = false
    /**
     * The raw last-known status, which may be expired; gating reads current instead.
     */
    var status by mutableStateOf<MembershipStatus?>(null)
        private set
    var products by mutableStateOf<List<MembershipProduct>>(emptyList())
        private set
    /**
     * Holds the product id of the purchase in flight; while it is non-null, further purchase calls
     * return at once.
     */
    var purchasing by mutableStateOf<String?>(null)
        private set
    var restoring by mutableStateOf(false)
        private set
    var loadingProducts by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    var loadFailed by mutableStateOf(false)
        private set

    private val defaults: SharedPreferences =
        context.getSharedPreferences("bagdesign.app", Context.MODE_PRIVATE)

    /**
     * A replaceable clock in epoch milliseconds that current compares offlineUntil against.
     */
    var now: () -> Long = {
        System.currentTimeMillis()
    }

    init {
        status = cached(account.session?.accountId)
    }

    val isSignedIn: Boolean
        get() = account.session != null

    /**
     * Yields status only when offlineUntil parses and is strictly later than now(). With
     * offlineUntil at 1000 ms, now 999 keeps it and now 1000 gives null. An unparseable timestamp
     * also gives null.
     */
    val current: MembershipStatus?
        get() = status?.takeIf {
            val until = AccountModel.parseTimestamp(it.offlineUntil)
            until != null && until > now()
        }

    val planLabel: String
        get() = MembershipLabels.plan(current?.plan ?: "free")

    /**
     * If current is null, or its entitlements are null, the answer comes from offlineDefaults;
     * otherwise only the status list decides.
     */
    fun has(entitlement: String): Boolean = current?.entitlements?.contains(entitlement)
        ?: (entitlement in MembershipKeys.offlineDefaults)

    fun quota(key: String): MembershipQuota? = current?.quotas?.get(key)

    /**
     * Reads status rather than current, so offers stay visible after the offline window expires.
     */
    fun offer(productId: String): MembershipOffer? = status?.products
        ?.firstOrNull { it.productId == productId }

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // Background updates pass surfaceErrors = false, so failures there never overwrite
            // message.
            store.updates().collect { submit(it, surfaceErrors = false) }
        }
        scope.launch {
            resume()
        }
    }

    fun accountChanged() {
        // Swaps in the new account's cached status at once, or null when signed out, before resume
        // reaches the network.
        status = cached(account.session?.accountId)
        message = null
        scope.launch {
            resume()
        }
    }

    suspend fun refresh() {
        val accountId = account.session?.accountId ?: return
        try {
            val token = account.accessToken()
            val value = client.status(token)
            keep(value, accountId)
            loadFailed = false
        } catch (failure: AccountFailure) {
            // Unauthorized surfaces a message but leaves loadFailed untouched; every other failure
            // only sets loadFailed.
            if (failure is AccountFailure.Unauthorized) {
                message = failure.displayMessage
            } else {
                loadFailed = true
            }
        } catch (_: Exception) {
            loadFailed = true
        }
    }

    suspend fun loadProducts() {
        // Guards against overlapping loads, since the flag is only cleared in finally.
        if (loadingProducts) return
        loadingProducts = true
        try {
            // Fall back to the default offer list when billing returns
            // nothing or fails.
            try {
                // Status product ids win when status has any. A missing or empty list falls back
                // to productIds, so a status with zero products still queries the default ids.
                val ids = status?.products?.map { it.productId }
                    ?: MembershipKeys.productIds
                products = store.products(ids.ifEmpty { MembershipKeys.productIds })
                    .ifEmpty { BillingMembershipStore.defaultProducts(ids.ifEmpty { MembershipKeys.productIds }) }
                if (products.isEmpty()) {
                    BagDesignLog.app.info("billing returned no products")
                }
            } catch (error: Exception) {
                BagDesignLog.app.info("billing products failed: $error")
                // The id derivation is repeated here because the try block's ids is out of scope.
                val ids = status?.products?.map { it.productId }
                    ?: MembershipKeys.productIds
                products = BillingMembershipStore.defaultProducts(ids.ifEmpty { MembershipKeys.productIds })
            }
        } finally {
            loadingProducts = false
        }
    }

    suspend fun purchase(productId: String) {
        if (purchasing != null) return
        val accountId = account.session?.accountId
        if (accountId == null) {
            message = "请先登录"
            return
        }
        purchasing = productId
        message = null
        try {
            when (val result = store.purchase(productId, accountId)) {
                is PurchaseResult.Purchased -> submit(result.purchase, surfaceErrors = true)
                is PurchaseResult.Pending -> message = "等待确认，完成后自动生效"
                is PurchaseResult.Cancelled -> Unit
            }
        } catch (failure: AccountFailure) {
            message = failure.displayMessage
        } catch (_: Exception) {
            message = "购买未完成"
        } finally {
            // Cleared on every outcome, including Cancelled and thrown failures, so a new purchase
            // can start.
            purchasing = null
        }
    }

    suspend fun redeem(code: String) {
        val accountId = account.session?.accountId
        if (accountId == null) {
            message = "请先登录"
            return
        }
        val cleaned = code.trim()
        // A blank code returns without setting any message.
        if (cleaned.isEmpty()) return
        try {
            val token = account.accessToken()
            val value = client.redeem(cleaned, token)
            keep(value, accountId)
            message = "兑换成功"
        } catch (rejection: MembershipRejection) {
            message = rejection.message
        } catch (failure: AccountFailure) {
            message = failure.displayMessage
        } catch (_: Exception) {
            message = "兑换失败，请稍后重试"
        }
    }

    suspend fun restore() {
        if (restoring || account.session == null) return
        restoring = true
        message = null
        try {
            try {
                store.sync()
            } catch (_: Exception) {
                message = "无法连接应用商店"
                // Returning here still runs the outer finally, which clears restoring.
                return
            }
            val purchases = store.currentEntitlements()
            var restored = 0
            // Counts only purchases the service accepted. If purchases exist but none are
            // accepted, message keeps whatever submit set.
            for (purchase in purchases) if (submit(purchase, surfaceErrors = true)) restored += 1
            if (purchases.isEmpty()) message = "没有可恢复的订阅"
            else if (restored > 0) message = "已恢复"
        } finally {
            restoring = false
        }
    }

    suspend fun resume() {
        val accountId = account.session?.accountId ?: return
        for (purchase in store.currentEntitlements()) {
            // Purchases tagged for another account are skipped; untagged ones are submitted.
            if (purchase.appAccountToken != null && purchase.appAccountToken != accountId) continue
            submit(purchase, surfaceErrors = false)
        }
        // Refreshing after the submissions makes the server's status the last value kept.
        refresh()
    }

    suspend fun submit(
        purchase: SignedPurchase,
        surfaceErrors: Boolean,
    ): Boolean {
        val accountId = account.session?.accountId ?: return false
        try {
            val token = account.accessToken()
            val value = client.submit(purchase, token)
            // The transaction is finished only after the service accepted it.
            store.finish(purchase.transactionId)
            keep(value, accountId)
            return true
        } catch (rejection: MembershipRejection) {
            // Rejected purchases are finished as well. Account and network failures leave the
            // transaction unfinished.
            store.finish(purchase.transactionId)
            if (surfaceErrors) message = rejection.message
            return false
        } catch (failure: AccountFailure) {
            if (surfaceErrors) message = failure.displayMessage
            return false
        } catch (_: Exception) {
            if (surfaceErrors) message = AccountFailure.Network.displayMessage
            return false
        }
    }

    private fun keep(value: MembershipStatus, accountId: UUID) {
        // Drops the result if the account changed while the request was awaited. For example, a
        // reply for account A arriving after a switch to B is discarded.
        if (account.session?.accountId != accountId) return
        status = value
        // A failed cache write is ignored, because the in-memory status is already updated.
        runCatching {
            defaults.edit()
                .putString(cacheKey(accountId), BridgeCoding.json.encodeToString(MembershipStatus.serializer(), value))
                .apply()
        }
    }

    private fun cached(accountId: UUID?): MembershipStatus? {
        if (accountId == null) return null
        val data = defaults.getString(cacheKey(accountId), null) ?: return null
        // Corrupt or unreadable cached data yields null instead of throwing.
        return runCatching { BridgeCoding.json.decodeFromString(MembershipStatus.serializer(), data) }
            .getOrNull()
    }

    private fun cacheKey(accountId: UUID): String =
        "bagdesign.membership.${accountId.toString().lowercase()}"
}
