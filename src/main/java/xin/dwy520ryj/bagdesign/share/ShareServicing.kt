/*
 * Declares the suspending calls the share model makes against the share backend, each keyed by
 * project id and authorised by an access token. Every method lists the same eight ShareFailure
 * types, and the model turns them into display text.
 */
package xin.dwy520ryj.bagdesign.share

/** 可注入的 share 服务接口。 */
interface ShareServicing {
    @Throws(
        ShareFailure.Conflict::class, ShareFailure.NotFound::class, ShareFailure.QuotaExceeded::class,
        ShareFailure.Revoked::class, ShareFailure.Server::class, ShareFailure.TooLarge::class,
        ShareFailure.Unauthorized::class, ShareFailure.UnsupportedCover::class,
    )
    /**
     * The model treats both a null result and NotFound as no share.
     */
    suspend fun get(projectId: String, accessToken: String): ProjectShare?

    @Throws(
        ShareFailure.Conflict::class, ShareFailure.NotFound::class, ShareFailure.QuotaExceeded::class,
        ShareFailure.Revoked::class, ShareFailure.Server::class, ShareFailure.TooLarge::class,
        ShareFailure.Unauthorized::class, ShareFailure.UnsupportedCover::class,
    )
    /**
     * The model calls this only once the project's sync state is Synced.
     */
    suspend fun publish(projectId: String, accessToken: String): ProjectShare

    @Throws(
        ShareFailure.Conflict::class, ShareFailure.NotFound::class, ShareFailure.QuotaExceeded::class,
        ShareFailure.Revoked::class, ShareFailure.Server::class, ShareFailure.TooLarge::class,
        ShareFailure.Unauthorized::class, ShareFailure.UnsupportedCover::class,
    )
    /**
     * Adds one cover image's bytes and returns the updated share. The model calls it once per
     * cover, in list order, after clearCovers.
     */
    suspend fun addCover(projectId: String, data: ByteArray, accessToken: String): ProjectShare

    @Throws(
        ShareFailure.Conflict::class, ShareFailure.NotFound::class, ShareFailure.QuotaExceeded::class,
        ShareFailure.Revoked::class, ShareFailure.Server::class, ShareFailure.TooLarge::class,
        ShareFailure.Unauthorized::class, ShareFailure.UnsupportedCover::class,
    )
    /**
     * This is the first step of replacing covers. The model discards its returned share.
     */
    suspend fun clearCovers(projectId: String, accessToken: String): ProjectShare

    @Throws(
        ShareFailure.Conflict::class, ShareFailure.NotFound::class, ShareFailure.QuotaExceeded::class,
        ShareFailure.Revoked::class, ShareFailure.Server::class, ShareFailure.TooLarge::class,
        ShareFailure.Unauthorized::class, ShareFailure.UnsupportedCover::class,
    )
    /**
     * Returns the share in its revoked state, which the model keeps as current instead of clearing
     * it.
     */
    suspend fun revoke(projectId: String, accessToken: String): ProjectShare
}
