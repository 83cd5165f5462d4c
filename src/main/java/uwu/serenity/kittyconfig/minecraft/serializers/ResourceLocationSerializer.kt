/*
 * Converts Minecraft resource locations to and from a single string, so they are described and
 * stored as a string primitive. Names in the minecraft namespace are shortened when written.
 */
package uwu.serenity.kittyconfig.minecraft.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.minecraft.resources.ResourceLocation

object ResourceLocationSerializer: KSerializer<ResourceLocation> {
    override val descriptor = SerialDescriptor("uwu.serenity.fencierfences.ResourceLocation", String.serializer().descriptor)

    override fun serialize(encoder: Encoder, value: ResourceLocation) {
        // For example, minecraft:stone is written as stone, while mymod:gem keeps its namespace.
        // Parsing stone yields minecraft:stone again.
        if(value.namespace == "minecraft") encoder.encodeString(value.path) else encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): ResourceLocation {
        val str = decoder.decodeString()
        return ResourceLocation.tryParse(str) ?: throw SerializationException("$str is not a valid resource location")
    }

}
