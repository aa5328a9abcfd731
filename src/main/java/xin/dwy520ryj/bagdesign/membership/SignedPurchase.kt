package xin.dwy520ryj.bagdesign.membership

import java.util.UUID

/**
 * A purchase together with its signed transaction payload.
 */
data class SignedPurchase(
    val transactionId: ULong,
    val productId: String,
    val appAccountToken: UUID? = null,
    val signedTransaction: String,
    val signedRenewalInfo: String? = null,
)
