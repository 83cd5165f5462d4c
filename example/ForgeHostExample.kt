/*
 * Runs a host program around two configs of another mod. It first sets the game folder and side
 * from the arguments, creates KittyConfigForge and loads both configs. It then starts a
 * MinecraftServer, connects one player and sends an EditConfigC2SPacket through ConfigSync.CHANNEL
 * that asks to change one CatsConfig field. After printing CatsConfig as it then stands, it
 * reloads the config and sets and then clears its quarantine. Next it posts the datapack-sync,
 * server-stopping and client-logout events, in that order. It ends by listing every regular file
 * under the game folder.
 */
import com.mojang.authlib.GameProfile
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.isRegularFile
import kotlin.io.path.walk
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer
import net.minecraft.server.MinecraftServer
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.ClientPlayerNetworkEvent
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.OnDatapackSyncEvent
import net.minecraftforge.event.server.ServerStartedEvent
import net.minecraftforge.event.server.ServerStoppingEvent
import net.minecraftforge.fml.loading.FMLEnvironment
import net.minecraftforge.fml.loading.FMLPaths
import uwu.serenity.kittyconfig.Config
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.KittyConfigImpl
import uwu.serenity.kittyconfig.annotations.Comment
import uwu.serenity.kittyconfig.elements.ConfigElement
import uwu.serenity.kittyconfig.forge.KittyConfigForge
import uwu.serenity.kittyconfig.id
import uwu.serenity.kittyconfig.load
import uwu.serenity.kittyconfig.minecraft.LevelConfig
import uwu.serenity.kittyconfig.minecraft.SyncToClient
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.sync.EditConfigC2SPacket
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.serialization.internal.KittyConfigSerializerImpl
import uwu.serenity.kittyconfig.validation.Range
import uwu.serenity.kittynetwork.serialization.newByteBufStuff

// Configs of another mod, as its author would declare them
@Config("host_example/cats")
@SyncToClient
object CatsConfig : KittyConfig, KittyConfigImpl {
    /**
     * Range is checked as a whole number, so 101 or -1 fails with severity ERROR.
     */
    @Comment("How many cats may live on the server")
    var maxCats: @Range(0, 100) Int = 10
    @Comment("What a cat says")
    var greeting = "Meow"

    override val `kittyConfigImpl$id` = javaClass.getAnnotation(Config::class.java).id
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this)
    /**
     * The cache has one slot per descriptor element; CatsConfig has two mutable properties and no
     * nested objects, so it has 2 slots, all null at first despite the non-null type.
     */
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}

/**
 * Loaded together with CatsConfig at start-up; its one element, catsPerChunk, gives a cache of 1
 * slot.
 */
@Config("host_example/world")
@LevelConfig
object WorldConfig : KittyConfig, KittyConfigImpl {
    @Comment("Cats spawned per chunk in this world")
    var catsPerChunk: @Range(0, 8) Int = 2

    override val `kittyConfigImpl$id` = javaClass.getAnnotation(Config::class.java).id
    override val `kittyConfigImpl$serializer` = KittyConfigSerializerImpl(this)
    @Suppress("UNCHECKED_CAST")
    override val `kittyConfigImpl$elementCache` =
        arrayOfNulls<ConfigElement>(`kittyConfigImpl$serializer`.descriptor.elementsCount) as Array<ConfigElement>
}

/**
 * Does the host's part, as Forge would, on the stand-ins in stubs/. Arguments: the game folder,
 * `server` (a dedicated server, the default) or `client` (singleplayer), and the edit that the
 * player asks for, `field=value` of CatsConfig.
 */
fun main(args: Array<String>) {
    // A relative path such as the default "game" is resolved against the working directory, so
    // every later resolve and relativize uses one absolute root.
    val gameDir = Path.of(args.getOrElse(0) { "game" }).toAbsolutePath()
    // Any second argument other than exactly "client", including none, runs as a dedicated server.
    val client = args.getOrNull(1) == "client"
    // limit = 2 keeps later '=' signs in the value; for example "greeting=a=b" gives field
    // "greeting" and text "a=b".
    val (field, text) = args.getOrElse(2) { "maxCats=20" }.split("=", limit = 2)

    // Both are set before KittyConfigForge is created and the configs load, so everything after
    // runs against this folder and side.
    FMLPaths.gameDir = gameDir
    FMLEnvironment.dist = if (client) Dist.CLIENT else Dist.DEDICATED_SERVER
    KittyConfigForge()
    // The client in this JVM runs the client-only subscriber
    MinecraftForge.EVENT_BUS.register(Class.forName("uwu.serenity.kittyconfig.forge.client.KittyConfigForgeClientKt"))
    CatsConfig.load()
    WorldConfig.load()

    // nameUUIDFromBytes is deterministic, so Steve has the same UUID on every run.
    val steve = GameProfile(UUID.nameUUIDFromBytes("Steve".toByteArray()), "Steve")
    // Only singleplayer gets an owner; on a dedicated server the owner is null.
    val server = MinecraftServer(gameDir.resolve("world"), owner = steve.takeIf { client })
    MinecraftForge.EVENT_BUS.post(ServerStartedEvent(server))
    // A null result ends main here, before any edit is sent or any file is listed.
    server.connect(steve) ?: return

    // The player's edit: only the edited field, in the format that configs are synced in
    val value: Any = text.toIntOrNull() ?: text.toBooleanStrictOrNull() ?: text
    // The serializer is chosen from the value's runtime class, so "maxCats=20" encodes the map
    // {"maxCats": 20} with the Int serializer.
    val data = newByteBufStuff(ConfigFormat.serializersModule)
        .encodeToByteArray(MapSerializer(String.serializer(), serializer(value.javaClass)), mapOf(field to value))
    ConfigSync.CHANNEL.sendToServer(EditConfigC2SPacket(CatsConfig.id, data))
    // Printed after the send, so it shows whether the server side applied the edit.
    println("CatsConfig on the server: maxCats=${CatsConfig.maxCats}, greeting=${CatsConfig.greeting}")

    CatsConfig.load()
    ConfigSync.setQuarantine(CatsConfig)
    ConfigSync.clearQuarantine(CatsConfig)
    MinecraftForge.EVENT_BUS.post(OnDatapackSyncEvent(server, null))
    MinecraftForge.EVENT_BUS.post(ServerStoppingEvent(server))
    MinecraftForge.EVENT_BUS.post(ClientPlayerNetworkEvent.LoggingOut())

    println("Files in the game folder:")
    // walk recurses into sub-folders; each path is printed relative to the game folder.
    gameDir.walk().filter { it.isRegularFile() }.forEach { println(" ${gameDir.relativize(it)}") }
}
