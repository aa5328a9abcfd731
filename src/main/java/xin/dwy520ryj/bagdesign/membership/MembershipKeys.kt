package xin.dwy520ryj.bagdesign.membership

// Stable entitlement feature and quota keys.
object MembershipKeys {
    /**
     * Values are matched as plain strings, so changing one breaks the label lookups that use it.
     */
    const val contentMember = "content.member"
    const val exportMakePackage = "export.make-package"

    const val aiRequestsPerDay = "ai-requests-per-day"
    const val aiChatMessagesPerDay = "ai-chat-messages-per-day"
    const val aiImagesPerDay = "ai-images-per-day"
    const val aiReviewsPerDay = "ai-reviews-per-day"

    /**
     * MembershipLabels.quota shows this quota as a byte size, not a count.
     */
    const val cloudStorageBytes = "cloud-storage-bytes"

    // Features available without any membership data from the network.
    val offlineDefaults: Set<String> = setOf(exportMakePackage)

    // Subscription product IDs.
    val productIds: List<String> = listOf("xin.dwy520ryj.bagdesign.pro.monthly", "xin.dwy520ryj.bagdesign.pro.yearly")
}
