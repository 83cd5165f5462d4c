/*
 * Registered through AutoService as a KittyConfigPlugin, it sets the settings' default format to
 * TomlFormat.
 */
package uwu.serenity.kittyconfig.toml

import com.google.auto.service.AutoService
import uwu.serenity.kittyconfig.plugins.KittyConfigPlugin

@AutoService(KittyConfigPlugin::class)
class TomlDefaultPlugin : KittyConfigPlugin {
  /**
   * The priority sits one step above the lowest possible Int.
   */
  override val priority: Int = Int.MIN_VALUE + 1

  override fun KittyConfigPlugin.Settings.configure() {
    defaultFormat = TomlFormat
  }
}
