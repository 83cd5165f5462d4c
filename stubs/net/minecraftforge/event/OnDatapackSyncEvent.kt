// Stand-in for Forge (host program, not rebuilt): only the members this project calls.
package net.minecraftforge.event

import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/** Datapacks are sent to [player], or to every player when it is null (a reload). */
class OnDatapackSyncEvent(private val server: MinecraftServer, val player: ServerPlayer?) {
    val players: List<ServerPlayer> get() = player?.let(::listOf) ?: server.players.toList()
}
