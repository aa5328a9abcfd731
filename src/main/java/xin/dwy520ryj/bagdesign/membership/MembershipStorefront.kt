/*
 * Abstracts a store: products by id, purchases bound to an account UUID, signed purchase reads and
 * update stream, transaction finishing, and sync.
 */
package xin.dwy520ryj.bagdesign.membership

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import xin.dwy520ryj.bagdesign.account.AccountFailure

interface MembershipStorefront {
    @Throws(AccountFailure.Network::class, AccountFailure.Server::class)
    suspend fun products(ids: List<String>): List<MembershipProduct>
    @Throws(AccountFailure.Network::class, AccountFailure.Server::class)
    suspend fun purchase(productId: String, accountToken: UUID): PurchaseResult
    suspend fun currentEntitlements(): List<SignedPurchase>
    suspend fun finish(transactionId: ULong)
    fun updates(): Flow<SignedPurchase>
    /**
     * Sync declares only network failures, whereas products and purchase also declare server
     * failures.
     */
    @Throws(AccountFailure.Network::class)
    suspend fun sync()
}
