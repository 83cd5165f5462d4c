/*
 * Connects the kittyconfig Minecraft layer to the Forge lifecycle: construction runs the shared
 * init and registers these handlers on the Forge event bus. When a server starts, config sync
 * starts and level configs load. As it stops, sync closes and level configs unload. A datapack
 * sync resyncs configs for players.
 */
package uwu.serenity.kittyconfig.forge

import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.OnDatapackSyncEvent
import net.minecraftforge.event.server.ServerStartedEvent
import net.minecraftforge.event.server.ServerStoppingEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.loading.FMLEnvironment
import uwu.serenity.kittyconfig.minecraft.KittyConfigMc
import uwu.serenity.kittyconfig.minecraft.KittyConfigMcPlugin
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync

@Mod("kittyconfig")
class KittyConfigForge {
    init {
        KittyConfigMc.init()
        MinecraftForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onStartServer(event: ServerStartedEvent) {
        ConfigSync.startServer(event.server)
        KittyConfigMcPlugin.loadLevelConfigs(
            event.server,
            Dist.CLIENT == FMLEnvironment.dist
        )
    }

    @SubscribeEvent
    fun onStopServer(event: ServerStoppingEvent) {
        ConfigSync.closeServer()
        KittyConfigMcPlugin.unloadLevelConfigs()
    }

    @SubscribeEvent
    fun onDataPackSyncEvent(event: OnDatapackSyncEvent) {
        // A null player means the sync is sent to every player rather than one joining, so each
        // listed player is resynced.
        if (event.player == null) {
            event.players.forEach(ConfigSync::resyncConfigs)
        }
    }
}
