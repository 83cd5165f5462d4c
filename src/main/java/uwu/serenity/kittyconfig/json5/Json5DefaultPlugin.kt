/*
 * Plugin registered for the service loader through AutoService that makes Json5Format the default
 * config format.
 */
package uwu.serenity.kittyconfig.json5

import com.google.auto.service.AutoService
import uwu.serenity.kittyconfig.plugins.KittyConfigPlugin

@AutoService(KittyConfigPlugin::class)
class Json5DefaultPlugin : KittyConfigPlugin {
    /**
     * Int.MIN_VALUE is the lowest priority a plugin can declare.
     */
    override val priority: Int = Int.MIN_VALUE

    override fun KittyConfigPlugin.Settings.configure() {
        defaultFormat = Json5Format
    }
}
