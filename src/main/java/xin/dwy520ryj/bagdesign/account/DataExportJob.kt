/*
 * Holds a serializable export job record: UuidSerializer encodes the UUID id, while status and
 * both timestamps stay plain strings.
 */
package xin.dwy520ryj.bagdesign.account

import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer

@Serializable
data class DataExportJob(
    @Serializable(UuidSerializer::class)
    val exportId: UUID,
    val status: String,
    val createdAt: String,
    val expiresAt: String,
)
