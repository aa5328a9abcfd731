package xin.dwy520ryj.bagdesign.membership

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Storefront without store data: it offers no products and no entitlements, and every
 * purchase comes back as cancelled.
 */
class EmptyMembershipStorefront : MembershipStorefront {
    override suspend fun products(ids: List<String>): List<MembershipProduct> = emptyList()

    /**
     * Returns Cancelled for any id, even ones products never listed.
     */
    override suspend fun purchase(productId: String, accountToken: UUID): PurchaseResult =
        PurchaseResult.Cancelled

    override suspend fun currentEntitlements(): List<SignedPurchase> = emptyList()

    override suspend fun sync() = Unit

    override suspend fun finish(transactionId: ULong) = Unit

    /**
     * Completes immediately without emitting, so collectors return at once.
     */
    override fun updates(): Flow<SignedPurchase> = emptyFlow()
}
