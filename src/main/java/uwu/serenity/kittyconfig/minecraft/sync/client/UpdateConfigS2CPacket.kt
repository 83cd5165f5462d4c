/*
 * Carries one config id with its new byte content. Type's encode writes the id and then the bytes,
 * and decode reads them back in that same order.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import net.minecraft.network.FriendlyByteBuf
import uwu.serenity.kittynetwork.api.type.PacketType

data class UpdateConfigS2CPacket(val id: String, val newData: ByteArray) {
    object Type : PacketType<UpdateConfigS2CPacket> {
        override val clazz: Class<UpdateConfigS2CPacket> = UpdateConfigS2CPacket::class.java

        override fun decode(buf: FriendlyByteBuf): UpdateConfigS2CPacket {
            val id = buf.m_130277_()
            val newData = buf.m_130052_()

            return UpdateConfigS2CPacket(id, newData)
        }

        override fun UpdateConfigS2CPacket.encode(buf: FriendlyByteBuf) {
            buf.m_130070_(id)
            buf.m_130087_(newData)
        }
    }
}
