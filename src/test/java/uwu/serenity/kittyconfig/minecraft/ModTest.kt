/*
 * Tests each job of the mod: loading its own settings at startup, the Forge plugin's settings,
 * per-world configs on server start and stop, the initial sync on join, updates and their failure
 * reports, client edits passing through the permission and validation checks, quarantine, datapack
 * resyncs, the reload on logout, the ResourceLocation and TagKey serializers, and the registry.
 * All tests share Host and its object configs. So a test that changes SyncedConfig or
 * KittyConfigConfig puts the values back and stops its server before it returns.
 */
package uwu.serenity.kittyconfig.minecraft

import kotlin.io.path.createParentDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.SerializationException
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.ClientPlayerNetworkEvent
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.OnDatapackSyncEvent
import net.minecraftforge.fml.loading.FMLPaths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uwu.serenity.kittyconfig.CAT_REGISTRY
import uwu.serenity.kittyconfig.Cat
import uwu.serenity.kittyconfig.defaults.DefaultFormat
import uwu.serenity.kittyconfig.defaults.getDefaultConfigDirectory
import uwu.serenity.kittyconfig.elements.getField
import uwu.serenity.kittyconfig.forge.KittyConfigForgePlugin
import uwu.serenity.kittyconfig.json5.Json5Format
import uwu.serenity.kittyconfig.load
import uwu.serenity.kittyconfig.minecraft.Host.last
import uwu.serenity.kittyconfig.minecraft.config.KittyConfigConfig
import uwu.serenity.kittyconfig.minecraft.serializers.ResourceLocationSerializer
import uwu.serenity.kittyconfig.minecraft.serializers.TagKeySerializer
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditFailedS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditSuccessS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.FailedPermissionCheckS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.QuarantinedConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.SyncConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.UpdateConfigS2CPacket
import uwu.serenity.kittyconfig.plugins.Plugins
import uwu.serenity.kittyconfig.plugins.SettingsImpl
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.tempDir
import uwu.serenity.kittyconfig.validation.ValidationResult

/** One test per mod job, on the stand-in host. */
class ModTest {
    private val synced = "test/synced"

    @Test
    fun `the mod loads its settings and joins the event bus`() {
        Host.mod
        val text = FMLPaths.CONFIGDIR.get().resolve("kittyconfig.json5").readText()
        // The mod's own settings file is written with its comments and the default of -1.
        assertTrue(text.contains("// Default required player permission level to edit server configs from client.\n    // Default: -1\n    requiredPermissionLevel: -1,"), text)
        // The mod's settings config is registered under the id "kittyconfig".
        assertSame(KittyConfigConfig, KittyConfigRegistry["kittyconfig"])
        val server = Host.start()
        assertSame(server, ConfigSync.server)
        Host.stop(server)
    }

    @Test
    fun `the Forge plugin sets the folder, the format, serializers and validators`() {
        assertTrue(Plugins.first() is KittyConfigForgePlugin)
        assertEquals(FMLPaths.CONFIGDIR.get(), getDefaultConfigDirectory(SyncedConfig))
        assertEquals("json5", DefaultFormat.fileExtension)
        assertSame(ResourceLocationSerializer, ConfigFormat.serializersModule.getContextual(ResourceLocation::class))
        val block = SyncedConfig.getField<String>("block")!!
        // "Not Valid" has a capital letter and a space, so ValidResourceLocation rejects it and
        // the old value stays.
        block.value = "Not Valid"
        assertEquals("minecraft:stone", SyncedConfig.block)
        assertEquals("Not Valid is not a valid resource location", (block.lastValidationResult as ValidationResult.Failed).message)
        block.value = "minecraft:stone"

        // Running the client plugin's configure turns the directory cache off.
        with(Host.clientPlugin) { SettingsImpl.configure() }
        assertFalse(SettingsImpl.useDirectoryCache)
    }

    @Test
    fun `server start loads per-world configs and loads are broadcast`() {
        // A dedicated server reads the per-world config from the config folder, so the seed
        // becomes 11.
        FMLPaths.CONFIGDIR.get().resolve("test/world.json5").writeText("{ seed: 11 }")
        val dedicated = Host.start()
        assertEquals(11, WorldConfig.seed)
        Host.stop(dedicated)

        val owner = Host.profile("Owner")
        // With an owner and Dist.CLIENT, the per-world config is read from the world's
        // LEVEL_CONFIGS folder instead. That folder has no file yet, so the default 7 is loaded
        // and written there.
        val server = Host.start(owner, Dist.CLIENT)
        assertEquals(7, WorldConfig.seed)
        assertTrue(server.m_129843_(KittyConfigMcPlugin.LEVEL_CONFIGS).resolve("test/world.json5").readText().contains("seed: 7"))
        assertEquals(server.m_129843_(KittyConfigMcPlugin.LEVEL_CONFIGS), Host.clientPlugin.getDefaultDirectory(WorldConfig))

        val ownerPlayer = server.connect(owner)!!
        val guest = Host.join(server, "Guest")
        // A load broadcasts an update to the guest, but the singleplayer owner receives none.
        SyncedConfig.load()
        assertEquals(synced, guest.last<UpdateConfigS2CPacket>().id)
        assertTrue(ownerPlayer.received.none { it is UpdateConfigS2CPacket })
        Host.stop(server)
    }

    @Test
    fun `a joining player gets every synced config`() {
        val server = Host.start()
        val steve = Host.join(server, "Steve")
        val sync = steve.received.filterIsInstance<SyncConfigsS2CPacket>().single()
        // Every config in the sync set arrives, and since none of them fails, no message is
        // logged.
        assertEquals(setOf(synced, "test/critical", "test/world"), sync.configs.keys)
        assertFalse(sync.canEdit)
        assertTrue(steve in server.players)
        assertTrue(server.messages.isEmpty(), server.messages.toString())
        Host.stop(server)
    }

    @Test
    fun `an update is applied on the client and its failures are reported`() {
        val server = Host.start()
        val steve = Host.join(server, "Steve")
        SyncedConfig.load()
        assertEquals(synced, steve.last<UpdateConfigS2CPacket>().id)

        SyncedConfig.getField<Int>("even")!!.value = 3
        // The failure on the client is reported back to the server, together with the player's
        // name.
        ConfigSync.updateAfterLoad(SyncedConfig)
        assertEquals("Config sync error on client Steve:\n$synced\n even: [WARNING] 3 is odd", server.messages.single())
        assertTrue(steve in server.players)
        SyncedConfig.getField<Int>("even")!!.value = 2
        Host.stop(server)
    }

    @Test
    fun `an edit from a client is checked, applied and answered`() {
        val server = Host.start()
        val steve = Host.join(server, "Steve")
        val chat = Minecraft.getInstance().player!!.chat
        // Steve is not allowed to edit, so the server answers with FailedPermissionCheckS2CPacket
        // and level stays 3.
        Host.edit("level", 4)
        assertSame(FailedPermissionCheckS2CPacket, steve.received.last())
        assertEquals("You are not allowed to edit server configs", chat.last())
        assertEquals(3, SyncedConfig.level)

        KittyConfigConfig.allowedPlayers = listOf("Steve")
        Host.edit("level", 4)
        assertEquals(4, SyncedConfig.level)
        // The success packet is the second-to-last one because the update broadcast follows it.
        assertSame(ConfigEditSuccessS2CPacket, steve.received[steve.received.size - 2])
        assertEquals(synced, steve.last<UpdateConfigS2CPacket>().id)
        assertEquals("Server config edited", chat.last())

        // 40 is above 10, so the edit is refused with ERROR severity, level stays 4, and the chat
        // shows a header followed by the details.
        Host.edit("level", 40)
        assertEquals(4, SyncedConfig.level)
        val failed = steve.last<ConfigEditFailedS2CPacket>()
        assertEquals(listOf(ConfigSync.Error(uwu.serenity.kittyconfig.validation.Severity.ERROR, "level", "40 is above the maximum allowed value 10")), failed.errors)
        assertEquals(listOf("The server refused the config edit:", "$synced\n level: [ERROR] 40 is above the maximum allowed value 10"), chat.takeLast(2))

        KittyConfigConfig.allowedPlayers = listOf()
        // Reloads SyncedConfig so that the edited level does not carry over into later tests.
        SyncedConfig.load()
        Host.stop(server)
    }

    @Test
    fun `a quarantine reaches every player, whose client reloads its own copy`() {
        val server = Host.start()
        val steve = Host.join(server, "Steve")
        SyncedConfig.level = 9
        // The quarantine reaches every player, and the local copy reloads, taking level from 9
        // back to 3.
        ConfigSync.setQuarantine(SyncedConfig)
        assertEquals(setOf(synced), steve.received.filterIsInstance<QuarantinedConfigsS2CPacket>().first().ids)
        assertEquals(3, SyncedConfig.level)
        Host.stop(server)
    }

    @Test
    fun `a datapack reload resends every synced config`() {
        val server = Host.start()
        val steve = Host.join(server, "Steve")
        // A sync event for a single player resends nothing, while one with a null player resends
        // every synced config.
        MinecraftForge.EVENT_BUS.post(OnDatapackSyncEvent(server, steve))
        assertTrue(steve.received.none { it is UpdateConfigS2CPacket })
        MinecraftForge.EVENT_BUS.post(OnDatapackSyncEvent(server, null))
        assertEquals(setOf(synced, "test/critical", "test/world"), steve.received.filterIsInstance<UpdateConfigS2CPacket>().map { it.id }.toSet())
        Host.stop(server)
    }

    @Test
    fun `server stop forgets the server and reloads per-world configs from the config folder`() {
        val server = Host.start(Host.profile("Owner"), Dist.CLIENT)
        // The file is written before the stop, which reloads per-world configs from the config
        // folder, so the seed becomes 21.
        FMLPaths.CONFIGDIR.get().resolve("test/world.json5").writeText("{ seed: 21 }")
        Host.stop(server)
        assertNull(ConfigSync.server)
        assertEquals(21, WorldConfig.seed)
    }

    @Test
    fun `logging out reloads what the server overwrote`() {
        val server = Host.start()
        Host.join(server, "Steve")
        SyncedConfig.level = 8
        // Logging out reloads the local values, taking level from 8 back to 3.
        MinecraftForge.EVENT_BUS.post(ClientPlayerNetworkEvent.LoggingOut())
        assertEquals(3, SyncedConfig.level)
        Host.stop(server)
    }

    @Test
    fun `resource locations and tag keys`() {
        val json = Json5Format.serialFormat
        // The minecraft namespace is left out when encoding and assumed when decoding; an invalid
        // id throws SerializationException.
        assertEquals("\"stone\"", json.encodeToString(ResourceLocationSerializer, ResourceLocation("minecraft", "stone")))
        assertEquals("\"mymod:thing\"", json.encodeToString(ResourceLocationSerializer, ResourceLocation("mymod", "thing")))
        assertEquals(ResourceLocation("minecraft", "stone"), json.decodeFromString(ResourceLocationSerializer, "\"stone\""))
        assertThrows(SerializationException::class.java) { json.decodeFromString(ResourceLocationSerializer, "\"Bad Id\"") }

        val tags = TagKeySerializer(Cat::class)
        val tag = TagKey.create(CAT_REGISTRY, ResourceLocation("test", "fluffy"))
        // A tag is written with a leading "#", and decoding one without it throws.
        assertEquals("\"#test:fluffy\"", json.encodeToString(tags, tag))
        assertEquals(tag, json.decodeFromString(tags, "\"#test:fluffy\""))
        assertThrows(SerializationException::class.java) { json.decodeFromString(tags, "\"test:fluffy\"") }
    }

    @Test
    fun `the registry`() {
        Host.mod
        assertSame(SyncedConfig, KittyConfigRegistry[synced])
        val dir = tempDir()
        val first = DuplicateConfig()
        first.load(dir)
        dir.resolve("test/duplicate.json5").createParentDirectories().writeText("{ value: 5 }")
        val second = DuplicateConfig()
        // The second instance shares the first one's id. The registry keeps the first, and the
        // second keeps 1 even though the file says 5.
        second.load(dir)
        assertSame(first, KittyConfigRegistry["test/duplicate"])
        assertEquals(1, second.value)

        val toSync = KittyConfigRegistry.configsToSync
        assertEquals(setOf(SyncedConfig, CriticalConfig, WorldConfig), toSync.keys)
        // disconnectOnError comes from each config's SyncToClient annotation, and isPerWorld is
        // true only for the LevelConfig object.
        assertTrue(toSync.getValue(CriticalConfig).disconnectOnError && !toSync.getValue(WorldConfig).disconnectOnError)
        assertTrue(WorldConfig.isPerWorld && !SyncedConfig.isPerWorld)
    }
}
