/*
 * Serializable packet carrying lists of ConfigSync errors grouped by string key.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import kotlinx.serialization.Serializable
import uwu.serenity.kittynetwork.api.Packet

@Packet @Serializable
data class ConfigSyncCompleteC2SPacket(val errors: Map<String, List<ConfigSync.Error>>)
