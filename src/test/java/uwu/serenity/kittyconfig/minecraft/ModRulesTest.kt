/*
 * Tests the rules that config sync rests on: who may edit server configs, when a failing config
 * disconnects players, quarantine, and the singleplayer owner. JUnit makes a new test instance per
 * test method, so each test gets its own dedicated server from the field initialiser. After each
 * test, stop restores KittyConfigConfig and the changed fields, then stops that server.
 */
package uwu.serenity.kittyconfig.minecraft

import net.minecraft.client.Minecraft
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uwu.serenity.kittyconfig.elements.getField
import uwu.serenity.kittyconfig.reset
import uwu.serenity.kittyconfig.minecraft.config.KittyConfigConfig
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.sync.client.QuarantinedConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.SyncConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.UpdateConfigS2CPacket

/** The rules that the mod jobs rest on. */
class ModRulesTest {
    private val server = Host.start()

    @AfterEach
    fun stop() {
        KittyConfigConfig.reset()
        CriticalConfig.getField<Int>("count")!!.value = 2
        SyncedConfig.getField<Int>("even")!!.value = 2
        Host.stop(server)
    }

    /**
     * Sets the permission level for the profile's id, connects that player, and reads canEdit from
     * the single sync packet it receives. Every call connects a new player.
     */
    private fun canEdit(server: MinecraftServer, name: String, level: Int = 0): Boolean {
        server.permissionLevels[Host.profile(name).id] = level
        return server.connect(Host.profile(name))!!.received.filterIsInstance<SyncConfigsS2CPacket>().single().canEdit
    }

    @Test
    fun `who may edit`() {
        // With the default required level, 4 is enough and 3 is not.
        assertTrue(canEdit(server, "Op", 4), "-1 asks for the server's operator level")
        assertFalse(canEdit(server, "Player", 3))

        KittyConfigConfig.requiredPermissionLevel = 2
        assertTrue(canEdit(server, "Helper", 2))
        assertFalse(canEdit(server, "Guest", 1))
        // An allowed-players entry can be a name or a UUID string, and it grants editing at level
        // 0.
        KittyConfigConfig.allowedPlayers = listOf("Guest2", Host.profile("ById").id.toString())
        assertTrue(canEdit(server, "Guest2"))
        assertTrue(canEdit(server, "ById"))
        // A denied player cannot edit even at level 4.
        KittyConfigConfig.deniedPlayers = listOf("Denied")
        assertFalse(canEdit(server, "Denied", 4))
    }

    @Test
    fun `a failing config disconnects the player only when it says so`() {
        // 3 fails Even with WARNING. SyncedConfig does not ask for a disconnect, so Steve joins
        // anyway and only a message is logged.
        SyncedConfig.getField<Int>("even")!!.value = 3
        val steve = Host.join(server, "Steve")
        assertEquals("Failed to sync configs:test/synced\n even: [WARNING] 3 is odd", server.messages.single())
        assertTrue(steve in server.players)

        CriticalConfig.getField<Int>("count")!!.value = 3
        ConfigSync.updateAfterLoad(CriticalConfig)
        assertFalse(steve in server.players)
        assertEquals("Disconnected", steve.disconnectReason)

        assertNull(server.connect(Host.profile("Alex")))
        assertTrue(server.messages.last().contains("test/critical\n count: [WARNING] 3 is odd"))
    }

    @Test
    fun `quarantined configs are left out of syncs and resyncs`() {
        // A quarantined config is left out of the sync packet's configs and listed under
        // quarantined instead.
        ConfigSync.setQuarantine(SyncedConfig)
        val alex = Host.join(server, "Alex")
        val sync = alex.received.filterIsInstance<SyncConfigsS2CPacket>().single()
        assertFalse("test/synced" in sync.configs)
        assertEquals(setOf("test/synced"), sync.quarantined)
        ConfigSync.resyncConfigs(alex)
        assertTrue(alex.received.filterIsInstance<UpdateConfigS2CPacket>().none { it.id == "test/synced" })
        // Clearing the quarantine sends every player a packet with an empty set of ids.
        ConfigSync.clearQuarantine(SyncedConfig)
        assertEquals(emptySet<String>(), alex.received.filterIsInstance<QuarantinedConfigsS2CPacket>().last().ids)
    }

    @Test
    fun `the singleplayer owner is not synced, and a client on a remote server keeps per-world configs`() {
        val owner = Host.profile("Owner")
        // A server with an owner counts as singleplayer: the owner receives no packets but is
        // still counted as a player.
        val singleplayer = MinecraftServer(uwu.serenity.kittyconfig.tempDir(), owner)
        val player = singleplayer.connect(owner)!!
        assertTrue(player.received.isEmpty() && player in singleplayer.players)
        assertTrue(Host.clientPlugin.shouldLoadConfig(WorldConfig))

        // With the singleplayer server cleared, joining counts as being on a remote server, so the
        // client skips the per-world config but still loads SyncedConfig.
        Minecraft.getInstance().singleplayerServer = null
        Host.join(server, "Steve")
        assertFalse(Host.clientPlugin.shouldLoadConfig(WorldConfig))
        assertTrue(Host.clientPlugin.shouldLoadConfig(SyncedConfig))
    }
}
