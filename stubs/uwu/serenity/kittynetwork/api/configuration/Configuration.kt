// Stand-in for the maker's networking library (not served): a small working replacement written
// from its callers. Every packet is encoded to bytes and decoded again before its handler runs.
package uwu.serenity.kittynetwork.api.configuration

import com.mojang.authlib.GameProfile
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import uwu.serenity.kittynetwork.api.NetworkChannel

/** Work done for a connecting player before it joins; it ends with finishTask(key). */
interface ConfigurationTask {
    val key: Key
    fun ConfigurationContext.Server.run()

    abstract class Key

    fun interface Factory {
        fun create(server: MinecraftServer, profile: GameProfile): ConfigurationTask
    }
}

/** One side of a connection in its configuration phase. */
interface ConfigurationContext {
    fun sendPacket(channel: NetworkChannel, packet: Any)

    interface Server : ConfigurationContext {
        fun finishTask(key: ConfigurationTask.Key)
        fun disconnect(message: Component)
    }

    interface Client : ConfigurationContext
}
