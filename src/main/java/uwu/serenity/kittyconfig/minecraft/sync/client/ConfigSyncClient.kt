/*
 * Applies config data sent by the server on the client and reports problems back. During
 * configuration, onSyncConfig decodes each received config with the registry entry's serializer.
 * It gathers missing-config, validation and decode errors, prints them to chat and the log, and
 * always answers with a completion packet. Update packets decode one config and reply only when
 * errors occur, while edit-result packets show chat messages. The shared syncedConfigs set tracks
 * ids that took server data; leaving the server or a quarantine calls load() on those ids and
 * drops them from the set.
 */
package uwu.serenity.kittyconfig.minecraft.sync.client

import java.util.concurrent.CopyOnWriteArraySet
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import uwu.serenity.kittyconfig.elements.consumeValidationResults
import uwu.serenity.kittyconfig.id
import uwu.serenity.kittyconfig.load
import uwu.serenity.kittyconfig.serializer
import uwu.serenity.kittyconfig.minecraft.KittyConfigMc
import uwu.serenity.kittyconfig.minecraft.KittyConfigRegistry
import uwu.serenity.kittyconfig.minecraft.sync.CONFIG_EDIT_DENIED
import uwu.serenity.kittyconfig.minecraft.sync.CONFIG_EDIT_FAILED
import uwu.serenity.kittyconfig.minecraft.sync.CONFIG_EDIT_SUCCESS
import uwu.serenity.kittyconfig.minecraft.sync.CONFIG_SYNC_FAILED
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync.Error
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSyncCompleteC2SPacket
import uwu.serenity.kittyconfig.minecraft.sync.ConfigUpdateErrorsC2SPacket
import uwu.serenity.kittyconfig.util.InternalKittyConfigApi
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.ValidationResult
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext

object ConfigSyncClient {

    @InternalKittyConfigApi
    fun onLeaveServer() {
        // Ids the registry no longer knows are skipped, but the whole set is still cleared
        // afterwards.
        for (loadableId in syncedConfigs) {
            KittyConfigRegistry[loadableId]?.load()
        }
        syncedConfigs.clear()
    }

    internal fun onSyncConfig(context: ConfigurationContext.Client, packet: SyncConfigsS2CPacket) {
        // Errors grouped by config id, created on the first reported error
        var errors: MutableMap<String, MutableList<Error>>? = null
        // The map is created lazily, so a sync with no problems leaves errors null and sends an
        // empty map.
        fun addError(configId: String, fieldPath: String?, severity: Severity, message: String) {
            errors = errors ?: LinkedHashMap()
            errors!!.getOrPut(configId) { mutableListOf() }.add(
                Error(severity, fieldPath, message)
            )
        }

        // The new sync replaces the old set rather than merging with it. Every id in the packet is
        // recorded, including ids that are missing locally or later fail to decode.
        syncedConfigs.clear()
        syncedConfigs.addAll(packet.configs.keys)
        KittyConfigMc.info("Received configs from server: {}", syncedConfigs)

        packet.configs.forEach { (loadableId, data) ->
            val config = KittyConfigRegistry[loadableId]
            if (config == null) {
                addError(loadableId, null, Severity.WARNING, "Config missing on client")
                return@forEach
            }
            try {
                ConfigSync.SERIALFORMAT.decodeFromByteArray(config.serializer, data)
                // Only Failed results become errors. The field path is joined with "/", so a path
                // of [general, speed] is reported as "general/speed".
                config.consumeValidationResults { field, result ->
                    if (result !is ValidationResult.Failed) return@consumeValidationResults
                    addError(loadableId, field.path.joinToString("/"), result.severity, result.message)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // A decode failure is FATAL. If the exception has no message, the error text names
                // the exception class instead.
                addError(loadableId, null, Severity.FATAL, ex.message ?: "Unknown error of type ${ex::class.java.name}")
            }
        }

        val player = Minecraft.getInstance().player
        // Chat output and error logging both need a player, so with no player the errors are only
        // sent back to the server.
        if (!errors.isNullOrEmpty() && player != null) {
            player.displayClientMessage(CONFIG_SYNC_FAILED, false)
            errors!!.forEach { (loadableId: String, error: MutableList<Error>) ->
                player.displayClientMessage(Component.literal(" - $loadableId").withStyle(ChatFormatting.RED), false)
                KittyConfigMc.error(
                    "Error(s) when loding config from server [$loadableId]:\n${
                        error.joinToString(
                            "\n"
                        ) { it.message }
                    }")
            }
        }
        // This is sent even when nothing failed, so the server always gets a completion reply.
        context.sendPacket(ConfigSync.CHANNEL, ConfigSyncCompleteC2SPacket(errors ?: emptyMap()))
    }

    internal fun onUpdateClientConfig(packet: UpdateConfigS2CPacket) {
        // Unknown ids are dropped silently. A known id is marked synced before decoding, so it
        // stays marked even if decoding throws.
        val config = KittyConfigRegistry[packet.id] ?: return
        val errors = mutableListOf<Error>()
        if (packet.id !in syncedConfigs) {
            syncedConfigs.add(packet.id)
        }
        try {
            ConfigSync.SERIALFORMAT.decodeFromByteArray(config.serializer, packet.newData)
            config.consumeValidationResults { field, result ->
                if (result !is ValidationResult.Failed) return@consumeValidationResults
                errors.add(
                    Error(
                        result.severity,
                        field.path.joinToString("/"),
                        result.message
                    )
                )
            }
        } catch (ex: Exception) {
            // Unlike the sync path, this uses toString(), which gives the exception class name
            // followed by its message.
            errors.add(Error(Severity.FATAL, null, ex.toString()))
        }
        // A clean update sends nothing back to the server.
        if (errors.isNotEmpty()) {
            ConfigSync.CHANNEL.sendToServer(ConfigUpdateErrorsC2SPacket(config.id, errors))
        }
    }

    internal fun handleQuarantined(packet: QuarantinedConfigsS2CPacket) {
        // Quarantined ids stop counting as synced and get load() called, as they do when leaving
        // the server.
        syncedConfigs.removeAll(packet.ids)
        packet.ids.forEach { loadableId ->
            KittyConfigRegistry[loadableId]?.load()
        }
    }

    internal fun onFailedPermissionsCheck(packet: FailedPermissionCheckS2CPacket) {
        Minecraft.getInstance().player?.displayClientMessage(CONFIG_EDIT_DENIED, false)
    }

    internal fun onEditSuccess(packet: ConfigEditSuccessS2CPacket) {
        Minecraft.getInstance().player?.displayClientMessage(CONFIG_EDIT_SUCCESS, false)
    }

    internal fun onEditError(packet: ConfigEditFailedS2CPacket) {
        val config = KittyConfigRegistry[packet.id] ?: return
        // The server's copy is decoded before the player check, so it is decoded even when no
        // player exists to see the message.
        ConfigSync.SERIALFORMAT.decodeFromByteArray(config.serializer, packet.serverData)
        val player = Minecraft.getInstance().player ?: return
        player.displayClientMessage(CONFIG_EDIT_FAILED, false)
        val messageComponent = Component.literal(packet.id)
        // Each error adds a line " path: [SEVERITY] message" styled by severity. Errors without a
        // path print "null" in its place.
        packet.errors.forEach { error ->
            messageComponent.append(
                Component.literal("\n ${error.path}: ")
                    .append("[${error.severity}] ${error.message}")
                    .withStyle(with(ConfigSync) { error.severity.styling() })
            )
        }
        player.displayClientMessage(messageComponent, false)
    }

    /**
     * Copy-on-write set: the loop in onLeaveServer iterates over a snapshot, so concurrent changes
     * do not disturb it.
     */
    private val syncedConfigs: MutableSet<String> = CopyOnWriteArraySet()
}
