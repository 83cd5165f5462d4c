package uwu.serenity.kittyconfig

/**
 * Marker type. Every instance must also be a KittyConfigImpl for id, serializer and reset to work.
 */
interface KittyConfig
