@file:JvmName("ConfigIO")

package uwu.serenity.kittyconfig

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import uwu.serenity.kittyconfig.defaults.getDefaultConfigDirectory
import uwu.serenity.kittyconfig.plugins.Plugins
import uwu.serenity.kittyconfig.util.LOGGER

// Ids may contain '/' to place the config file in subdirectories
fun resolveDirectoryPath(dir: Path, config: KittyConfig): Path = config.id.dot(config.serializer.format.fileExtension).split("/")
    .fold(dir) { base, s ->
        base.resolve(s)
    }.also {
        if (!it.parent.exists()) {
            it.createParentDirectories()
        }
    }

/**
 * An empty extension leaves the id bare with no trailing dot, so "a/b" with "json" gives
 * "a/b.json", but with "" gives "a/b".
 */
private fun String.dot(extension: String) = if (extension.isEmpty()) {
    this
} else {
    "$this.$extension"
}

fun KittyConfig.loadFromStream(stream: InputStream) {
    // Any single plugin refusing skips the load entirely and closes the stream. afterLoadConfig
    // runs only when deserializing succeeded, and errors are logged, not rethrown.
    if (!Plugins.all { it.shouldLoadConfig(this) }) {
        stream.close()
        return
    }
    try {
        stream.use {
            this.serializer.deserialize(stream)
        }
        Plugins.forEach { it.afterLoadConfig(this) }
    } catch (ex: Exception) {
        LOGGER.error("Error loading config $id", ex)
    }
}

fun KittyConfig.saveToStream(stream: OutputStream) {
    // Any single plugin refusing skips the save and closes the stream. afterSaveConfig runs only
    // after serializing succeeded.
    if (!Plugins.all { it.shouldSaveConfig(this) }) {
        stream.close()
        return
    }
    try {
        stream.use {
            this.serializer.serialize(stream)
        }
        Plugins.forEach { it.afterSaveConfig(this) }
    } catch (ex: Exception) {
        LOGGER.error("Error saving config $id", ex)
    }
}

fun KittyConfig.loadFromFile(path: Path, saveIfMissing: Boolean = true) {
    try {
        // A missing file is written with the defaults first, then read like any other, so the
        // plugins see the load. With saveIfMissing false, opening the missing file throws, and
        // that is logged below.
        if (saveIfMissing && !path.exists()) {
            this.reset()
            this.saveToFile(path)
        }
        this.loadFromStream(path.inputStream())
    } catch (ex: Exception) {
        LOGGER.error("Error loading config", ex)
    }
}

fun KittyConfig.saveToFile(path: Path) {
    try {
        // outputStream truncates an existing file, so a refused save must not open it.
        if (Plugins.all { it.shouldSaveConfig(this) }) {
            this.saveToStream(path.outputStream())
        }
    } catch (ex: Exception) {
        LOGGER.error("Error saving config", ex)
    }
}

@JvmOverloads
fun KittyConfig.load(directory: Path = getDefaultConfigDirectory(this)) = loadFromFile(resolveDirectoryPath(directory, this))

@JvmOverloads
fun KittyConfig.save(directory: Path = getDefaultConfigDirectory(this)) = saveToFile(resolveDirectoryPath(directory, this))

/**
 * These take Any, and a value that is not a KittyConfig throws ClassCastException.
 */
fun saveToFile(config: Any, path: Path) = (config as KittyConfig).saveToFile(path)

fun loadFromFile(config: Any, path: Path) = (config as KittyConfig).loadFromFile(path)

/**
 * Unlike loadFromFile, this takes a directory and resolves the id-based file inside it.
 */
@JvmOverloads
fun loadConfig(config: Any, configDirectory: Path = getDefaultConfigDirectory(config), saveIfMissing: Boolean = true) =
    (config as KittyConfig).loadFromFile(resolveDirectoryPath(configDirectory, config), saveIfMissing)

@JvmOverloads
fun saveConfig(config: Any, configDirectory: Path = getDefaultConfigDirectory(config)) = (config as KittyConfig).save(configDirectory)
