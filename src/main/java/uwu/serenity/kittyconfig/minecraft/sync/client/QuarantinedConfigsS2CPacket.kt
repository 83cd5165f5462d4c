/*
 * Wraps a set of config id strings as a packet that kotlinx.serialization encodes, with no
 * hand-written buffer codec.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import kotlinx.serialization.Serializable
import uwu.serenity.kittynetwork.api.Packet

@Packet
@Serializable
data class QuarantinedConfigsS2CPacket(val ids: Set<String>)
