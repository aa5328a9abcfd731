/*
 * Serializable wrapper whose single field is the list of server jobs.
 */
package xin.dwy520ryj.bagdesign.tasks

import kotlinx.serialization.Serializable

@Serializable
data class ServerJobList(
    val jobs: List<ServerJob>,
)
