/*
 * Serializes a whole config as a Unit value, with the serializer itself holding the state.
 * serialize and deserialize pass it and the stream to its ConfigFormat, which drives encoding
 * through the custom descriptor.
 */
package uwu.serenity.kittyconfig.serialization

import java.io.InputStream
import java.io.OutputStream
import kotlin.SubclassOptInRequired
import kotlinx.serialization.KSerializer
import uwu.serenity.kittyconfig.util.InternalKittyConfigApi

/**
 * Implementing this interface requires opting in to InternalKittyConfigApi.
 */
@SubclassOptInRequired(InternalKittyConfigApi::class)
interface KittyConfigSerializer : KSerializer<Unit> {

    override val descriptor: KittyConfigSerialDescriptor

    val format: ConfigFormat

    fun reset()

    fun serialize(stream: OutputStream) {
        @OptIn(InternalKittyConfigApi::class)
        format.serialize(this, stream)
    }

    fun deserialize(stream: InputStream) {
        @OptIn(InternalKittyConfigApi::class)
        format.deserialize(this, stream)
    }
}
