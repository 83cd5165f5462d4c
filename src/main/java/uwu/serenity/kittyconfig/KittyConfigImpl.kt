/*
 * Declares the members that a config object must implement behind the KittyConfig marker; impl
 * casts to them.
 */
package uwu.serenity.kittyconfig

import uwu.serenity.kittyconfig.elements.ConfigElement
import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer
import uwu.serenity.kittyconfig.util.implError

interface KittyConfigImpl : KittyConfig {
    val `kittyConfigImpl$id`: String
    val `kittyConfigImpl$serializer`: KittyConfigSerializer
    val `kittyConfigImpl$elementCache`: Array<ConfigElement>
}

/**
 * A config that does not implement KittyConfigImpl goes to implError instead.
 */
val KittyConfig.impl: KittyConfigImpl
    get() = (this as? KittyConfigImpl) ?: implError()
