package uwu.serenity.kittyconfig.serialization.internal

import uwu.serenity.kittyconfig.serialization.KittyConfigSerializer
import uwu.serenity.kittyconfig.util.implError

/**
 * Any other KittyConfigSerializer implementation fails through implError.
 */
internal val KittyConfigSerializer.impl: KittyConfigSerializerImpl
    get() = this as? KittyConfigSerializerImpl ?: implError()
