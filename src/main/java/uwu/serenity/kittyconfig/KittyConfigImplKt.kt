@file:JvmName("KittyConfigImplKt")

package uwu.serenity.kittyconfig

import uwu.serenity.kittyconfig.util.implError

/**
 * Any KittyConfig that is not a KittyConfigImpl goes to implError().
 */
val KittyConfig.impl: KittyConfigImpl
    get() = (this as? KittyConfigImpl) ?: implError()
