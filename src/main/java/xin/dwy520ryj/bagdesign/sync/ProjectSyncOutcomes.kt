/*
 * Defines seven string constants for sync outcomes, and each constant's value matches its own
 * name.
 */
package xin.dwy520ryj.bagdesign.sync

object ProjectSyncOutcomes {
    const val created = "created"
    const val updated = "updated"
    const val detached = "detached"
    const val deleted = "deleted"
    const val skipped = "skipped"
    const val conflict = "conflict"
    const val unchanged = "unchanged"
}
