/*
 * Connects the config library to Minecraft. Every config is registered in KittyConfigRegistry as
 * it is about to load. On the client, per-world configs load from the world's config directory.
 * Configs marked for syncing are passed to ConfigSync after they load. The companion reloads
 * per-world configs when a server starts and again when it stops. Settings set JSON5 as the
 * default format, add a ResourceLocation serializer and add a resource-location validator.
 */
package uwu.serenity.kittyconfig.minecraft

import java.nio.file.Path

import kotlinx.serialization.modules.SerializersModule

import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.storage.LevelResource

import uwu.serenity.kittyconfig.load
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.json5.Json5Format
import uwu.serenity.kittyconfig.minecraft.extensions.AdditionalRegistriesPluginExtension
import uwu.serenity.kittyconfig.minecraft.serializers.ResourceLocationSerializer
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.util.mapBacked
import uwu.serenity.kittyconfig.plugins.KittyConfigPlugin
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.ValidationResult
import uwu.serenity.kittyconfig.validation.ValidatorRegistrar

abstract class KittyConfigMcPlugin(
    val configDir: Path,
    val onClient: Boolean
) : KittyConfigPlugin, AdditionalRegistriesPluginExtension {
    companion object {
        /**
         * Built through the reflective LevelResource helper at the end of this file.
         */
        val LEVEL_CONFIGS: LevelResource = LevelResource("config")

        /**
         * On the client, each per-world config is loaded from the server's path for LEVEL_CONFIGS;
         * otherwise load() is called with no argument.
         */
        fun loadLevelConfigs(server: MinecraftServer, onClient: Boolean) =
            KittyConfigRegistry.all.filter { it.isPerWorld }.forEach {
                if (onClient) {
                    it.load(server.m_129843_(LEVEL_CONFIGS))
                } else {
                    it.load()
                }
            }

        /**
         * Reloads every per-world config with no directory argument.
         */
        fun unloadLevelConfigs() =
            KittyConfigRegistry.all.filter { it.isPerWorld }.forEach { it.load() }
    }

    override val priority = 1000

    override fun shouldLoadConfig(config: KittyConfig): Boolean {
        // If a different instance already holds this id, the check in tryRegister throws and stops
        // this load.
        KittyConfigRegistry.tryRegister(config)
        ConfigSync.clearQuarantine(config)

        if (onClient) {
            val mc = Minecraft.m_91087_()

            // Per-world configs are only loaded in singleplayer or when not connected to a remote server
            return !config.isPerWorld || mc.m_91092_() != null || mc.m_91089_() == null
        }

        return true
    }

    override fun afterLoadConfig(config: KittyConfig) {
        if (KittyConfigRegistry.configsToSync.containsKey(config)) {
            ConfigSync.updateAfterLoad(config)
        }
    }

    /**
     * For example, a per-world config on the client while ConfigSync.server is null falls back to
     * configDir.
     */
    override fun getDefaultDirectory(config: KittyConfig): Path? = if (onClient && config.isPerWorld) {
        ConfigSync.server?.m_129843_(LEVEL_CONFIGS) ?: configDir
    } else {
        configDir
    }

    override fun KittyConfigPlugin.Settings.configure() {
        defaultFormat = Json5Format

        if (onClient) {
            // On the client this directory depends on ConfigSync.server, so it is worked out again
            // on each load rather than cached.
            disableDefaultDirectoryCache()
        }

        serializers(SerializersModule {
            // Lets @Contextual ResourceLocation fields serialize through
            // ResourceLocationSerializer.
            contextual(ResourceLocation::class, ResourceLocationSerializer)
        })
    }

    override fun ValidatorRegistrar.registerValidators() {
        register<ValidResourceLocation> {
            comment = "Must be a valid resource location"

            // The check passes when the parse returns non-null; otherwise it fails with an ERROR
            // naming the value.
            validation<String> { _, value ->
                ResourceLocation.m_135820_(value)?.let {
                    ValidationResult.Passed
                } ?: ValidationResult.Failed(Severity.ERROR, "$value is not a valid resource location")
            }
        }
    }

    override fun AdditionalRegistriesPluginExtension.Context.additionalRegistries() {}
}

val KittyConfig.isPerWorld by mapBacked { it::class.java.isAnnotationPresent(LevelConfig::class.java) }

// Creates a LevelResource through its non-public constructor
internal fun LevelResource(id: String): LevelResource =
    LevelResource::class.java.getDeclaredConstructor(String::class.java).apply {
        // Required because the constructor is not public; each call builds a new LevelResource.
        isAccessible = true
    }.newInstance(id)
