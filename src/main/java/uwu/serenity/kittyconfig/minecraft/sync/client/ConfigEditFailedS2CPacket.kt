/*
 * Carries a failed config edit from server to client: the config id, the server's serialized copy
 * of that config, and the errors it reported. Type writes and reads these in one fixed order: the
 * id as UTF, the data as a byte array, a varint error count, then each Error through its
 * serializer.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import net.minecraft.network.FriendlyByteBuf
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync.Error
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.serialization.readSerializable
import uwu.serenity.kittynetwork.serialization.writeSerializable

data class ConfigEditFailedS2CPacket(
    val id: String,
    val serverData: ByteArray,
    val errors: List<Error>
) {
    object Type : PacketType<ConfigEditFailedS2CPacket> {
        override val clazz = ConfigEditFailedS2CPacket::class.java

        override fun decode(buf: FriendlyByteBuf): ConfigEditFailedS2CPacket {
            val id = buf.readUtf()
            val data = buf.readByteArray()
            // The varint count written by encode sizes the list, and each Error is read in
            // sequence, so encode and decode must keep the same field order.
            val errors = List(buf.readVarInt()) { buf.readSerializable(Error.serializer()) }
            return ConfigEditFailedS2CPacket(id, data, errors)
        }

        override fun ConfigEditFailedS2CPacket.encode(buf: FriendlyByteBuf) {
            buf.writeUtf(id)
            buf.writeByteArray(serverData)
            buf.writeVarInt(errors.size)
            errors.forEach { buf.writeSerializable(Error.serializer(), it) }
        }
    }
}
