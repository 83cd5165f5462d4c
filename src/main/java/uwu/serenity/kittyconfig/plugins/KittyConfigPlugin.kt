package uwu.serenity.kittyconfig.plugins

import java.nio.file.Path
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.validation.Severity
import uwu.serenity.kittyconfig.validation.ValidatorRegistrar

public interface KittyConfigPlugin {
  public interface Settings {
    public var defaultFormat: ConfigFormat?
    public var minimumLogSeverity: Severity?
    public fun serializers(module: SerializersModule)
    /**
     * Once any plugin calls this, the cache stays off.
     */
    public fun disableDefaultDirectoryCache()
  }

  /**
   * Higher values come first in Plugins; equal priorities end up in reverse ServiceLoader order.
   */
  public val priority: Int get() = 0

  /**
   * Called once per plugin, highest priority first; the first set of defaultFormat or
   * minimumLogSeverity wins.
   */
  public fun Settings.configure() {}

  public fun ValidatorRegistrar.registerValidators() {}

  public fun getDefaultDirectory(config: KittyConfig): Path? = null

  /**
   * Should KittyConfig attempt loading the config from the disk?
   */
  public fun shouldLoadConfig(config: KittyConfig): Boolean = true

  /**
   * Should KittyConfig attempt to persist the config to disk?
   */
  public fun shouldSaveConfig(config: KittyConfig): Boolean = true

  /**
   * Do some things after the config is loaded from disk
   */
  public fun afterLoadConfig(config: KittyConfig) {}

  /**
   * Do some things after the config is persisted to disk
   */
  public fun afterSaveConfig(config: KittyConfig) {}
}

/**
 * Builds the module from the lambda, then registers it like serializers(module).
 */
public inline fun KittyConfigPlugin.Settings.serializers(builder: (SerializersModuleBuilder) -> Unit) { serializers(SerializersModule(builder)) }
