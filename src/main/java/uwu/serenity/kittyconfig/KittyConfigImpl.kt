package uwu.serenity.kittyconfig

import uwu.serenity.kittyconfig.elements.ConfigElement
import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer

/**
 * Backing members, read through the KittyConfig.id and serializer extensions.
 */
interface KittyConfigImpl : KittyConfig {
    val `kittyConfigImpl$id`: String
    val `kittyConfigImpl$serializer`: KittyConfigSerializer
    val `kittyConfigImpl$elementCache`: Array<ConfigElement>
}
