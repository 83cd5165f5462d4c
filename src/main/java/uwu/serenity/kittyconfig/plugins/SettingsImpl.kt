/*
 * Singleton settings that each loaded plugin configures once, on first use of the object, in list
 * order from highest priority down. Most options keep the first value written, so higher-priority
 * plugins win. The init block must stay below the field initializers, which run in text order and
 * would otherwise reset plugin choices.
 */
package uwu.serenity.kittyconfig.plugins

import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.overwriteWith
import uwu.serenity.kittyconfig.serialization.ConfigFormat
import uwu.serenity.kittyconfig.validation.Severity

internal object SettingsImpl : KittyConfigPlugin.Settings {
  internal var serializersModule: SerializersModule = EmptySerializersModule()
    private set
  internal var useDirectoryCache = true
    private set
  private var minimumLogSeveritySet = false
  private var minimumLogSeverityValue: Severity? = null

  /**
   * A null write while unset changes nothing; the first non-null format stays.
   */
  override var defaultFormat: ConfigFormat? = null
    set(value) { if (field == null) field = value }

  init {
    // Default first, so a value chosen by a plugin is kept
    minimumLogSeverityValue = Severity.WARNING
    Plugins.forEach { with(it) { configure() } }
  }

  /**
   * The first write wins even if null, since the flag records it; the WARNING default never sets
   * the flag.
   */
  override var minimumLogSeverity: Severity?
    get() = minimumLogSeverityValue
    set(value) { if (!minimumLogSeveritySet) { minimumLogSeverityValue = value; minimumLogSeveritySet = true } }

  override fun disableDefaultDirectoryCache() { useDirectoryCache = false }

  /**
   * The accumulated module overwrites the new one, so on a conflict the earlier, higher-priority
   * registration is kept.
   */
  override fun serializers(module: SerializersModule) { serializersModule = module overwriteWith serializersModule }
}
