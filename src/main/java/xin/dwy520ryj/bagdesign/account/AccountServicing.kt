/*
 * Declares the suspending account operations: email-code sign-in, token refresh, profile and
 * avatar changes, data export, and scheduling or cancelling deletion. Sign-in, refresh and
 * deletion cancellation take an install token and return an AccountSession, while every call on an
 * existing account takes an access token.
 */
package xin.dwy520ryj.bagdesign.account

import java.util.UUID

interface AccountServicing {
    suspend fun requestEmailCode(
        email: String,
        purpose: String,
        installToken: String,
    ): EmailCodeAccepted

    suspend fun completeEmailSignIn(
        email: String,
        emailCode: String,
        installToken: String,
    ): AccountSession

    suspend fun refresh(
        refreshToken: String,
        installToken: String,
    ): AccountSession

    suspend fun profile(accessToken: String): AccountProfile

    suspend fun updateProfile(
        displayName: String?,
        accessToken: String,
    ): AccountProfile

    suspend fun uploadAvatar(
        data: ByteArray,
        contentType: String,
        accessToken: String,
    ): AccountProfile

    suspend fun deleteAvatar(accessToken: String): AccountProfile

    /**
     * Unlike downloadExport, this result is nullable, so callers must handle a null return.
     */
    suspend fun avatar(
        accountId: UUID,
        accessToken: String,
    ): ByteArray?

    suspend fun logout(accessToken: String)

    suspend fun cancelDeletion(
        method: String,
        email: String?,
        emailCode: String?,
        installToken: String,
    ): AccountSession

    suspend fun requestExport(accessToken: String): DataExportJob

    suspend fun downloadExport(
        exportId: UUID,
        accessToken: String,
    ): ByteArray

    suspend fun requestDeletionEmailCode(accessToken: String): EmailCodeAccepted

    /**
     * emailCode is nullable here, and requestDeletionEmailCode is the matching call that requests
     * a deletion email code.
     */
    suspend fun requestDeletion(
        method: String,
        emailCode: String?,
        accessToken: String,
    ): AccountDeletionSchedule
}
