/*
 * Holds one constant string naming the project sync message type.
 */
package xin.dwy520ryj.bagdesign.sync

object ProjectSyncMessages {
    const val type = "project.sync"
}
