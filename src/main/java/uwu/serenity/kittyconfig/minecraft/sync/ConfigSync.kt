/*
 * Keeps registered configs in step between a server and its clients over one network channel.
 * During the configuration phase, SyncConfigsTask sends the synced configs that are not
 * quarantined and then waits for the client's completion packet. onCompleteConfigSync reports that
 * packet's errors and finishes the task. In play, edits from permitted players are decoded and
 * validated, then either broadcast to all players or rejected along with the prior bytes. Reloads
 * and quarantine changes are pushed out through the server reference that startServer sets and
 * closeServer clears. The shared quarantine set keeps configs out of the initial sync and out of
 * resyncConfigs.
 */
package uwu.serenity.kittyconfig.minecraft.sync

import com.mojang.authlib.GameProfile
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.Serializable
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.id
import uwu.serenity.kittyconfig.serializer
import uwu.serenity.kittyconfig.elements.consumeValidationResults
import uwu.serenity.kittyconfig.minecraft.KittyConfigMc
import uwu.serenity.kittyconfig.minecraft.KittyConfigRegistry
import uwu.serenity.kittyconfig.minecraft.config.KittyConfigConfig
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditFailedS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditSuccessS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigSyncClient
import uwu.serenity.kittyconfig.minecraft.sync.client.FailedPermissionCheckS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.QuarantinedConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.SyncConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.UpdateConfigS2CPacket
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.util.InternalKittyConfigApi
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.ValidationResult
import uwu.serenity.kittynetwork.api.HandlerThread
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.PlayerLookup
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask
import uwu.serenity.kittynetwork.platform.createResourceLocation
import uwu.serenity.kittynetwork.serialization.newByteBufStuff

object ConfigSync {
	/**
	 * Built on first use from the config format's serializers module. Every encode here passes
	 * Unit as the value, so the bytes come from the config's serializer rather than from a value
	 * supplied by the caller.
	 */
	internal val SERIALFORMAT by lazy { newByteBufStuff(ConfigFormat.serializersModule) }

	/**
	 * A single problem reported to a client; path is null when the problem comes from an exception
	 * rather than from a field.
	 */
	@Serializable
	data class Error(
		val severity: Severity,
		val path: String?,
		val message: String,
	)

	/**
	 * Holds config ids, not configs. It is read and changed from handlers on both the MAIN and
	 * NETWORK threads, and a copy-on-write set lets iteration run while another thread adds or
	 * removes entries.
	 */
	internal val QUARANTINED: MutableSet<String> = CopyOnWriteArraySet()

	/**
	 * Protocol version 1. Each handler is bound to the thread it runs on, so handlers marked
	 * NETWORK must not assume main-thread state.
	 */
	internal val CHANNEL = NetworkChannel(createResourceLocation("kittyconfig", "sync"), 1) {
		registerConfigurationTask(::SyncConfigsTask)

		registerConfigurationS2C(SyncConfigsS2CPacket.Type, HandlerThread.MAIN, ConfigSyncClient::onSyncConfig)
		registerConfigurationC2S<ConfigSyncCompleteC2SPacket>(HandlerThread.NETWORK, ConfigSync::onCompleteConfigSync)

		registerPlayS2C<QuarantinedConfigsS2CPacket>(HandlerThread.NETWORK, ConfigSyncClient::handleQuarantined)
		registerPlayS2C<FailedPermissionCheckS2CPacket>(HandlerThread.MAIN, ConfigSyncClient::onFailedPermissionsCheck)
		registerPlayS2C<ConfigEditSuccessS2CPacket>(HandlerThread.MAIN, ConfigSyncClient::onEditSuccess)
		registerPlayS2C(ConfigEditFailedS2CPacket.Type, HandlerThread.MAIN, ConfigSyncClient::onEditError)
		registerPlayS2C(UpdateConfigS2CPacket.Type, HandlerThread.MAIN, ConfigSyncClient::onUpdateClientConfig)

		registerPlayC2S(EditConfigC2SPacket.Type, HandlerThread.MAIN, ConfigSync::onEditServerConfig)
		registerPlayC2S<ConfigUpdateErrorsC2SPacket>(HandlerThread.NETWORK, ConfigSync::handleConfigUpdateErrors)
	}

	/**
	 * Null outside a running server; updateAfterLoad and syncQuarantined return without sending
	 * anything while it is null.
	 */
	internal var server: MinecraftServer? = null

	@InternalKittyConfigApi
	fun startServer(server: MinecraftServer) {
		this.server = server
	}

	fun closeServer() {
		server = null
	}

	/**
	 * Sends each non-quarantined config as its own update packet to this one player, with nothing
	 * broadcast to others.
	 */
	fun resyncConfigs(player: ServerPlayer) {
		for (config in KittyConfigRegistry.configsToSync.keys) {
			if (config.id in QUARANTINED) continue

			CHANNEL.sendToPlayer(
				player,
				UpdateConfigS2CPacket(config.id, SERIALFORMAT.encodeToByteArray(config.serializer, Unit))
			)
		}
	}

	private fun onCompleteConfigSync(
		context: ConfigurationContext.Server,
		packet: ConfigSyncCompleteC2SPacket,
		server: MinecraftServer
	) {
		// Collects every config's errors into one component. It is used both for the server
		// message and as the disconnect reason.
		val message = Component.m_237119_()
		var disconnect = false

		for ((id, errors) in packet.errors) {
			// Ids the server does not know are skipped entirely and do not count toward
			// disconnecting.
			val config = KittyConfigRegistry[id] ?: continue
			val client = KittyConfigRegistry.configsToSync[config]
			// One config flagged disconnectOnError is enough to disconnect, even if the others
			// only have warnings.
			if (client?.disconnectOnError == true) disconnect = true

			// Each id is followed by one line per error, for example "\n speed: [ERROR] too high",
			// coloured by its severity.
			message.m_130946_(id)
			for (error in errors) {
				message.m_7220_(
					Component.m_237113_("\n ${error.path}: ")
						.m_130946_("[${error.severity}] ${error.message}")
						.m_130940_(error.severity.styling())
				)
			}
		}

		if (packet.errors.isNotEmpty()) {
			server.m_213846_(
				Component.m_237113_("Failed to sync configs:").m_7220_(message)
					.m_130940_(ChatFormatting.RED)
			)
		}

		// finishTask still runs after a disconnect, so the configuration task is always closed
		// out.
		if (disconnect) context.disconnect(message)
		KittyConfigMc.info("Finished config sync")

		context.finishTask(SyncConfigsTask.Key)
	}

	internal fun updateAfterLoad(config: KittyConfig) {
		val server = this.server ?: return
		val packet = UpdateConfigS2CPacket(config.id, SERIALFORMAT.encodeToByteArray(config.serializer, Unit))

		// The singleplayer owner shares the server's config instance and needs no update
		CHANNEL.broadcast(PlayerLookup.all(server).filter { !server.m_7779_(it.m_36316_()) }, packet)
	}

	private fun handleConfigUpdateErrors(
		packet: ConfigUpdateErrorsC2SPacket,
		server: MinecraftServer,
		sender: ServerPlayer
	) {
		// Reports for unknown ids are dropped without a message.
		val config = KittyConfigRegistry[packet.id] ?: return

		val isCritical = KittyConfigRegistry.configsToSync[config]?.disconnectOnError ?: false
		// The sender is disconnected before the error is logged, but the report is still written
		// afterwards.
		if (isCritical) sender.m_9231_()

		val message = Component.m_237113_(packet.id)
		for (error in packet.errors) {
			message.m_7220_(
				Component.m_237113_("\n ${error.path}: ")
					.m_130946_("[${error.severity}] ${error.message}")
					.m_130940_(error.severity.styling())
			)
		}

		server.m_213846_(
			Component.m_237113_("Config sync error on client ${sender.m_36316_().name}:\n").m_7220_(message)
				.m_130940_(ChatFormatting.RED)
		)
	}

	private fun onEditServerConfig(packet: EditConfigC2SPacket, server: MinecraftServer, sender: ServerPlayer) {
		val player = sender.m_36316_()

		// The permission check comes before the id lookup, so an unpermitted player gets a failure
		// packet even for a config that does not exist.
		if (!isAllowedToEdit(server, player)) {
			CHANNEL.sendToPlayer(sender, FailedPermissionCheckS2CPacket)
			return
		}

		val config = KittyConfigRegistry[packet.id] ?: return
		// Only configs registered for syncing can be edited; any other id is ignored silently.
		if (config !in KittyConfigRegistry.configsToSync.keys) return

		// Snapshot taken before decoding, so a rejected edit can send the client the bytes the
		// server held beforehand.
		val oldData = SERIALFORMAT.encodeToByteArray(config.serializer, Unit)

		val errors = mutableListOf<Error>()

		try {
			SERIALFORMAT.decodeFromByteArray(config.serializer, packet.newData)

			// Any failed validation, including a WARNING, rejects the edit. A field path like
			// ["general", "speed"] is joined as "general/speed".
			config.consumeValidationResults { field, result ->
				if (result is ValidationResult.Failed) errors += Error(result.severity, field.path.joinToString(separator = "/"), result.message)
			}
		} catch (ex: Exception) {
			// Decode or validation exceptions become a single FATAL error with no path, using the
			// exception's class name when it has no message.
			errors += Error(Severity.FATAL, null, ex.message ?: ex::class.java.name)
		}

		if (errors.isEmpty()) {
			CHANNEL.sendToPlayer(sender, ConfigEditSuccessS2CPacket)

			// Re-encoded after decoding, so the broadcast, which includes the sender, carries the
			// server's accepted state.
			val newData = SERIALFORMAT.encodeToByteArray(config.serializer, Unit)
			CHANNEL.broadcast(PlayerLookup.all(server), UpdateConfigS2CPacket(config.id, newData))
		} else {
			CHANNEL.sendToPlayer(sender, ConfigEditFailedS2CPacket(config.id, oldData, errors))
		}
	}

	private fun syncQuarantined() {
		val server = this.server ?: return
		// Sends the whole set each time, not just the change.
		CHANNEL.broadcast(PlayerLookup.all(server), QuarantinedConfigsS2CPacket(QUARANTINED))
	}

	private fun isAllowedToEdit(server: MinecraftServer, profile: GameProfile): Boolean {
		// Being listed by name or UUID string in allowedPlayers grants access even when the player
		// also appears in deniedPlayers.
		if (profile.name !in KittyConfigConfig.allowedPlayers && profile.id.toString() !in KittyConfigConfig.allowedPlayers) {
			val perms = server.m_129944_(profile)

			// A required level of -1 falls back to the server's own value. With a required level
			// of 2, a player at level 3 passes unless listed in deniedPlayers.
			return perms >= (if (KittyConfigConfig.requiredPermissionLevel == -1) server.m_7022_() else KittyConfigConfig.requiredPermissionLevel)
				   && (profile.name !in KittyConfigConfig.deniedPlayers && profile.id.toString() !in KittyConfigConfig.deniedPlayers)
		}

		return true
	}

	fun clearQuarantine(config: KittyConfig) {
		QUARANTINED.remove(config.id)
		syncQuarantined()
	}

	/**
	 * Quarantining only marks the id and notifies players; it does not stop updateAfterLoad or
	 * accepted edits from broadcasting that config.
	 */
	fun setQuarantine(config: KittyConfig) {
		QUARANTINED.add(config.id)
		syncQuarantined()
	}

	fun Severity.styling(): ChatFormatting =
		when (this) {
			Severity.WARNING -> ChatFormatting.YELLOW
			Severity.ERROR   -> ChatFormatting.RED
			Severity.FATAL   -> ChatFormatting.DARK_RED
		}

	/**
	 * Runs once per connecting player during configuration; owner is the player being configured.
	 */
	class SyncConfigsTask(val server: MinecraftServer, val owner: GameProfile) : ConfigurationTask {
		override val key: ConfigurationTask.Key get() = Key
		override fun ConfigurationContext.Server.run() {
			// Both early exits finish the task right away. Otherwise it stays open until
			// onCompleteConfigSync finishes it through the shared Key.
			if (KittyConfigRegistry.configsToSync.isEmpty()) {
				finishTask(key)
				KittyConfigMc.info("No configs to sync. Skipping for player ${owner.name}")
				return
			}
			if (server.m_7779_(owner)) {
				finishTask(key)
				KittyConfigMc.info("Player ${owner.name} is singleplayer owner, skipping config sync")
				return
			}
			KittyConfigMc.info("Started config sync for player ${owner.name}")

			// Keyed by id; if two configs shared an id, associateBy would keep the later one.
			val configs = KittyConfigRegistry.configsToSync
				.keys.filter { it.id !in QUARANTINED }
				.associateBy({ it.id }) { SERIALFORMAT.encodeToByteArray(it.serializer, Unit) }

			sendPacket(
				CHANNEL,
				SyncConfigsS2CPacket(configs, QUARANTINED, isAllowedToEdit(server, owner))
			)
		}

		object Key : ConfigurationTask.Key()
	}
}
