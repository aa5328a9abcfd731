/*
 * Declares the suspending membership calls: reading status, redeeming a code, and submitting a
 * signed purchase. Each call takes an access token and returns a MembershipStatus, and signals
 * failure with AccountFailure cases or MembershipRejection.
 */
package xin.dwy520ryj.bagdesign.membership

import kotlin.jvm.Throws

import xin.dwy520ryj.bagdesign.account.AccountFailure

interface MembershipServicing {
    @Throws(
        AccountFailure.EmailAlreadyUsed::class,
        AccountFailure.PendingDeletion::class,
        AccountFailure.Server::class,
        AccountFailure.Unauthorized::class,
        MembershipRejection::class,
    )
    suspend fun status(accessToken: String): MembershipStatus

    @Throws(
        AccountFailure.EmailAlreadyUsed::class,
        AccountFailure.PendingDeletion::class,
        AccountFailure.Server::class,
        AccountFailure.Unauthorized::class,
        MembershipRejection::class,
    )
    suspend fun redeem(code: String, accessToken: String): MembershipStatus

    @Throws(
        AccountFailure.EmailAlreadyUsed::class,
        AccountFailure.PendingDeletion::class,
        AccountFailure.Server::class,
        AccountFailure.Unauthorized::class,
        MembershipRejection::class,
    )
    /**
     * Same failure list and return type as status and redeem.
     */
    suspend fun submit(purchase: SignedPurchase, accessToken: String): MembershipStatus
}
