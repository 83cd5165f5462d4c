// Stand-in for the maker's networking library (not served): a small working replacement written
// from its callers. Every packet is encoded to bytes and decoded again before its handler runs.
package uwu.serenity.kittynetwork.serialization

import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import net.minecraft.network.FriendlyByteBuf

/** The binary format that packets and synced configs travel in. */
fun newByteBufStuff(module: SerializersModule): BinaryFormat = Cbor { serializersModule = module }

private val FORMAT = newByteBufStuff(EmptySerializersModule())

fun <T> FriendlyByteBuf.writeSerializable(serializer: SerializationStrategy<T>, value: T) =
    writeByteArray(FORMAT.encodeToByteArray(serializer, value))

fun <T> FriendlyByteBuf.readSerializable(deserializer: DeserializationStrategy<T>): T =
    FORMAT.decodeFromByteArray(deserializer, readByteArray())
