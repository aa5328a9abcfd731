/*
 * Converts raw plan names, subscription states and quota keys and values into Chinese display text
 * for the UI. Unrecognised inputs still yield a label: plans are capitalised, quota names fall
 * back to the key, and unknown subscription states show as expired.
 */
package xin.dwy520ryj.bagdesign.membership

// For the UI: plan / subscription / quota labels in Chinese.
object MembershipLabels {
    /**
     * Any non-free plan is shown with its first character uppercased, so "pro" becomes "Pro".
     */
    fun plan(plan: String): String = when (plan) {
        "free" -> "免费版"
        else -> plan.replaceFirstChar { it.uppercase() }
    }

    fun subscription(status: String): String = when (status) {
        "ACTIVE" -> "订阅中"
        "GRACE_PERIOD" -> "扣费失败，宽限期内"
        "REVOKED" -> "已退款"
        "BILLING_RETRY" -> "扣费失败"
        else -> "已过期"
    }

    /**
     * Storage is shown as a byte size, image quotas use the 张 unit and every other key uses 次, so
     * 5 becomes "5 次".
     */
    fun quota(key: String, value: Long): String = when (key) {
        MembershipKeys.cloudStorageBytes -> formatBytes(value)
        MembershipKeys.aiImagesPerDay -> "$value 张"
        else -> "$value 次"
    }

    fun quotaName(key: String): String = when (key) {
        MembershipKeys.aiRequestsPerDay -> "每日 AI"
        MembershipKeys.aiChatMessagesPerDay -> "每日 AI 助手"
        MembershipKeys.aiImagesPerDay -> "每日 AI 出图"
        MembershipKeys.aiReviewsPerDay -> "每日 AI 评审"
        MembershipKeys.cloudStorageBytes -> "云空间"
        else -> key
    }

    /**
     * Thresholds are powers of 1024 with one decimal, so 1536 gives "1.5 KB" and 1023 gives "1023
     * B". The format uses the default locale.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(bytes.toDouble() / (1024 * 1024 * 1024))
        bytes >= 1024L * 1024 -> "%.1f MB".format(bytes.toDouble() / (1024 * 1024))
        bytes >= 1024L -> "%.1f KB".format(bytes.toDouble() / 1024)
        else -> "$bytes B"
    }
}
