/*
 * Subscribes this file's top-level functions to the Forge event bus on the client only, so logging
 * out of a server notifies ConfigSyncClient that the player left.
 */
@file:Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "kittyconfig")

package uwu.serenity.kittyconfig.forge.client

import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.ClientPlayerNetworkEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigSyncClient

@SubscribeEvent
fun onClientDisconnect(event: ClientPlayerNetworkEvent.LoggingOut) {
    ConfigSyncClient.onLeaveServer()
}
