package uwu.serenity.kittyconfig.defaults

import java.io.InputStream
import java.io.OutputStream
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer
import uwu.serenity.kittyconfig.util.LOGGER

/**
 * A [ConfigFormat] that writes nothing when serializing, and resets the config to its default values
 * when deserializing
 *
 */
public object NoOpFormat : ConfigFormat {
    override val fileExtension: String
        get() = ""

    /**
     * The stream is never written to, so the saved output is empty.
     */
    override fun serialize(serializer: KittyConfigSerializer, stream: OutputStream) {
        LOGGER.warn("No default format provided. Using No-Op format to save config")
    }

    /**
     * The stream is never read; since nothing was saved, reset is the only way to restore the
     * config's values.
     */
    override fun deserialize(deserializer: KittyConfigSerializer, stream: InputStream) {
        LOGGER.warn("No default format provided. Using No-Op format to load config (Config will be set to defaults")
        deserializer.reset()
    }
}
