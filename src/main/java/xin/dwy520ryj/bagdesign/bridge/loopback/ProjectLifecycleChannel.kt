/*
 * Holds the channel name as a compile-time constant, usable in annotations and when-branches.
 */
package xin.dwy520ryj.bagdesign.bridge.loopback

internal object ProjectLifecycleChannel {

    const val name: String = "project.lifecycle"
}
