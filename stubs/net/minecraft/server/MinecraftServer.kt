// Stand-in for Minecraft (host program, not rebuilt): only the members this project calls.
// The host (example/ForgeHostExample.kt or a test) starts it, connects players and sets their
// permission levels; what it sees is printed and kept.
package net.minecraft.server

import com.mojang.authlib.GameProfile
import java.nio.file.Path
import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.storage.LevelResource
import uwu.serenity.kittynetwork.api.NetworkChannel

/**
 * A server with a world folder. With an [owner] it is a singleplayer (integrated) server of the
 * client in this JVM; without one, a dedicated server.
 */
class MinecraftServer(private val worldDir: Path, private val owner: GameProfile? = null) {
    val players = mutableListOf<ServerPlayer>()
    val messages = mutableListOf<String>()
    val permissionLevels = mutableMapOf<UUID, Int>()
    var operatorLevel = 4

    init {
        if (owner != null) Minecraft.getInstance().singleplayerServer = this
    }

    /** The path of a world folder resource. */
    fun m_129843_(resource: LevelResource): Path = worldDir.resolve(resource.id)

    /** Whether this is the singleplayer owner. */
    fun m_7779_(profile: GameProfile) = profile == owner

    /** A system message: printed and kept. */
    fun m_213846_(message: Component) {
        messages += message.string
        println("[server] ${message.string}")
    }

    /** The permission level of a player. */
    fun m_129944_(profile: GameProfile) = permissionLevels[profile.id] ?: 0

    /** The permission level of an operator. */
    fun m_7022_() = operatorLevel

    /**
     * Connects a player from the client in this JVM: every registered configuration task runs
     * before it joins. Null when it was disconnected on the way.
     */
    fun connect(profile: GameProfile): ServerPlayer? {
        val player = ServerPlayer(this, profile)
        Minecraft.getInstance().connect(player)
        println("[server] ${profile.name} connecting")
        if (!NetworkChannel.configure(this, player)) return null
        players += player
        println("[server] ${profile.name} joined")
        return player
    }

    fun disconnect(player: ServerPlayer, reason: Component) {
        player.disconnectReason = reason.string
        players -= player
        println("[server] ${player.m_36316_().name} disconnected: ${reason.string}")
        Minecraft.getInstance().disconnect(player)
    }
}
