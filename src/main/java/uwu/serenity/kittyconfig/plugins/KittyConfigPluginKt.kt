package uwu.serenity.kittyconfig.plugins

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder

/**
 * Builds the module from the lambda, then registers it like serializers(module).
 */
public inline fun KittyConfigPlugin.Settings.serializers(builder: (SerializersModuleBuilder) -> Unit) { serializers(SerializersModule(builder)) }
