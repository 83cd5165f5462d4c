/*
 * Chooses which collection kinds TOML output writes as inline tables.
 */
package uwu.serenity.kittyconfig.toml

enum class InlineCollections {
    All, Maps, Lists, None
}
