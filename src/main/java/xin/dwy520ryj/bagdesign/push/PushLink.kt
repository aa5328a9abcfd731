package xin.dwy520ryj.bagdesign.push

import java.util.UUID

/**
 * A parsed push link. A malformed link — no `jobId` and no `projectId`, or a `jobId` that is not a UUID and no
 * `projectId` — resolves to `null`.
 */
data class PushLink(val kind: String, val jobId: UUID?, val jobType: String?, val projectId: String?, val reason: String?) {
    companion object {
        /**
         * Builds a link from the notification's `userInfo`. `kind == "sync"` or `reason == "quota"` makes it a `sync`
         * link; otherwise the kind defaults to `job`. An unparsable `jobId` is treated as absent.
         */
        fun of(userInfo: Map<String, String>): PushLink? {
            val jobId = userInfo["jobId"]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            val jobType = userInfo["jobType"]
            val projectId = userInfo["projectId"]
            val reason = userInfo["reason"]
            val explicitKind = userInfo["kind"]

            val kind = when {
                // This check comes first, so a sync or quota link is returned even when it has no
                // jobId and no projectId.
                explicitKind == "sync" || reason == "quota" -> "sync"
                // Any explicit kind other than sync is kept as it is. For example, kind "export"
                // with a valid jobId gives kind "export".
                jobId != null || projectId != null -> explicitKind ?: "job"
                else -> return null
            }

            return PushLink(kind, jobId, jobType, projectId, reason)
        }
    }
}
