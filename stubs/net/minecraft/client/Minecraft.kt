// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
package net.minecraft.client

import com.mojang.authlib.GameProfile
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/** The client in this JVM; [connection] is the server side of its current connection. */
class Minecraft private constructor() {
    @JvmField
    var player: LocalPlayer? = null
    var singleplayerServer: MinecraftServer? = null
    var connection: ServerPlayer? = null
        private set

    fun connect(serverPlayer: ServerPlayer) {
        connection = serverPlayer
        player = LocalPlayer(serverPlayer.m_36316_())
    }

    fun disconnect(serverPlayer: ServerPlayer) {
        if (connection !== serverPlayer) return
        connection = null
        player = null
    }

    /** The singleplayer server, if any. */
    fun m_91092_(): MinecraftServer? = singleplayerServer

    /** The remote server the client is connected to, if any. */
    fun m_91089_(): MinecraftServer? = connection?.server?.takeIf { it !== singleplayerServer }

    companion object {
        private val INSTANCE = Minecraft()

        @JvmStatic
        fun getInstance() = INSTANCE
        @JvmStatic
        fun m_91087_() = INSTANCE
    }
}

/** The client's player; chat lines it is shown are printed and kept. */
class LocalPlayer(val profile: GameProfile) {
    val chat = mutableListOf<String>()

    fun displayClientMessage(message: Component, overlay: Boolean) {
        chat += message.string
        println("[chat ${profile.name}] ${message.string}")
    }
}
