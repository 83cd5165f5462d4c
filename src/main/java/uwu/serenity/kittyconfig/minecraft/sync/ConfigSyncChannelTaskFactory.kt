/*
 * When invoked, creates a ConfigSync.SyncConfigsTask for the given server and player profile.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import com.mojang.authlib.GameProfile
import net.minecraft.server.MinecraftServer
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask

internal object ConfigSyncChannelTaskFactory: ConfigurationTask.Factory {
    override fun create(server: MinecraftServer, profile: GameProfile) = ConfigSync.SyncConfigsTask(server, profile)
}
