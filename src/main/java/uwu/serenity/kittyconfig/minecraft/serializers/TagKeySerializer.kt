/*
 * Serializes tag keys as strings that start with #, for a registry chosen by the element class.
 * Decoding requires the #, looks up the class in registryMap to find the registry key, and parses
 * the rest as a resource location. The nested serializer supplies only a descriptor and throws on
 * any encode or decode.
 */
package uwu.serenity.kittyconfig.minecraft.serializers

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.minecraft.core.Registry
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import uwu.serenity.kittyconfig.minecraft.extensions.registryMap

class TagKeySerializer<T: Any>(val klass: KClass<T>): KSerializer<TagKey<T>> {
    override val descriptor: SerialDescriptor = SerialDescriptor("uwu.serenity.kittyconfig.TagKey<${klass.qualifiedName}>", String.serializer().descriptor)

    override fun serialize(encoder: Encoder, value: TagKey<T>) {
        // For example, a tag at minecraft:logs is written as #minecraft:logs. Unlike
        // ResourceLocationSerializer, the namespace is never dropped.
        encoder.encodeString("#" + value.location())
    }

    override fun deserialize(decoder: Decoder): TagKey<T> {
        val str = decoder.decodeString()
        if(!str.startsWith("#")) throw SerializationException("Tag key id must start with #: $str")
        // This fails when klass has no entry in registryMap or the entry is not a ResourceKey. The
        // generic part of the cast is unchecked, so the map entry alone ties the class to its
        // registry.
        val registry = registryMap[klass] as? ResourceKey<Registry<T>> ?: throw SerializationException("Unregistered")
        // drop(1) strips only the leading #, so #minecraft:logs parses as minecraft:logs.
        val tagLocation = ResourceLocation.tryParse(str.drop(1)) ?: throw SerializationException("Not a valid tag location: $str")
        return TagKey.create(registry, tagLocation)
    }

    internal object DescriptorOnlyTagKeySerializer: KSerializer<TagKey<*>> {
        override val descriptor = SerialDescriptor("uwu.serenity.kittyconfig.TagKey", String.serializer().descriptor)

        override fun serialize(encoder: Encoder, value: TagKey<*>) {
            throw SerializationException("This serializer can only be used for a descriptor")
        }

        override fun deserialize(decoder: Decoder): TagKey<*> {
            throw SerializationException("This serializer can only be used for a descriptor")
        }

    }
}
