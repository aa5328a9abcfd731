package xin.dwy520ryj.bagdesign.sync

/** Names the cloud sync verbs in one place. */
object ProjectSyncVerbs {
    const val status = "status"
    const val export = "export"
    /**
     * Callers use importCloud, but the verb string sent is "import".
     */
    const val importCloud = "import"
    const val applyCloudDeletion = "applyCloudDeletion"
    const val keepBoth = "keepBoth"
    const val markSynced = "markSynced"
    const val markCloudDeleted = "markCloudDeleted"
}
