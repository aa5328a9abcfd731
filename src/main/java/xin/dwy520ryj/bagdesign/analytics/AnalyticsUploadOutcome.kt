package xin.dwy520ryj.bagdesign.analytics

/** 单批上传结果 */
enum class AnalyticsUploadOutcome {
    /** 服务端收下：可删除本批 */
    DELIVERED,

    /** 服务端拒收：重试也无用，删除丢弃 */
    REJECTED,

    /** 可恢复失败：保留队列，下次冲洗再试 */
    RETRY_LATER,
}
