/*
 * Pairs an install id with its token, serializable via kotlinx.serialization.
 */
package xin.dwy520ryj.bagdesign.config

import kotlinx.serialization.Serializable

@Serializable
data class InstallCredential(val installId: String, val installToken: String)
