/*
 * Empty server-to-client signal that a config edit failed a permission check.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import kotlinx.serialization.Serializable
import uwu.serenity.kittynetwork.api.Packet

@Packet
@Serializable
data object FailedPermissionCheckS2CPacket
