package uwu.serenity.kittyconfig.minecraft.sync

import kotlinx.serialization.Serializable
import uwu.serenity.kittynetwork.api.Packet

/**
 * What failed when the client applied an UpdateConfigS2CPacket.
 */
@Packet @Serializable
data class ConfigUpdateErrorsC2SPacket(val id: String, val errors: List<ConfigSync.Error>)
