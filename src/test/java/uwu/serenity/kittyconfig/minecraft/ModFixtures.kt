/*
 * Provides the Minecraft-side fixtures: four configs with different sync annotations, and a Host
 * object that builds the Forge mod once, registers the client event handlers and loads the object
 * configs. Host.start creates a MinecraftServer in a temporary directory and posts
 * ServerStartedEvent under the requested Dist; stop posts ServerStoppingEvent and clears the
 * singleplayer server. Tests then use join and edit to drive connections and client edit packets,
 * and last to read the most recent packet of a given type that a player received.
 */
package uwu.serenity.kittyconfig.minecraft

import com.mojang.authlib.GameProfile
import java.util.UUID
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import net.minecraft.client.Minecraft
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.server.ServerStartedEvent
import net.minecraftforge.event.server.ServerStoppingEvent
import net.minecraftforge.fml.loading.FMLEnvironment
import uwu.serenity.kittyconfig.Config
import uwu.serenity.kittyconfig.Even
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.KittyConfigImpl
import uwu.serenity.kittyconfig.elements.ConfigElement
import uwu.serenity.kittyconfig.forge.KittyConfigForge
import uwu.serenity.kittyconfig.forge.KittyConfigForgePlugin
import uwu.serenity.kittyconfig.load
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.sync.EditConfigC2SPacket
import uwu.serenity.kittyconfig.serialization.internal.KittyConfigSerializerImpl
import uwu.serenity.kittyconfig.tempDir
import uwu.serenity.kittyconfig.validation.Range

/**
 * Each field carries a different kind of validator: a Range, the plugin's Even, and
 * ValidResourceLocation. The sync tests use it to trigger failures.
 */
@Config("test/synced")
@SyncToClient
object SyncedConfig : KittyConfig, KittyConfigImpl {
    var level: @Range(0, 10) Int = 3
    var even: @Even Int = 2
    var block: @ValidResourceLocation String = "minecraft:stone"

    override val `kittyConfigImpl$id` = javaClass.getAnnotation(Config::class.java).id
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this)
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}

/**
 * disconnectOnError is set, so a failing value here disconnects players, as ModRulesTest checks.
 */
@Config("test/critical")
@SyncToClient(disconnectOnError = true)
object CriticalConfig : KittyConfig, KittyConfigImpl {
    var count: @Even Int = 2

    override val `kittyConfigImpl$id` = javaClass.getAnnotation(Config::class.java).id
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this)
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}

/**
 * Marked as a per-world config. Its default seed of 7 is what a world folder without a file ends
 * up with.
 */
@Config("test/world")
@LevelConfig
object WorldConfig : KittyConfig, KittyConfigImpl {
    var seed = 7

    override val `kittyConfigImpl$id` = javaClass.getAnnotation(Config::class.java).id
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this)
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}

/**
 * This is a class rather than an object, so a test can build two instances with the same id and
 * check that the registry keeps the first one.
 */
@Config("test/duplicate")
class DuplicateConfig : KittyConfig, KittyConfigImpl {
    var value = 1

    override val `kittyConfigImpl$id` = javaClass.getAnnotation(Config::class.java).id
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this)
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}

/** Does the host's part, as ForgeHostExample does: the mod is constructed once per JVM. */
object Host {
    /**
     * The mod is constructed on first access to Host, so once per JVM.
     */
    val mod = KittyConfigForge()
    /**
     * Built under Dist.CLIENT so that the plugin is created in a client environment.
     */
    val clientPlugin = withDist(Dist.CLIENT) { KittyConfigForgePlugin() }

    init {
        // The client handlers are registered through their file class, looked up by name.
        MinecraftForge.EVENT_BUS.register(Class.forName("uwu.serenity.kittyconfig.forge.client.KittyConfigForgeClientKt"))
        // Loading each object config registers it, so the registry and sync tests can find them by
        // id.
        SyncedConfig.load()
        CriticalConfig.load()
        WorldConfig.load()
    }

    /**
     * Sets the Dist only for the block and always restores DEDICATED_SERVER afterwards, even if
     * the block throws, so every test starts on a dedicated server.
     */
    fun <T> withDist(dist: Dist, block: () -> T): T {
        FMLEnvironment.dist = dist
        try { return block() } finally { FMLEnvironment.dist = Dist.DEDICATED_SERVER }
    }

    /**
     * The UUID is derived from the name bytes, so the same name gives the same id on every call;
     * the permission tests depend on that.
     */
    fun profile(name: String) = GameProfile(UUID.nameUUIDFromBytes(name.toByteArray()), name)

    fun start(owner: GameProfile? = null, dist: Dist = Dist.DEDICATED_SERVER): MinecraftServer {
        // Touching mod forces Host's initialisation (the mod, handlers and config loads) before
        // the server event is posted.
        mod
        // The start event is posted under the given Dist, so with Dist.CLIENT and an owner the
        // handlers see a singleplayer client.
        return MinecraftServer(tempDir(), owner).also { withDist(dist) { MinecraftForge.EVENT_BUS.post(ServerStartedEvent(it)) } }
    }

    fun stop(server: MinecraftServer) {
        MinecraftForge.EVENT_BUS.post(ServerStoppingEvent(server))
        // Clears the singleplayer server so that the next test does not start with an owner.
        Minecraft.getInstance().singleplayerServer = null
    }

    /**
     * The !! makes the test fail if the server refuses the connection.
     */
    fun join(server: MinecraftServer, name: String) = server.connect(profile(name))!!

    /** The connected client asks to set one field of SyncedConfig. */
    fun edit(field: String, value: Int) = ConfigSync.CHANNEL.sendToServer(EditConfigC2SPacket(SyncedConfig.`kittyConfigImpl$id`,
        ConfigSync.SERIALFORMAT.encodeToByteArray(MapSerializer(String.serializer(), Int.serializer()), mapOf(field to value))))

    /**
     * Filters the player's received packets by type; last() throws if none was received.
     */
    inline fun <reified T> ServerPlayer.last(): T = received.filterIsInstance<T>().last()
}
