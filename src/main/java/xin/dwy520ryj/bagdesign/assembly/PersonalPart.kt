/*
 * Holds one part variant with an optional Base64 JPEG and sync fields for kotlinx serialization;
 * the id and the image bytes are worked out from stored fields on demand.
 */
package xin.dwy520ryj.bagdesign.assembly

import android.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.api.UuidSerializer

@Serializable
data class PersonalPart(
    val variant: PartVariant,
    val referenceJPEG: String? = null,
    val updatedAt: String? = null,
    val cloudRevision: Long? = null,
    var dirty: Boolean? = null,
    val origin: String? = null,
    @Serializable(with = UuidSerializer::class)
    val publicationId: UUID? = null
) {
    /**
     * Has no backing field, so it is read from variant.key each time and never serialized.
     */
    val id: String
        get() = variant.key

    /**
     * Malformed Base64 gives null, the same as having no reference.
     */
    fun referenceBytes(): ByteArray? =
        referenceJPEG?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
}
