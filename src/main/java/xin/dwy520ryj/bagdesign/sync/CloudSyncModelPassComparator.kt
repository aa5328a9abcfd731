package xin.dwy520ryj.bagdesign.sync

/**
 * Sorts newest first by comparing strings. Missing updatedAt values sort last.
 */
internal class CloudSyncModelPassComparator : Comparator<CloudProjectSummary> {
    /** 按 updatedAt 降序（缺失按空串）。 */
    override fun compare(a: CloudProjectSummary, b: CloudProjectSummary): Int =
        (b.updatedAt ?: "").compareTo(a.updatedAt ?: "")
}
