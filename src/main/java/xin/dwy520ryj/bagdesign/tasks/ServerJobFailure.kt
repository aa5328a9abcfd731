/*
 * Serializable server job failure; retryable defaults to false when absent.
 */
package xin.dwy520ryj.bagdesign.tasks

import kotlinx.serialization.Serializable

@Serializable
data class ServerJobFailure(
    val code: String,
    val message: String,
    val retryable: Boolean = false,
)
