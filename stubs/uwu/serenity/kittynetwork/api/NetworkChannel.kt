// Stand-in for the maker's networking library (not served): a small working replacement written
// from its callers. Every packet is encoded to bytes and decoded again before its handler runs.
// Handlers run on the caller's thread; the client side of every connection is the client in this
// JVM, as in singleplayer.
package uwu.serenity.kittynetwork.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import net.minecraft.client.Minecraft
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.serialization.readSerializable
import uwu.serenity.kittynetwork.serialization.writeSerializable

/** Marks a @Serializable class that is sent as a packet. */
@Target(AnnotationTarget.CLASS)
annotation class Packet

enum class HandlerThread { MAIN, NETWORK }

object PlayerLookup {
    fun all(server: MinecraftServer): List<ServerPlayer> = server.players.toList()
}

@Suppress("UNCHECKED_CAST")
class NetworkChannel(val id: ResourceLocation, val version: Int, registrations: NetworkChannel.() -> Unit) {
    private val types = HashMap<Class<*>, PacketType<Any>>()
    private val tasks = mutableListOf<ConfigurationTask.Factory>()
    private val configurationS2C = HashMap<Class<*>, (ConfigurationContext.Client, Any) -> Unit>()
    private val configurationC2S = HashMap<Class<*>, (ConfigurationContext.Server, Any, MinecraftServer) -> Unit>()
    private val playS2C = HashMap<Class<*>, (Any) -> Unit>()
    private val playC2S = HashMap<Class<*>, (Any, MinecraftServer, ServerPlayer) -> Unit>()

    init {
        registrations()
        CHANNELS += this
    }

    fun registerConfigurationTask(factory: ConfigurationTask.Factory) {
        tasks += factory
    }

    fun <T : Any> registerConfigurationS2C(type: PacketType<T>, thread: HandlerThread, handler: (ConfigurationContext.Client, T) -> Unit) {
        configurationS2C[register(type)] = handler as (ConfigurationContext.Client, Any) -> Unit
    }

    fun <T : Any> registerConfigurationC2S(type: PacketType<T>, thread: HandlerThread, handler: (ConfigurationContext.Server, T, MinecraftServer) -> Unit) {
        configurationC2S[register(type)] = handler as (ConfigurationContext.Server, Any, MinecraftServer) -> Unit
    }

    inline fun <reified T : Any> registerConfigurationC2S(thread: HandlerThread, noinline handler: (ConfigurationContext.Server, T, MinecraftServer) -> Unit) =
        registerConfigurationC2S(serializableType(T::class.java, serializer<T>()), thread, handler)

    fun <T : Any> registerPlayS2C(type: PacketType<T>, thread: HandlerThread, handler: (T) -> Unit) {
        playS2C[register(type)] = handler as (Any) -> Unit
    }

    inline fun <reified T : Any> registerPlayS2C(thread: HandlerThread, noinline handler: (T) -> Unit) =
        registerPlayS2C(serializableType(T::class.java, serializer<T>()), thread, handler)

    fun <T : Any> registerPlayC2S(type: PacketType<T>, thread: HandlerThread, handler: (T, MinecraftServer, ServerPlayer) -> Unit) {
        playC2S[register(type)] = handler as (Any, MinecraftServer, ServerPlayer) -> Unit
    }

    inline fun <reified T : Any> registerPlayC2S(thread: HandlerThread, noinline handler: (T, MinecraftServer, ServerPlayer) -> Unit) =
        registerPlayC2S(serializableType(T::class.java, serializer<T>()), thread, handler)

    private fun register(type: PacketType<*>): Class<*> {
        types[type.clazz] = type as PacketType<Any>
        return type.clazz
    }

    /** Encodes the packet to bytes and decodes it again, as the other side would read it. */
    private fun transfer(packet: Any, to: String): Any {
        val type = types[packet.javaClass] ?: error("Packet ${packet.javaClass.name} is not registered on $id")
        val buf = FriendlyByteBuf()
        with(type) { packet.encode(buf) }
        val bytes = buf.toByteArray()
        println("[network] ${packet.javaClass.simpleName} (${bytes.size} bytes) -> $to")
        return type.decode(FriendlyByteBuf(bytes))
    }

    fun sendToPlayer(player: ServerPlayer, packet: Any) {
        val received = transfer(packet, player.m_36316_().name)
        player.received += received
        playS2C.getValue(received.javaClass)(received)
    }

    fun broadcast(players: Iterable<ServerPlayer>, packet: Any) = players.forEach { sendToPlayer(it, packet) }

    fun sendToServer(packet: Any) {
        val player = Minecraft.getInstance().connection ?: error("Not connected")
        val received = transfer(packet, "server")
        playC2S.getValue(received.javaClass)(received, player.server, player)
    }

    /** Both sides of a connection in its configuration phase. */
    private class Connection(val server: MinecraftServer, val player: ServerPlayer) {
        val unfinished = mutableSetOf<ConfigurationTask.Key>()
        var disconnected = false

        val serverSide: ConfigurationContext.Server = object : ConfigurationContext.Server {
            override fun sendPacket(channel: NetworkChannel, packet: Any) {
                val received = channel.transfer(packet, player.m_36316_().name)
                player.received += received
                channel.configurationS2C.getValue(received.javaClass)(clientSide, received)
            }

            override fun finishTask(key: ConfigurationTask.Key) {
                unfinished -= key
            }

            override fun disconnect(message: Component) {
                disconnected = true
                server.disconnect(player, message)
            }
        }

        val clientSide: ConfigurationContext.Client = object : ConfigurationContext.Client {
            override fun sendPacket(channel: NetworkChannel, packet: Any) {
                val received = channel.transfer(packet, "server")
                channel.configurationC2S.getValue(received.javaClass)(serverSide, received, server)
            }
        }
    }

    companion object {
        private val CHANNELS = mutableListOf<NetworkChannel>()

        @PublishedApi
        internal fun <T : Any> serializableType(type: Class<T>, serializer: KSerializer<T>): PacketType<T> = object : PacketType<T> {
            override val clazz = type
            override fun decode(buf: FriendlyByteBuf) = buf.readSerializable(serializer)
            override fun T.encode(buf: FriendlyByteBuf) = buf.writeSerializable(serializer, this)
        }

        /**
         * Runs every registered configuration task for a connecting player. True when each one
         * finished and none disconnected the player.
         */
        fun configure(server: MinecraftServer, player: ServerPlayer): Boolean {
            val connection = Connection(server, player)
            for (factory in CHANNELS.flatMap { it.tasks }) {
                val task = factory.create(server, player.m_36316_())
                connection.unfinished += task.key
                with(task) { connection.serverSide.run() }
                if (connection.disconnected) return false
            }
            if (connection.unfinished.isNotEmpty()) {
                server.disconnect(player, Component.literal("Configuration tasks not finished: ${connection.unfinished}"))
                return false
            }
            return true
        }
    }
}
