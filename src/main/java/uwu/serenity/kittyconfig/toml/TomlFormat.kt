/*
 * Provides a singleton TOML format whose behavior comes entirely from AbstractTomlFormat.
 */
package uwu.serenity.kittyconfig.toml

object TomlFormat : AbstractTomlFormat()
