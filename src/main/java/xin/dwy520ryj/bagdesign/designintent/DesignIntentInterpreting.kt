package xin.dwy520ryj.bagdesign.designintent

import xin.dwy520ryj.bagdesign.tasks.TaskHandle

/** AI 理解意图 seam. */
interface DesignIntentInterpreting {
    suspend fun interpret(text: String, templateKey: String?, idempotencyKey: String): DesignIntentResponse

    /** Photo interpretation (multi-slot). */
    suspend fun interpretPhoto(
        jpegs: List<ByteArray>,
        note: String?,
        templateKey: String?,
        idempotencyKey: String,
    ): DesignIntentResponse

    /**
     * Photo interpretation with a [handle] for the running task.
     * Implementations without task support fall back to the plain call
     * (see default below).
     */
    suspend fun interpretPhoto(
        jpegs: List<ByteArray>,
        note: String?,
        templateKey: String?,
        idempotencyKey: String,
        handle: TaskHandle?,
    ): DesignIntentResponse = interpretPhoto(jpegs, note, templateKey, idempotencyKey)

    /**
     * 选背袋类型 — the bag-type (箱型) options. Default is empty.
     */
    @Throws(
        DesignIntentFailure.Busy::class,
        DesignIntentFailure.DailyAllowance::class,
        DesignIntentFailure.Network::class,
        DesignIntentFailure.RateLimited::class,
        DesignIntentFailure.Schema::class,
        DesignIntentFailure.Server::class,
        DesignIntentFailure.Unauthorized::class,
    )
    /**
     * Unless overridden, this returns an empty list without any network call, so the default never
     * throws the listed failures and callers get no bag-type choices to show.
     */
    suspend fun bagTypes(): List<BagTypeChoice> = emptyList()
}
