// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
package net.minecraft.server.level

import com.mojang.authlib.GameProfile
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer

/** A player on the server; [received] keeps every packet sent to it. */
class ServerPlayer(val server: MinecraftServer, private val profile: GameProfile) {
    val received = mutableListOf<Any>()
    var disconnectReason: String? = null

    fun m_36316_(): GameProfile = profile

    /** Disconnects the player. */
    fun m_9231_() = server.disconnect(this, Component.literal("Disconnected"))
}
