/*
 * Finds a config's storage directory by asking each plugin in turn and taking the first non-null
 * answer, optionally caching the result per config.
 */
package uwu.serenity.kittyconfig.defaults

import java.nio.file.Path
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.id
import uwu.serenity.kittyconfig.plugins.Plugins
import uwu.serenity.kittyconfig.plugins.SettingsImpl

/**
 * Private map that nothing in this file clears, so cached directories stay for the life of the
 * process.
 */
private val DEFAULT_DIR_CACHE = mutableMapOf<KittyConfig, Path>()

// Resolved directories are cached per config when the directory cache is enabled in the settings
public fun getDefaultConfigDirectory(config: Any): Path =
    if (SettingsImpl.useDirectoryCache) DEFAULT_DIR_CACHE.getOrPut(config as KittyConfig) { defaultDirectoryOf(config) }
    else defaultDirectoryOf(config as KittyConfig)

private fun defaultDirectoryOf(config: KittyConfig): Path {
    // Plugin order decides the winner: the first non-null directory returns immediately, and later
    // plugins are not consulted.
    for (plugin in Plugins) {
        val defaultDirectory = plugin.getDefaultDirectory(config)
        if (defaultDirectory != null) {
            return defaultDirectory
        }
    }
    // Reached when there are no plugins or every plugin returned null; error throws
    // IllegalStateException.
    error("No default config directory available for config ${config.id}. Provide one explicitly")
}
