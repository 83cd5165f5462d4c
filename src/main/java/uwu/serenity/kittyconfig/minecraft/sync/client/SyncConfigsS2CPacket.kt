/*
 * Bundles a map of config ids to raw bytes, a set of quarantined ids and an edit flag into one
 * packet, and Type gives its buffer format. encode writes the map size, each key followed by its
 * bytes, then the quarantined count and ids, then the flag. decode must read in exactly that
 * order, because the buffer carries no field markers.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import net.minecraft.network.FriendlyByteBuf
import uwu.serenity.kittynetwork.api.type.PacketType

data class SyncConfigsS2CPacket(val configs: Map<String, ByteArray>, val quarantined: Set<String>, val canEdit: Boolean) {
    object Type : PacketType<SyncConfigsS2CPacket> {
        override val clazz: Class<SyncConfigsS2CPacket> = SyncConfigsS2CPacket::class.java

        override fun decode(buf: FriendlyByteBuf): SyncConfigsS2CPacket {
            // If a key repeats, associate keeps the last value read; a count of zero gives an
            // empty map.
            val configs = (0 until buf.m_130242_()).associate {
                buf.m_130277_() to buf.m_130052_()
            }
            val quarantined = (0 until buf.m_130242_()).mapTo(mutableSetOf()) {
                buf.m_130277_()
            }
            val canEdit = buf.readBoolean()

            return SyncConfigsS2CPacket(configs, quarantined, canEdit)
        }

        override fun SyncConfigsS2CPacket.encode(buf: FriendlyByteBuf) {
            buf.m_130130_(configs.size)
            configs.forEach { (key, value) ->
                buf.m_130070_(key)
                buf.m_130087_(value)
            }

            buf.m_130130_(quarantined.size)
            quarantined.forEach { buf.m_130070_(it) }

            buf.writeBoolean(canEdit)
        }
    }
}
