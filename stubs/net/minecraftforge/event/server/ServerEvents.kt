// Stand-in for Forge (host program, not rebuilt): only the members this project calls.
package net.minecraftforge.event.server

import net.minecraft.server.MinecraftServer

class ServerStartedEvent(val server: MinecraftServer)

class ServerStoppingEvent(val server: MinecraftServer)
