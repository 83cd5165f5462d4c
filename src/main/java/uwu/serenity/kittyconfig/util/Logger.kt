/*
 * Holds the shared library logger and sends validation severities to it, filtered by a global
 * minimum.
 */
package uwu.serenity.kittyconfig.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.plugins.SettingsImpl
import uwu.serenity.kittyconfig.validation.Severity

internal val LOGGER: Logger = LoggerFactory.getLogger(KittyConfig::class.java)

internal fun Severity.log(logger: Logger, message: String) {
  // Nothing is logged while the minimum is null, and otherwise only severities at or above it
  // pass.
  if (SettingsImpl.minimumLogSeverity != null && this >= SettingsImpl.minimumLogSeverity!!) {
    when (this) {
      // WARNING goes to warn; ERROR and FATAL go to error.
      Severity.WARNING -> logger.warn(message)
      Severity.ERROR,
      Severity.FATAL -> logger.error(message)
    }
  }
}
