/*
 * Serializes java.util.UUID for kotlinx.serialization as a primitive string in lowercase, so the
 * encoded text does not depend on the input's case.
 */
package xin.dwy520ryj.bagdesign.api

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// UUID 以小写字符串编码；解码接受大小写。
object UuidSerializer : KSerializer<UUID> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("xin.dwy520ryj.bagdesign.api.UUID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString().lowercase())
    /**
     * UUID.fromString accepts hex digits in either case and throws IllegalArgumentException for
     * malformed text.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}
