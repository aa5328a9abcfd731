/*
 * Wraps the Google Play Billing client behind `MembershipStorefront` for subscription memberships:
 * it lists products, runs the purchase flow, lists owned subscriptions and acknowledges them.
 * `products()` fills `catalog`, which `purchase()` reads. `purchase()` parks a deferred in
 * `purchaseCompletion`, and the `listener` completes that deferred while also emitting to
 * `updateFlow`. Every purchase turned into a `SignedPurchase` by `signed()`, whether from the
 * listener or from `currentEntitlements()`, is stored in `pending` under a fresh handle. That
 * handle is the only way `finish()` can find and acknowledge the purchase later. Connection state
 * is rechecked lazily by `ensureReady()` before each Play call.
 */
package xin.dwy520ryj.bagdesign.membership

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import xin.dwy520ryj.bagdesign.account.AccountFailure

/**
 * Google Play Billing 会员门店：查询订阅商品、发起购买、查询当前权益，并 acknowledge 已处理的购买。
 *
 * 构造时即发起一次 Billing 连接；之后每次使用前若未就绪则再连一次。
 */
class BillingMembershipStore(
    context: Context,
    private val activityProvider: () -> Activity?,
) : MembershipStorefront {

    /**
     * The billing client is built from the application context, not from the context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * 购买结果广播流——只转发能映射到会员商品的购买（[SignedPurchase]）；
     * 取消与失败经由 `purchaseCompletion` 交给 `purchase()` 的调用方。
     */
    private val updateFlow = MutableSharedFlow<SignedPurchase>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Only one purchase can be awaited at a time: each `purchase()` call overwrites this field,
     * and the listener completes whatever deferred it holds at that moment.
     */
    private var purchaseCompletion: CompletableDeferred<PurchaseResult>? = null
    private var connection: CompletableDeferred<Boolean>? = null
    /**
     * Serialises reconnects so that concurrent callers start at most one connection; the second
     * caller rechecks `isReady` once it holds the lock.
     */
    private val connectMutex = Mutex()
    /**
     * 待 acknowledge 的购买，按 `signed()` 分配的递增 handle 索引；`finish()` 据此取出并 acknowledge。
     */
    private val pending = mutableMapOf<ULong, Purchase>()
    /**
     * 商品目录缓存——`products()` 查到的 `ProductDetails` 存在这里，`purchase()` 直接取用；
     * 缓存未命中时 `purchase()` 会先补查一次。
     */
    private val catalog = mutableMapOf<String, ProductDetails>()
    /**
     * `getAndIncrement` starting at 1 hands out handles 1, 2, 3 and so on, so 0 is never a valid
     * handle.
     */
    private val sequence = AtomicLong(1L)

    /**
     * Play calls this with the outcome of a launched purchase flow; each response code settles the
     * waiting `purchase()` call, if there is one.
     */
    private val listener = PurchasesUpdatedListener { result, purchases ->
        when (result.responseCode) {
            // 连接中断按网络异常处理，而不是当作用户取消。
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                purchaseCompletion?.completeExceptionally(AccountFailure.Network)
            BillingClient.BillingResponseCode.OK -> {
                // `mapNotNull` calls `signed()` on every purchase in the callback, so all
                // membership purchases get a pending handle even though only the first is emitted
                // and returned.
                val signed = (purchases ?: emptyList()).mapNotNull { it.signed() }
                // An OK result with no membership purchase, such as a null list or only
                // non-membership products, is reported as `Cancelled`.
                if (signed.isNotEmpty()) {
                    // 先广播再 complete——同一购买两条路径都能收到。
                    updateFlow.tryEmit(signed.first())
                    purchaseCompletion?.complete(PurchaseResult.Purchased(signed.first()))
                } else {
                    purchaseCompletion?.complete(PurchaseResult.Cancelled)
                }
            }
            // An already-owned item is reported as `Cancelled` rather than `Purchased`; the
            // existing subscription is found through `currentEntitlements()`.
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                purchaseCompletion?.complete(PurchaseResult.Cancelled)
            // 其余失败以 `AccountFailure.Server` 抛出，消息取 Google 返回的原文。
            else -> {
                // Play can return an empty debug message, so a fixed text is used instead.
                val msg = result.debugMessage.ifEmpty { "购买未完成" }
                purchaseCompletion?.completeExceptionally(AccountFailure.Server(msg))
            }
        }
    }

    /**
     * Pending purchases are enabled for one-time products when the client is built, so the
     * purchase listener is attached from the start.
     */
    private val client = BillingClient.newBuilder(appContext)
        .setListener(listener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * Connects eagerly at construction. The result is only recorded in `connection`;
     * `ensureReady()` does not await it and relies on `client.isReady` instead.
     */
    init {
        connection = CompletableDeferred()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connection?.complete(result.responseCode == BillingClient.BillingResponseCode.OK)
            }
            // Disconnects are ignored here; the next `ensureReady()` call reconnects.
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Double-checked: a fast path returns when ready, and otherwise the readiness check is
     * repeated under the mutex before a new connection is started and awaited.
     */
    private suspend fun ensureReady(): Boolean {
        if (client.isReady) return true
        return connectMutex.withLock {
            if (client.isReady) return@withLock true
            val d = CompletableDeferred<Boolean>().also { connection = it }
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    d.complete(result.responseCode == BillingClient.BillingResponseCode.OK)
                }
                override fun onBillingServiceDisconnected() {}
            })
            // Waits at most 10 seconds. A timeout yields null, and `null == true` is false, so a
            // slow setup counts as not ready.
            withContext(Dispatchers.IO) { withTimeoutOrNull(10_000) { d.await() } == true }
        }
    }

    /**
     * Throws `Network` if not connected and `Server` on a query error. The result follows the
     * order of `ids`, drops ids that Play did not return, and repeats an entry if an id appears
     * twice; for ids [a, b] where only b is known, it returns [b].
     */
    override suspend fun products(ids: List<String>): List<MembershipProduct> {
        if (!ensureReady()) throw AccountFailure.Network
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(ids.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            })
            .build()
        val result = client.queryProductDetails(params)
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            val msg = result.billingResult.debugMessage.ifEmpty { "商品暂不可用" }
            throw AccountFailure.Server(msg)
        }
        // 缓存查到的 `ProductDetails`，供 `purchase()` 直接取用。
        result.productDetailsList?.forEach { catalog[it.productId] = it }
        return ids.mapNotNull { id ->
            val d = result.productDetailsList?.firstOrNull { it.productId == id }
                ?: return@mapNotNull null
            // Price and period come from the last pricing phase of the first offer; if there is no
            // offer, the price is empty and `period(null)` gives an empty string.
            val phase = d.subscriptionOfferDetails?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList?.lastOrNull()
            MembershipProduct(d.productId, d.name, phase?.formattedPrice.orEmpty(), period(phase?.billingPeriod))
        }
    }

    override suspend fun purchase(productId: String, accountToken: UUID): PurchaseResult {
        if (!ensureReady()) throw AccountFailure.Network
        // On a cache miss, `products()` is called (it may throw), and the catalog is then read
        // again; an id still missing ends in `Server`.
        val details = catalog[productId]
            ?: (products(listOf(productId)).let { catalog[productId] })
            ?: throw AccountFailure.Server("商品暂不可用")
        // This check runs before `purchaseCompletion` is set, so a missing activity leaves no
        // stale deferred behind.
        val activity = activityProvider() ?: throw AccountFailure.Server("购买未完成")
        val done = CompletableDeferred<PurchaseResult>()
        // The deferred must be in place before `launchBillingFlow`, because the listener may fire
        // as soon as the flow returns.
        purchaseCompletion = done

        // The first offer's token is used; if there is no offer, the builder is used without a
        // token.
        val offerDetails = details.subscriptionOfferDetails?.firstOrNull()
        val offerToken = offerDetails?.offerToken
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details).let { b ->
                if (offerToken != null) b.setOfferToken(offerToken) else b
            }.build()
        // 账户 token 以小写形式作为 `obfuscatedAccountId` 交给 Play，购买回传时据此取回归属。
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(accountToken.toString().lowercase())
            .build()

        val flowResult = client.launchBillingFlow(activity, flowParams)
        // A flow that fails to launch will never reach the listener, so the deferred is cleared
        // here; a cancellation at launch returns `Cancelled` instead of throwing.
        if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
            purchaseCompletion = null
            if (flowResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                return PurchaseResult.Cancelled
            }
            throw AccountFailure.Server(flowResult.debugMessage.ifEmpty { "购买未完成" })
        }

        // Waits up to 300000 ms (5 minutes). On timeout it returns `Pending`; a later listener
        // callback then has no deferred to complete but still emits to `updateFlow`.
        return withTimeoutOrNull(5 * 60 * 1000L) { done.await() }
            ?: run { purchaseCompletion = null; PurchaseResult.Pending }
    }

    /**
     * Unlike `products()`, this returns an empty list when not ready or on a query error. Only
     * purchases in the `PURCHASED` state are kept, and each call registers new handles for the
     * same purchases.
     */
    override suspend fun currentEntitlements(): List<SignedPurchase> {
        if (!ensureReady()) return emptyList()
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build()
        val result = client.queryPurchasesAsync(params)
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) return emptyList()
        return result.purchasesList
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .mapNotNull { it.signed() }
    }

    override suspend fun sync() {
        // 仅确保 Billing 连接就绪。
        if (!ensureReady()) throw AccountFailure.Network
    }

    /**
     * The handle is removed first, so finishing an unknown or already-used handle does nothing; a
     * purchase that is already acknowledged is just dropped from `pending`.
     */
    override suspend fun finish(transactionId: ULong) {
        val purchase = pending.remove(transactionId) ?: return
        if (purchase.isAcknowledged) return
        try {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build()
            // Any acknowledge failure is swallowed after the entry has been removed, so the same
            // handle cannot be used to try again.
            client.acknowledgePurchase(params)
        } catch (_: Throwable) {
            // acknowledge 失败不向调用方抛出。
        }
    }

    /**
     * The flow has no replay, so collectors only see purchases emitted after they subscribe.
     */
    override fun updates(): SharedFlow<SignedPurchase> = updateFlow

    private fun Purchase.signed(): SignedPurchase? {
        val productId = products.firstOrNull { it in MembershipKeys.productIds } ?: return null
        val handle = sequence.getAndIncrement().toULong()
        pending[handle] = this
        val accountToken = runCatching {
            accountIdentifiers?.obfuscatedAccountId?.let(UUID::fromString)
        }.getOrNull()
        return SignedPurchase(handle, productId, accountToken, originalJson, signature)
    }

    /**
     * Only single-unit ISO-8601 periods are handled: "P1M" becomes "每月", "P3M" becomes "每 3 月",
     * and compound values such as "P1Y2M" fail `matchEntire` and give "".
     */
    private fun period(iso8601: String?): String {
        if (iso8601.isNullOrEmpty()) return ""
        val regex = Regex("""P(\d+)([DWMY])""")
        val m = regex.matchEntire(iso8601) ?: return ""
        val n = m.groupValues[1].toIntOrNull() ?: return ""
        val unit = when (m.groupValues[2]) {
            "D" -> "天"; "W" -> "周"; "M" -> "月"; "Y" -> "年"; else -> return ""
        }
        return if (n == 1) "每$unit" else "每 $n $unit"
    }

    companion object {
        /**
         * 取 Google Play 购买凭证 JSON 中的 `purchaseToken` 字段；解析失败时返回空串。
         */
        fun purchaseToken(originalJson: String): String = try {
            // A receipt with no `purchaseToken` field decodes to the default "", the same value
            // returned when parsing fails.
            json.decodeFromString(PlayPurchase.serializer(), originalJson).purchaseToken
        } catch (_: Throwable) {
            ""
        }

        @Serializable
        private data class PlayPurchase(val purchaseToken: String = "")
        /**
         * `ignoreUnknownKeys` lets a full Play receipt decode into this one-field class.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * 门店离线兜底目录：按 `ids` 的顺序返回其中已知的商品。
         */
        fun defaultProducts(ids: List<String> = MembershipKeys.productIds): List<MembershipProduct> {
            // Fixed entries with preset prices; any id in `ids` that is not listed here is dropped
            // from the result.
            val all = listOf(
                MembershipProduct("xin.dwy520ryj.bagdesign.pro.monthly", "Pro 月度", "US$2.99", "每月"),
                MembershipProduct("xin.dwy520ryj.bagdesign.pro.yearly", "Pro 年度", "US$24.99", "每年"),
            )
            return ids.mapNotNull { id -> all.firstOrNull { it.id == id } }
        }
    }
}
