/*
 * Carries a config id and raw bytes from client to server. Type writes id and then newData, and
 * decode reads them back in the same order, so encode and decode must be changed together.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import net.minecraft.network.FriendlyByteBuf
import uwu.serenity.kittynetwork.api.type.PacketType

/**
 * A client's request to replace a server config's data with [newData].
 */
data class EditConfigC2SPacket(val id: String, val newData: ByteArray) {
    object Type : PacketType<EditConfigC2SPacket> {
        override val clazz: Class<EditConfigC2SPacket> = EditConfigC2SPacket::class.java

        override fun decode(buf: FriendlyByteBuf) = EditConfigC2SPacket(buf.m_130277_(), buf.m_130052_())

        override fun EditConfigC2SPacket.encode(buf: FriendlyByteBuf) {
            buf.m_130070_(id)
            buf.m_130087_(newData)
        }
    }
}
