package widget

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom kotlinx.serialization serializer for the [SmiType] enum
 *
 * Instead of serializing the enum by its name (the default behavior, which
 * produces a **String**), this serializer writes and reads the enum's
 * **numeric id** (an Int).
 *
 * ## Implementation Notes
 * - kotlinx.serialization needs a predefined **descriptor**. Here we register
 *   it as `PrimitiveKind.INT`, indicating that we serialize the enum as a number.
 * - Unknown ids on deserialization cause a [SerializationException].
 */
object SmiTypeSerializer : KSerializer<SmiType> {

    /**
     * INT kind tells formats to write a bare number instead of the enum name.
     */
    override val descriptor = PrimitiveSerialDescriptor("SmiType", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: SmiType) {
        encoder.encodeInt(value.id)
    }

    /**
     * Any id that fromId cannot match fails the whole decode instead of falling back to a default.
     */
    override fun deserialize(decoder: Decoder): SmiType =
        SmiType.fromId(decoder.decodeInt())
            ?: throw SerializationException("Unknown SmiType id")
}
